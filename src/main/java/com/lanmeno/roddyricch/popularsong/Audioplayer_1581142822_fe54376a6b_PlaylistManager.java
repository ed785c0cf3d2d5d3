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
import java.util.concurrent.TimeUnit;

/**
 * Runs each start request on one worker thread in turn, so load, expand and save never overlap,
 * while cancel is caught earlier in onStartCommand on the main thread.
 */
public class Audioplayer_1581142822_fe54376a6b_PlaylistManager extends IntentService {

  /**
   * Prefix of the intent actions and broadcasts handled and sent by this service
   */
  private static final String MY_PREFIX =
      "com.lanmeno.roddyricch.popularsong.Audioplayer_1581142822_fe54376a6b.PlaylistManager.";

  /**
   * Name of the preferences file the status is stored in
   */
  private static final String PREF_PREFIX =
      "com.lanmeno.roddyricch.popularsong.Audioplayer_1581142822_fe54376a6b.PlaylistManager";

  /**
   * Preference key of the stored status
   */
  private static final String STATUS = "STATUS";

  private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;

  /**
   * Intent extras
   */
  private static final String EXTRA_PREFIX =
      "com.lanmeno.roddyricch.popularsong.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Broadcast actions
   */
  private static final String BROADCAST_PLAYLIST_SAVED = MY_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = MY_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = MY_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      MY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      MY_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * An IntentService must always have a constructor that calls the super constructor. The string
   * supplied to the super constructor is used to give a name to the IntentService's worker thread.
   */
  public Audioplayer_1581142822_fe54376a6b_PlaylistManager() {
    super("Audioplayer_1581142822_fe54376a6b_PlaylistManager");
  }

