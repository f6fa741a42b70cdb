/*
 * Runs as a background IntentService that loads, expands and saves one shared Playlist, driven by
 * Intent actions handled one at a time on a worker thread. onHandleIntent dispatches on the
 * action: load reads a file through Playlist.PlaylistStorage and checks its age, expand builds a
 * new Playlist from four string-array resources on top of the current one, and save writes the
 * current Playlist to a file. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so other components can poll it through the static helpers, and results go
 * out as local broadcasts. The static currentPlaylist is the shared result that load and expand
 * replace, while onStartCommand flags the in-flight storage or expander task as cancelled.
 */
package com.selvolin.dev1;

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
 * As an IntentService, each started Intent is queued and passed to onHandleIntent on a single
 * worker thread, so loads, expansions and saves never overlap one another.
 */
public class Audioplayer_1602220690_6697eb911f_PlaylistManager extends IntentService {

    /**
     * Doubles as the SharedPreferences file name and as the prefix of every broadcast and request
     * action string below.
     */
    public static final String PREFS_NAME = "com.selvolin.dev1.Audioplayer_1602220690_6697eb911f.PlaylistManager";
    // Keys for SharedPreferences
    public static final String STATUS_KEY = "STATUS";

    public static final String ERROR_ACTION_KEY = "ERROR";
    // actions for broadcasts
    public static final String PLAYLIST_LOADED_ACTION_KEY = "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION_KEY = "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION_KEY = "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION_KEY = "PLAYLIST_SAVED";
    // Broadcasts
    public static final String ACTION_PLAYLIST_LOADED = PREFS_NAME + ".broadcast." + PLAYLIST_LOADED_ACTION_KEY;
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast." + PLAYLIST_NOT_LOADED_ACTION_KEY;
    public static final String ACTION_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast." + PLAYLIST_EXPANDED_ACTION_KEY;
    public static final String ACTION_PLAYLIST_SAVED = PREFS_NAME + ".broadcast." + PLAYLIST_SAVED_ACTION_KEY;
    public static final String ACTION_PLAYLIST_ERROR = PREFS_NAME + ".broadcast." + ERROR_ACTION_KEY;

    // Keys for extras in Intents
    public static final String PLAYLIST_ID_KEY = "com.selvolin.dev1.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_FILENAME_KEY = "com.selvolin.dev1.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_STATUS_KEY = "com.selvolin.dev1.PlaylistManager.extra.STATUS";

    /**
     * createLoadIntent puts 0 here, which turns the freshness check off; a load Intent without
     * this extra gets a one-day limit in onHandleIntent.
     */
    public static final String PLAYLIST_MAX_AGE_MILLIS_KEY = "com.selvolin.dev1.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These extras carry resource ids of string arrays; a missing extra reads as 0.
     */
    public static final String EXPAND_TRACK_FILES_KEY = "com.selvolin.dev1.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXPAND_TITLES_KEY = "com.selvolin.dev1.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXPAND_DESCRIPTIONS_KEY = "com.selvolin.dev1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXPAND_TRACK_TYPES_KEY = "com.selvolin.dev1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String EXPAND_SAVE_AFTER_KEY = "com.selvolin.dev1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Mirrors the last status persisted by setStatus; the error and not-loaded broadcasts read it
   * for their status extra, and onDestroy reads it on the main thread while the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true by an ACTION_CANCEL in onStartCommand on the main thread, and read by the load
     * and expand paths on the worker thread.
     */
    private volatile boolean cancelled;

    // Class variable that holds the current Playlist.
    // There can only be one produced by PlaylistManager.
    // Services and Activities that use the Playlist class
    // to play audio may access the Playlist via this class.
    private static Playlist currentPlaylist = null;

