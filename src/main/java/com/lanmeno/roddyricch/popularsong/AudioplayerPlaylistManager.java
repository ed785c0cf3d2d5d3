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

/**
 * IntentService that loads, expands and saves one shared playlist on a worker thread, one intent
 * at a time, and reports each outcome as a local broadcast.
 */
public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it, SAVE
   * writes it out.
   */
  private static volatile Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by a CANCEL intent in onStartCommand and read on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistStorage loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public AudioplayerPlaylistManager()
  {
    super("Audioplayer_1581142822_8d16c060ac_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    // The load intent always carries a maximum age of 0, so loadPlaylist skips the age check for
    // it; only intents built elsewhere fall back to the one-day default.
    Intent localIntent = new Intent("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.LOAD", null, paramContext, AudioplayerPlaylistManager.class);
    localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed; the status
   * saved by then tells which.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistStorage();
    Playlist.PlaylistStorage storage = this.loader;
    Playlist playlist = null;
    if (storage != null)
    {
      PlaylistStatus failStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.loadPlaylistFromInternalStorage(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isExpired()))
        {
          // Age is measured from the moment before reading, so a slow read does not make the file
          // count as older.
          long age = l1 - this.loader.savedMillis;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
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
      catch (FileNotFoundException localFileNotFoundException)
      {
        failStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        failStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only reached from a catch block; every successful path has already returned.
      setStatus(failStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the status persisted by setStatus, so other components can ask without binding to the
   * service. Falls back to UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = paramContextWrapper.getSharedPreferences("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager", 0);
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }
  
  public static String getNamePrefix()
  {
    return "com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty file name skips saving and goes straight to ERROR_SAVING.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistStorage(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.savePlaylistToInternalStorage(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    // Failed saves broadcast the given file name, which may be null.
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the field and SharedPreferences in step so the static is... helpers see the same state
   * this instance holds.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    persistStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void persistStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, which is acceptable here because this runs on the
        // IntentService worker thread.
        editor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status name, so call setStatus before this.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(paramContextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(paramContextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save that is already under way is not cancelled when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isLoaded()))) {
      this.loader.state = Playlist.PlaylistStorage.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isExpanding()) || (this.expander.isExpanded()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String action = paramIntent.getAction();
    if ("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME");
      // Missing extra means a default maximum age of one day, 86,400,000 ms.
      long l = paramIntent.getLongExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, l);
      // Cancellation wins over the load result even if a playlist was read, so the shared playlist
      // is left unchanged.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      }
      else if (playlist == null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(localIntent);
      }
      else if (playlist != null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The shared playlist is replaced, and AudioService told, only on a successful,
        // uncancelled load, before PLAYLIST_LOADED is broadcast.
        AudioService.onPlaylistLoaded(playlist);
        currentPlaylist = playlist;
        localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME", fileName);
        localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(localIntent);
      }
      return;
    }
    if ("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      // Resource ids default to 0 when the extra is absent; getStringArray then has no valid id to
      // resolve.
      int filesResId = paramIntent.getIntExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = paramIntent.getIntExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = paramIntent.getIntExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = paramIntent.getIntExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = paramIntent.getStringExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME");
      // A null file name still counts as not empty here; savePlaylist rejects it later with
      // ERROR_SAVING.
      if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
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
            Playlist.PlaylistBuilder localPlaylistBuilder = this.expander;
            // The builder keeps the source playlist's author, description, artwork and category,
            // and its tracks are made from the resource arrays.
            localPlaylistBuilder.author = sourcePlaylist.author;
            localPlaylistBuilder.description = sourcePlaylist.description;
            localPlaylistBuilder.artwork = sourcePlaylist.artwork;
            localPlaylistBuilder.category = sourcePlaylist.category;
            expandedPlaylist = localPlaylistBuilder.setTracks(files, titles, descriptions, trackTypes).build();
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
      // A cancel that arrives during building discards the result, even if build returned a
      // playlist.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the expanded playlist, before the shared playlist is replaced by
        // it.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          localIntent.putExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent);
        }
        // Saving happens only after the EXPANDED broadcast, so listeners see PLAYLIST_EXPANDED
        // before PLAYLIST_SAVED or ERROR.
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
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.exampledev.roddyricch.popularsong.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancellation is handled in onStartCommand
    "com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.CANCEL".equals(action);
  }
  
  /**
   * CANCEL is handled here on the main thread because onHandleIntent would only see it after the
   * queued work ahead of it had finished.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.exampledev.roddyricch.popularsong.Audioplayer_1581142822_8d16c060ac.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        // Marking the storage cancelled lets a load or save already running notice it and stop.
        this.loader.state = Playlist.PlaylistStorage.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
