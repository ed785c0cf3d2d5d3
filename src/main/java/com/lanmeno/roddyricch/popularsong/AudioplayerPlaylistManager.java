/*
 * Runs playlist load, expand and save jobs that arrive as intents, one at a time, on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Each job records its
 * progress as a PlaylistStatus, both in a field and in private SharedPreferences, so the static
 * helpers can query it from any ContextWrapper. A loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come first. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the running storage and
 * builder as cancelled; the worker thread checks those flags after loading or building.
 */
package com.lanmeno.roddyricch.popularsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and replaced only after a successful, uncancelled load or expansion,
   * or through setCurrentPlaylist; EXPAND and SAVE both read it.
   */
  private static volatile Playlist currentPlaylist;
  /**
   * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing in this class sets it back to false, so later LOAD or EXPAND intents handled by the
   * same instance also report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Most recent builder, held so that onStartCommand and onDestroy can cancel an expansion that is
   * under way.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Most recent storage object, used for both loading and saving, held so that it can be marked
   * CANCELLED from another thread.
   */
  private volatile Playlist.PlaylistStorage loader;
  /**
   * Last value passed to setStatus; the error and not-loaded broadcasts send its name as their
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public AudioplayerPlaylistManager()
  {
    // Name given to the IntentService worker thread.
    super("Audioplayer_1581142822_8d16c060ac_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent with a maximum age of 0, which makes loadPlaylist skip its age
   * check; the 24-hour default in onHandleIntent applies only when that extra is missing.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    intent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, expired, missing, unreadable or cancelled. Every case
   * sets a status except cancellation, which leaves LOADING for onHandleIntent to replace.
   * Example: with maxAge 86400000 and a file saved 90000000 ms before the clock was read, age
   * exceeds maxAge and the result is STALE and null.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistStorage();
    Playlist.PlaylistStorage storage = this.loader;
    Playlist playlist = null;
    if (storage != null)
    {
      PlaylistStatus failStatus;
      try
      {
        // The clock is read before loading, so the age is measured from when this load started.
        long systemTime = System.currentTimeMillis();
        this.loader.loadPlaylistFromInternalStorage(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isExpired()))
        {
          // For example, if the clock reads 5000 and savedMillis is 7000, the age is -2000, and
          // any positive maxAge reports the file as STALE.
          long age = systemTime - this.loader.savedMillis;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else if (this.loader.isExpired())
        {
          // An expired playlist is stale too. A cancelled load is reported by the caller.
          setStatus(PlaylistStatus.STALE);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND, separately from other read failures.
        failStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the last persisted status, giving UNKNOWN when none was ever written. Enum valueOf
   * throws IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager", Context.MODE_PRIVATE);
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }
  
  /**
   * Every action and broadcast name in this class starts with this string; the extra keys do not.
   */
  public static String getNamePrefix()
  {
    return "com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.";
  }
  
  /**
   * Replaces the shared playlist without notifying AudioService and without sending a broadcast.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
   * broadcast. A successful write ends in SAVED and PLAYLIST_SAVED, and an IOException ends in
   * ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistStorage(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.savePlaylistToInternalStorage(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Keeps the field and SharedPreferences in step so the static status helpers see the same state
   * this instance holds.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus("STATUS", status);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * commit writes synchronously, so a readStatus call made right after setStatus returns already
   * sees the new value.
   */
  private void persistStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is read from the field, so setStatus has to be called before this method. The
   * filename and id extras are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These checks read the persisted value, so they reflect the last status written by any
   * instance, even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained before any intent is handled, because onHandleIntent runs only after onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The storage is not cancelled while the status is SAVING, so a write that is under way can
    // finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isLoaded()))) {
      this.loader.state = Playlist.PlaylistStorage.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isExpanding()) || (this.expander.isExpanded()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Intents are handled in order on the worker thread; an action other than LOAD, EXPAND or SAVE
    // is ignored.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME");
      // When the extra is missing, the maximum age defaults to 86400000 ms, which is 24 hours.
      long maxAge = intent.getLongExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked before the result, so a cancelled load reports CANCELLED_LOADING
      // even if it produced a playlist.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      }
      else if (playlist == null)
      {
        // The STATUS extra tells receivers why loading failed, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        Intent broadcast = new Intent();
        broadcast.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
      }
      else if (playlist != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced, and AudioService told, only on a successful,
        // uncancelled load, before PLAYLIST_LOADED is broadcast.
        AudioService.onPlaylistLoaded(playlist);
        currentPlaylist = playlist;
        broadcast.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", fileName);
        broadcast.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
      }
      return;
    }
    if ("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The expansion starts from the shared playlist, so it fails with ERROR_EXPANDING and no id
      // when nothing has been loaded yet.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      // All four resource-id extras must be supplied; a missing one defaults to 0, which is not a
      // valid resource id for getStringArray.
      int filesResId = intent.getIntExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME");
      // A null filename passes this test when the flag is set, but savePlaylist then rejects it
      // with ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        expandedPlaylist = null;
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The builder keeps the source playlist's author, description, artwork and category,
            // and its tracks are made from the resource arrays.
            this.expander.author = sourcePlaylist.author;
            this.expander.description = sourcePlaylist.description;
            this.expander.artwork = sourcePlaylist.artwork;
            this.expander.category = sourcePlaylist.category;
            expandedPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A builder that was cancelled while it built still ends in CANCELLED_EXPANDING, and its
      // result is discarded.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // The order is EXPANDED, then AudioService, then the shared playlist and the
        // PLAYLIST_EXPANDED broadcast, and last the optional save, which moves the status on to
        // SAVING and then SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the expanded playlist, before the shared playlist is replaced by
        // it.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcast.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is shared at this moment; if none has been loaded, the result is
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancellation is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here on the main thread, so it takes effect while an earlier intent is
    // still running on the worker thread; it is then also passed to super, and onHandleIntent
    // ignores it.
    if ((intent != null) && ("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistStorage.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