    // Current storage and expansion tasks, kept so that they can be cancelled
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * loader is replaced by every load and every save.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Load playlist serialized on the storage at the filename
     * @param filename name of file to load playlist from
     * @param maxAgeMillis maximum age, in milliseconds, of the file, or 0 or less to skip the
     *                     freshness check. Any file older will be considered stale.
     * @return the fresh Playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null when the file is stale, missing, unreadable, or the storage task was
        // cancelled; the status set along the way tells the caller which.
        Playlist playlist = null;

        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
              // Captured before open so the age is measured from the moment the load began.
              long startTimeMillis = System.currentTimeMillis();
              loader.open(this, filename);
              if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: saved at 1,000,000 ms and started at 1,090,000 ms gives an age of
                // 90,000 ms, which is stale when maxAgeMillis is 60,000.
                long playlistAgeMillis = startTimeMillis - loader.savedTimeMillis;
                // A negative age, meaning a saved time later than now, also counts as stale, but
                // only while a positive limit is set.
                if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                  setStatus(PlaylistStatus.STALE);
                  return null;
                }
                // The playlist is read only after the freshness check passes.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
              } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
              }
        } catch (FileNotFoundException e) {
          setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
        return playlist;
    }

  /**
     * Builds and returns an Intent with action ACTION_LOAD_PLAYLIST and containing
     * extra filename
     * @param filename The filename to be added to the extra in the Intent
     * @return An Intent to be used in Context.startService()
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 disables the freshness check, so a saved file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1602220690_6697eb911f_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_KEY, filename);
      intent.putExtra(PLAYLIST_MAX_AGE_MILLIS_KEY, 0L);
        return intent;
    }

    /**
     * Get the PlaylistStatus, backed by SharedPreferences
     * @param contextWrapper AppCompatActivity or other subclass of Context
     * @return The stored PlaylistStatus, or PlaylistStatus.UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // A stored string that is not a PlaylistStatus constant name makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, so it reflects the service's last setStatus call even from
     * another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Differs from PREFS_NAME only by the trailing period.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * The field is static, so the playlist set here is the one every component in the process sees
     * through getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast; an IOException falls through to the same ending.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here matters to onDestroy, which leaves the storage task alone
            // while status is SAVING.
            loader = new Playlist.PlaylistStorage(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
      // If arrive here then error
      setStatus(PlaylistStatus.ERROR_SAVING);
      // The filename may be null here; broadcastError then simply leaves that extra out.
      broadcastError(filename, null);
    }

    /**
     * The field is updated first, so a broadcast built right after carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this to report
     * the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_STATUS_KEY, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME_KEY, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        // broadcastManager is assigned in onCreate, which runs before any Intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * IntentService uses the given name for its worker thread.
     */
    public Audioplayer_1602220690_6697eb911f_PlaylistManager() {
        super("Audioplayer_1602220690_6697eb911f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered with it inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

  @Override
    public void onDestroy() {
      // While saving, the storage task is left untouched; otherwise a pending or running load is
      // marked CANCELLED.
      if (status != PlaylistStatus.SAVING) {
        if (loader != null) {
          if (loader.isPending() || loader.isRunning()) {
              loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
          }
        }
    }
    // The expander is cancelled whatever the status.
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

    // Actions handled by this service
    public static final String ACTION_LOAD_PLAYLIST = PREFS_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = PREFS_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = PREFS_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    /**
     * Runs on the worker thread; onStartCommand has already seen this Intent on the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        String intentAction = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(intentAction)) {
            // LOADING is set before the filename is checked, so pollers see the request has
            // started.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist;
            final String filename = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
            // The default is 86,400,000 ms, one day; the int product fits without overflow before
            // widening to long.
            final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLIS_KEY, 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
        playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after loading, so a cancel, a cancelled loader or a cancelled expander from an
        // earlier expansion discards even a successfully read playlist.
        if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before AudioService is told and before
                            // the broadcast, so receivers calling getCurrentPlaylist get the new
                            // one.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            intentBroadcast.putExtra(PLAYLIST_FILENAME_KEY, filename);
                            intentBroadcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        // Reached with a null playlist and no cancellation; the status extra
                        // carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(PLAYLIST_STATUS_KEY, status.name());
                        intentBroadcast.putExtra(PLAYLIST_FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            }
      } else if (ACTION_EXPAND_PLAYLIST.equals(intentAction)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist;
            String parentId;
            // The parent is a snapshot of the shared playlist taken when the expansion starts.
            Playlist parentPlaylist = currentPlaylist;
            if (parentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            parentId = parentPlaylist.id;
            int filesResId = intent.getIntExtra(EXPAND_TRACK_FILES_KEY, 0);
            int titlesResId = intent.getIntExtra(EXPAND_TITLES_KEY, 0);
            int descriptionsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_KEY, 0);
            int trackTypesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_KEY, 0);
            String filename = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
            // A null filename passes this test, in which case savePlaylist later reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXPAND_SAVE_AFTER_KEY, false);
            // Checked before the resources are read, so a cancel that arrived earlier skips the
            // build.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, parentPlaylist.id);
                playlist = null;
                return;
            } else {
                Resources resources = getResources();
                if (parentPlaylist == null || resources == null) {
                    playlist = null;
                } else {
                    // The new playlist keeps the parent's id and title, and the lines below copy
                    // its description, author, artwork and category.
                    expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        expander.description = parentPlaylist.description;
                        expander.author = parentPlaylist.author;
                        expander.artwork = parentPlaylist.artwork;
                        expander.category = parentPlaylist.category;
                        playlist = expander.addTracks(files, titles, descriptions, types).build();
                    } else {
                        playlist = null;
                    }
                }
            }
            // Checked again after the build, since a cancel can arrive on the main thread while
            // tracks are added.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, parentId);
            } else {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService learns of the expanded playlist before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentBroadcast.putExtra(PLAYLIST_ID_KEY, playlist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                    // Saving happens after the expanded broadcast, so status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Arriving here means error if "cancelled" is false
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentId);
                }
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(intentAction)) {
            // SAVING is set again inside savePlaylist; a null currentPlaylist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(PLAYLIST_FILENAME_KEY);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(intentAction)) {
            // Cancelling is handled in onStartCommand
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the Intent is queued, so a cancel reaches
        // the running task at once instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any pending or running tasks
            // again.
            stopSelf();
        }
        // The super call queues the Intent for onHandleIntent; an ACTION_CANCEL does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