  /**
   * The zero max age turns off the age check in loadPlaylist, so a load started this way accepts a
   * stored playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1581142822_fe54376a6b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Attempt to load the playlist from internal storage. Return the loaded Playlist if successful
   * or null otherwise.
   *
   * @param filename the name of the file used to save the playlist to internal storage
   * @param maxAge   the oldest a playlist that will be accepted can be
   * @return the loaded playlist or null if the loading failed
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    // Stays null on every path but the fresh one, which the caller reports as not loaded.
    Playlist playlist = null;
    //try to load it
    storage = new Playlist.PlaylistStorage();
    if (storage != null) {
      try {
        // The clock is read before the file is read, so time spent reading does not count toward
        // the playlist's age.
        long systemTime = System.currentTimeMillis();
        storage.loadPlaylistFromInternalStorage(this, filename);
        if (!storage.isCancelled() && !storage.isExpired()) {
          //how old is it?
          long age = systemTime - storage.savedMillis;
          // A zero or negative maxAge never rejects. Otherwise a save time in the future (negative
          // age) is rejected too. With maxAge of one day, a playlist saved 25 hours ago has an age
          // of 90,000,000 ms, which is above 86,400,000, so it is stale.
          boolean tooOld = maxAge > 0 && (age < 0 || age > maxAge);
          if (!tooOld) {
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (storage.isExpired()) {
          // An expired playlist is stale too. A cancelled load is reported by the caller.
          setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException e) {
        // A missing file is reported as NOT_FOUND, not as a loading error, and nothing is printed.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status other components see, since the status field is per instance and lives only
   * in the service.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /* restore from preferences */
    final SharedPreferences sharedPref = context.getSharedPreferences(
        PREF_PREFIX, Context.MODE_PRIVATE);
    if (sharedPref != null && sharedPref.contains(STATUS)) {
      // The stored text must be a PlaylistStatus name. Any other value makes valueOf throw.
      status = PlaylistStatus.valueOf(
          sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return MY_PREFIX;
  }

  /**
   * Set the current global Playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty filename is refused before any storage is created, and the status is
   * ERROR_SAVING when the error broadcast goes out.
   */
  private void savePlaylist(Playlist playlist,final String filename) {
    if (playlist == null || filename == null
        || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistStorage(playlist);
      if (storage != null) {
        try {
          storage
              .savePlaylistToInternalStorage(this,filename);
          // SAVED is set before the broadcast, so a receiver that reads the stored status sees the
          // final state.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The current status of loading or expanding the playlist
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Update the status and save it to the preferences
   */
  private void setStatus(PlaylistStatus status) {
    // The field is written first because the broadcasts read status.name() right after this call.
    this.status = status;
    /* save to preferences */
    saveStatus(STATUS, status);
  }

  /**
   * Send a broadcast that the playlist was saved.
   */
  private void broadcastPlaylistSaved(String filename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast); //send the broadcast
  }

  private void saveStatus(String key, PlaylistStatus status) {
    final SharedPreferences preferences = getSharedPreferences(PREF_PREFIX,
        Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString(key, status.name());
        // commit writes synchronously, so getStatus called from another component sees the new
        // value once this returns.
        preferencesEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(CATEGORY_DEFAULT);
    // Carries whatever status was set just before, which tells receivers which step failed.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast); //send the broadcast
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    /* Cancel the loading */
    if (status != PlaylistStatus.SAVING && storage != null
        && (storage.isLoading() || storage.isLoaded())) {
      storage.state = Playlist.PlaylistStorage.State.CANCELLED;
    }
    /* Cancel the expanding */
    if (expander != null && (expander.isExpanding() || expander.isExpanded())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * An intent action for cancelling the current operation.
   */
  private static final String ACTION_CANCEL = MY_PREFIX
      + "action.CANCEL";

  /**
   * An intent action for loading a playlist from a file.
   */
  private static final String ACTION_LOAD = MY_PREFIX
      + "action.LOAD";

  /**
   * An intent action for expanding the current playlist by adding titles, descriptions, and the
   * files.
   */
  private static final String ACTION_EXPAND = MY_PREFIX
      + "action.EXPAND";

  /**
   * An intent action for saving the current global Playlist to a file.
   */
  private static final String ACTION_SAVE = MY_PREFIX
      + "action.SAVE";

  /**
   * The default maximum age of a saved playlist that will be accepted when loading
   */
  private static final long DEFAULT_MAX_AGE = TimeUnit.DAYS.toMillis(
      1);

  /**
   * The status is written at the start of every action, so isLoadingOrExpanding and the other
   * checks reflect the action now running.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      /* handle the action of loading the playlist*/
      if (ACTION_LOAD.equals(action)) {

        setStatus(PlaylistStatus.LOADING);
        final String filename = intent
            .getStringExtra(EXTRA_FILENAME);

        //check if the playlist was saved recently enough to use
        long maxAge = intent
            .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
        // This check comes after the status was set to LOADING, so the error broadcast reports
        // ERROR_LOADING, not LOADING.
        if (filename == null
            || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          //try to load it
          Playlist playlist = loadPlaylist(filename, maxAge);

          //okay check one last time to see if they cancelled, and if not
          //load whichever one we managed to get
          if (cancelled || (storage != null && storage.isCancelled()) || (expander != null
              && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              AudioService.onPlaylistLoaded(playlist);
              broadcastPlaylistLoaded(playlist,filename);
            } else {
              broadcastPlaylistNotLoaded(filename);
            }
          }
        }
        //handle the action of expanding the playlist to add titles, descriptions and track types
      } else if (ACTION_EXPAND.equals(action)) {
        String playlistId = null;
        setStatus(PlaylistStatus.EXPANDING);
        // The static playlist is read once, so a load finishing at the same time cannot swap it
        // out halfway through expanding.
        final Playlist oldPlaylist = currentPlaylist;
        Playlist newPlaylist = null;
        if (oldPlaylist != null) {
          playlistId = oldPlaylist.id;
          //get all the resource IDs
          final int playlistFilesResourceId = intent
              .getIntExtra(EXTRA_FILES_RES_ID,0);
          final int titlesResourceId = intent.getIntExtra(
              EXTRA_TITLES_RES_ID,0);
          final int descriptionsResourceId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID,0);
          final int trackTypesResourceId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID,0);

          //check if we need to save it after expanding
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename is null and gets past the empty check, but savePlaylist then
          // refuses it with ERROR_SAVING.
          final boolean saveAfterExpanding =  !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

          //okay check one last time to see if they cancelled, and if not
          //continue expanding
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else {
            //okay, create a new one expanding the  old one
            if (oldPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                //create a builder for the expanded playlist
                expander = new Playlist.PlaylistBuilder(oldPlaylist.id,oldPlaylist.name);
                if (expander != null) {
                  //also expand names descriptions and track types
                  String[] names = res.getStringArray(playlistFilesResourceId);
                  String[] titles = res.getStringArray(titlesResourceId);
                  String[] descriptions = res.getStringArray(descriptionsResourceId);
                  String[] trackTypes = res.getStringArray(trackTypesResourceId);
                  //inherit attributes we will not be expanding
                  expander.author = oldPlaylist.author;
                  expander.description = oldPlaylist.description;
                  expander.artwork = oldPlaylist.artwork;
                  expander.category = oldPlaylist.category;
                  //add in the extra information we're expanding and construct an expanded Playlist
                  newPlaylist = expander.setTracks(names, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          //okay if it was cancelled during expanding, we can try and stop it
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          } else {
            if (newPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // The new playlist is passed here. It becomes current only inside
              // broadcastPlaylistExpanded.
              AudioService.onPlaylistExpanded(newPlaylist);
              //okay it is done, let's notify
              broadcastPlaylistExpanded(newPlaylist);
              //check if we need to save it after expanding
              if (saveAfterExpanding) {
                savePlaylist(newPlaylist,filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        //okay, actually save the playlist
        savePlaylist(currentPlaylist,filename);
      } else if (ACTION_CANCEL.equals(action)) {

      }
    }
  }

  private void broadcastPlaylistLoaded(Playlist playlist,String filename) {
    if (playlist != null) {
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(CATEGORY_DEFAULT);
      // A successful load replaces the global current playlist before anyone is told about it.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast); //send the broadcast
  }

  private void broadcastPlaylistExpanded(Playlist newPlaylist) {
    if (newPlaylist != null) {
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(CATEGORY_DEFAULT);
      currentPlaylist = newPlaylist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
      broadcastManager.sendBroadcast(broadcast); //send the broadcast
    }
  }

  /**
   * Called whenever another component called startService(Intent). The system calls this method
   * when another component, such as an activity, requests that the service be started, by calling
   * startService(). If you implement this method, it is your responsibility to stop the service
   * when its work is done, by calling stopSelf() or stopService().
   *
   * @param intent the original intent the app passed to startService(Intent intent)
   * @param flags  the start flags, passed on to the super implementation
   * @param startId the stopId for this start request
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches the workers while a
    // queued action is still running.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (storage != null) {
          storage.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued, and when it reaches onHandleIntent it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Indicates that the user or the app cancelled the loading/expanding/saving operation
   */
  private volatile boolean cancelled;

  /**
   * The current global playlist
   */
  private static volatile Playlist currentPlaylist;

  /* the workers for loading/saving and for expanding the playlist
  */
  private volatile Playlist.PlaylistStorage storage;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * A broadcast manager for our app to send broadcasts
   */
  private LocalBroadcastManager broadcastManager;

}
