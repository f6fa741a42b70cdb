/*
 * Runs playlist loading, expanding and saving as queued background jobs, started by intents
 * carrying ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE and answered through local broadcasts.
 * onHandleIntent dispatches each action on the worker thread, and every outcome is recorded with
 * setStatus, which updates the in-memory status and writes it to shared preferences. Activities
 * can then poll the status through readStatus and its helpers. The static loadedPlaylist holds the
 * result of the last successful load or expand, and expand and save both work from it, so a load
 * must succeed first. A cancel intent is caught in onStartCommand on the main thread and flags the
 * running storage or expander job.
 */
package com.selvolin.dev1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.selvolin.dev1.Playlist.PlaylistExpander;
import com.selvolin.dev1.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602220197_d5184ab436_PlaylistManager extends IntentService 
{
  //-------- Constants ----------------------------------------------------------------------
  
  public static final String PREFIX = 
    "com.selvolin.dev1.Audioplayer_1602220197_d5184ab436.PlaylistManager.";

  /**
   * Broadcast to send if a playlist has loaded successfully
   */
  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  
  /** 
   * Broadcast to send if no playlist could be used after loading (for example because
   * it was older than the allowed age).
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /** 
   * Broadcast to send if a playlist has expanded successfully
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast to send if a playlist has saved successfully
   */
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Broadcast to send if there was an error loading, saving, or expanding a playlist
   */
  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  /**
   * Action to include in the intent you send to start this service if you want 
   * to load an existing playlist.
   */
  public static final String ACTION_LOAD = PREFIX + "action.LOAD";

  /**
   * Action to include in the intent you send to start this service if you want
   * to expand an existing playlist.
   */
  public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

  /**
   * Action to include in the intent you send to start this service if you want
   * to save an existing playlist to storage.
   */
  public static final String ACTION_SAVE = PREFIX + "action.SAVE";
  
  /**
   * Action to include in the intent you send to start this service if you want
   * to cancel an existing task.
   */
  public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  /**
   * Extra keys use their own literal prefix rather than PREFIX, so senders and receivers must use
   * these constants rather than building keys from PREFIX.
   */
  public static final String EXTRA_FILES_RES_ID = "com.selvolin.dev1.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.selvolin.dev1.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selvolin.dev1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selvolin.dev1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selvolin.dev1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILENAME = "com.selvolin.dev1.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.selvolin.dev1.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.selvolin.dev1.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.selvolin.dev1.PlaylistManager.extra.STATUS";

  //-------- Fields -------------------------------------------------------------------------
  
  /**
   * Playlist that has been loaded, shared through static access.
   */
  private static Playlist loadedPlaylist;
  
  /**
   * To help loading and saving playlists
   */
  private volatile PlaylistStorage loader;

  /**
   * To help expanding playlists
   */
  private volatile PlaylistExpander expander;
    
  /**
   * Status of most recent operation
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /** To broadcast messages back to activities */
  private LocalBroadcastManager broadcastManager;
  
  /** If we cancelled the operation, will be set to true */
  private volatile boolean cancelled;
  
  //-------- Methods ------------------------------------------------------------------------
  
  public Audioplayer_1602220197_d5184ab436_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1602220197_d5184ab436_PlaylistManager");
  }
  
  /**
   * Builds an explicit intent for this service with a max age of 0. This turns the staleness check
   * in loadPlaylist off and overrides the one-day default used when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
      ACTION_LOAD
      , null
      , context
      , Audioplayer_1602220197_d5184ab436_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null whenever nothing usable was read: cancelled, failed, stale, missing file or I/O
   * error. The caller tells these cases apart through status and the loader's cancelled flag.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new PlaylistStorage();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        // A cancelled open leaves status at LOADING; onHandleIntent then sets CANCELLED_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          // nothing to return; a cancelled load is reported by the caller
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else {
          // For example, a save time of 1000 and now of 5000 give an age of 4000. With a max age
          // of 3000 that counts as STALE, and a negative age from a save time in the future is
          // STALE too. A max age of 0 or less skips the check entirely.
          long ageOfPlaylistMillis = now - loader.savedTimeMillis;
          if (maxAgeMillis > 0L && (ageOfPlaylistMillis < 0L || ageOfPlaylistMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e1) {
        // Reported as a not-loaded broadcast rather than an error, since only ERROR_LOADING sends
        // BROADCAST_ERROR in the load branch.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e2) {
        e2.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, so other components can check progress without
   * binding to the service. If nothing has been written yet, the result is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper callerContext)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = callerContext.getSharedPreferences(
        "com.selvolin.dev1.Audioplayer_1602220197_d5184ab436.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // valueOf expects a stored name that matches a PlaylistStatus constant, which writeStatus
      // produces with name().
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix() { return PREFIX; }

  static void setLoadedPlaylist(Playlist newPlaylist) { loadedPlaylist = newPlaylist; }
  
  static Playlist getLoadedPlaylist() { return loadedPlaylist; }
  
  static boolean isExpanding(ContextWrapper callerContext) {
    return readStatus(callerContext) == PlaylistStatus.EXPANDING; 
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper callerContext) {
    PlaylistStatus status = readStatus(callerContext);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
  }
  
  static boolean isSavingOrExpanding(ContextWrapper callerContext) {
    PlaylistStatus status = readStatus(callerContext);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override 
  public void onDestroy() {
    // While a save is in progress, the loader is left uncancelled so the write can finish; any
    // running or pending expander is still cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = PlaylistStorage.StorageState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override 
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      
      // HANDLE LOAD INTENT ----------------------------------------------------
      
      if (ACTION_LOAD.equals(action)) {
        // Persisted before any work starts, so isLoadingOrExpanding reports true from this point
        // on.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // default maximum age is one day
        long maxAgeMillis = 
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          // send error intent
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked first, because a cancelled job returns a null playlist and
          // would otherwise be reported as not loaded.
          if (cancelled 
              || (loader != null && loader.isCancelled()) 
              || (expander != null && expander.isCancelled())) 
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (status == PlaylistStatus.ERROR_LOADING) {
            broadcastError(filename, null);
          }
          else if (playlist == null) {
            // Reached for STALE or NOT_FOUND. The status name in the extra lets receivers tell
            // which case happened.
            Intent loadedNotice = new Intent();
            loadedNotice.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            loadedNotice.addCategory(Intent.CATEGORY_DEFAULT);
            loadedNotice.putExtra(EXTRA_STATUS, status.name());
            loadedNotice.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(loadedNotice);
          }
          else {
            // AudioService is notified before the broadcast, and broadcastPlaylistLoaded stores
            // the playlist as the static loadedPlaylist.
            AudioService.onPlaylistLoaded(playlist);
            broadcastPlaylistLoaded(filename, playlist);
          }
        }
        return;
      }
      
      // HANDLE EXPAND INTENT ----------------------------------------------------------
      
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        if (loadedPlaylist != null) {
          Playlist newPlaylist = null;
          // The id is captured before expanding so that error broadcasts still carry it.
          String playlistId = loadedPlaylist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename passes this test; savePlaylist then rejects the null name with
          // ERROR_SAVING and an error broadcast.
          boolean wantToSaveExpandedPlaylist = 
            !"".equals(filenameAfterExpanding) 
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Catches a cancel that arrived through onStartCommand before expanding began.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          }
          else {
            if (loadedPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                // The new playlist keeps the loaded playlist's id and title, and the lines below
                // copy over its description, artwork, author and category. Only the tracks are
                // added from the four resource arrays, passed to addTracks in the same order.
                expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descs = res.getStringArray(descsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  expander.description = loadedPlaylist.description;
                  expander.artwork = loadedPlaylist.artwork;
                  expander.author = loadedPlaylist.author;
                  expander.category = loadedPlaylist.category;
                  newPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                }
              }
            }
          }
          // The expander is checked for cancellation first, since a cancel during addTracks or
          // build takes precedence over any partial result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // broadcastPlaylistExpanded makes the expanded playlist the new static loadedPlaylist,
            // so a later save uses it.
            AudioService.onPlaylistExpanded(newPlaylist);
            broadcastPlaylistExpanded(newPlaylist);
            if (wantToSaveExpandedPlaylist) {
              // Saving runs synchronously on this same worker thread and sends its own saved or
              // error broadcast after the expanded one.
              savePlaylist(newPlaylist, filenameAfterExpanding);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        return;
      }
      
      // HANDLE SAVE INTENT ----------------------------------------------------------
      
      if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist the last load or expand stored; if there is none, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(
            loadedPlaylist
            , intent.getStringExtra(EXTRA_FILENAME));
        return;
      }

      // Cancel intents are handled in onStartCommand()
      
    } // end if intent not null
  } // end onHandleIntent()

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null name and an empty name are all rejected before any storage object is
    // created.
    if (playlist == null || filename == null || "".equals(filename)) {
      // send error intent
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces loader, so a cancel arriving now targets this save job rather than an earlier
      // load.
      loader = new PlaylistStorage(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      } // end if loader not null
    }
  }
  
  /**
   * The EXTRA_STATUS value tells receivers which operation failed and why, such as ERROR_LOADING
   * or CANCELLED_EXPANDING. The filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent error = new Intent();
    error.setAction(BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      error.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(error);
  }
  
  /**
   * Does nothing for a null playlist, so loadedPlaylist is never cleared here.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist)
  {
    if (playlist != null) {
      Intent loadedNotice = new Intent();
      loadedNotice.setAction(BROADCAST_PLAYLIST_LOADED);
      loadedNotice.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = playlist;
      loadedNotice.putExtra(EXTRA_FILENAME, filename);
      loadedNotice.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(loadedNotice);
    }
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist != null) {
      Intent expandedNotice = new Intent();
      expandedNotice.setAction(BROADCAST_PLAYLIST_EXPANDED);
      expandedNotice.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = playlist;
      expandedNotice.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(expandedNotice);
    }
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent savedNotice = new Intent();
    savedNotice.setAction(BROADCAST_PLAYLIST_SAVED);
    savedNotice.addCategory(Intent.CATEGORY_DEFAULT);
    savedNotice.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedNotice);
  }

  /**
   * Keeps the field, which the load branch reads back after loadPlaylist, in step with the
   * persisted copy that readStatus sees.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  @Override 
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = PlaylistStorage.StorageState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /** Lowest level write to the shared preferences of this service.
   * 
   * @param field The name of the field in shared prefs to write
   * @param value The new value to write
   */
  private void writeStatus(String field, PlaylistStatus value)
  {
    // commit writes synchronously, so a readStatus call made after setStatus returns sees the new
    // value.
    SharedPreferences prefs = this.getSharedPreferences(
        "com.selvolin.dev1.Audioplayer_1602220197_d5184ab436.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(field, value.name());
        editor.commit();
      }
    }
  }

}
