/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread for LOAD, EXPAND
 * and SAVE intents, while CANCEL is caught in onStartCommand on the main thread so it can reach
 * work already under way. The current playlist lives in the static loadedPlaylist, which LOAD
 * fills, EXPAND replaces and SAVE writes out, so EXPAND and SAVE depend on an earlier LOAD or
 * setLoadedPlaylist. Each state change goes through updateStatus into both a volatile field and
 * SharedPreferences, letting other components poll it through readStatus and the is* helpers.
 * Outcomes are announced as local broadcasts carrying filename, playlist id or status extras.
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

public class Audioplayer_1602220428_25fbc4d1e1_PlaylistManager extends IntentService
{

	/**
	 * Static so the playlist outlives each service instance, which ends once its intent queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Holds the storage object of the current load or save so CANCEL and onDestroy can mark it
	 * from the main thread; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * broadcastError copies this into its STATUS extra, so it must be updated before an error is
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
    public Audioplayer_1602220428_25fbc4d1e1_PlaylistManager()
	{
        super("Audioplayer_1602220428_25fbc4d1e1_PlaylistManager");
    }

	/**
	 * Because this always sends 0, the one-day default in onHandleIntent (86400000 ms =
	 * 24*60*60*1000) applies only to LOAD intents built elsewhere without the extra.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1602220428_25fbc4d1e1_PlaylistManager.class);
		intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.FILENAME", playlistFilename);
		// a max age of 0 disables the staleness check
		intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here, before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once rather than
	 * waiting behind the intent being handled.
	 */
	@Override
	public int onStartCommand(Intent workIntent, int flags, int startId)
	{
		if (workIntent != null)
		{
			final String action = workIntent.getAction();
			if ("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (storage != null)
				{
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		// The superclass still queues every intent, CANCEL included, which onHandleIntent then
		// passes over.
		return super.onStartCommand(workIntent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		//Saving is allowed to finish; other unfinished storage work is cancelled
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning()))
		{
			storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent == null)
		{
			return;
		}
        String action = workIntent.getAction();
		
        if ("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.action.LOAD".equals(action))
		{
			// Persisted before the filename check, so isLoading briefly reports true even for a
			// request rejected at once.
			updateStatus(PlaylistStatus.LOADING);
			String playlistFilename = workIntent.getStringExtra("com.selvolin.dev1.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = workIntent.getLongExtra("com.selvolin.dev1.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((playlistFilename == null) || "".equals(playlistFilename))
			{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				// Cancellation is tested before the null check because a cancelled load also
				// returns null; this way it yields CANCELLED_LOADING rather than
				// PLAYLIST_NOT_LOADED.
				if (cancelled ||
					((storage != null) && storage.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
				{
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				else if (playlist == null)
				{
					// The STATUS extra carries the reason left by loadPlaylist, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent intent = new Intent();
					intent.setAction("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.STATUS", status.name());
					intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(intent);
				}
				else
				{
					if (playlist != null)
					{
						Intent intent = new Intent();
						intent.setAction("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before AudioService is told and before the broadcast, so both see
						// the new playlist through getLoadedPlaylist.
						loadedPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.FILENAME", playlistFilename);
						intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent);
					}
				}
			}
		}
		else if ("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.action.EXPAND".equals(action))
		{
			updateStatus(PlaylistStatus.EXPANDING);
			// Copied to a local so a concurrent setLoadedPlaylist cannot swap the playlist during
			// expansion.
			Playlist playlist = loadedPlaylist;
			if (playlist != null)
			{
				String originalId = playlist.id;
				// The caller must supply all four string-array resource ids; each defaults to 0
				// when missing.
				int filesResId = workIntent.getIntExtra("com.selvolin.dev1.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = workIntent.getIntExtra("com.selvolin.dev1.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = workIntent.getIntExtra("com.selvolin.dev1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = workIntent.getIntExtra("com.selvolin.dev1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFilename = workIntent.getStringExtra("com.selvolin.dev1.PlaylistManager.extra.FILENAME");
				// A missing filename gives null, which "".equals rejects, so the flag alone
				// decides; savePlaylist then turns the null name into ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename)
					&& workIntent.getBooleanExtra("com.selvolin.dev1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled)
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Kept in the field so CANCEL can stop it; the original's metadata is
						// copied over so the rebuilt playlist keeps description, author, artwork
						// and options.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.options = playlist.options;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}

				// The expander is checked first since a cancelled build may still return a
				// playlist; originalId is used because playlist may be null here.
				if ((expander != null) && expander.isCancelled())
				{
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
				}
				else if (playlist != null)
				{
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent intent = new Intent();
						intent.setAction("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replacing the shared playlist means a later SAVE writes the expanded
						// version.
						loadedPlaylist = playlist;
						intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent);
					}
					// Saving runs only after the EXPANDED broadcast, moving status on to SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, playlistFilename);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			}
			else
			{
				// No loaded playlist to expand, so the error carries neither filename nor id.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
        }
		else if ("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.action.SAVE".equals(action))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds at this moment; null gives ERROR_SAVING.
			savePlaylist(loadedPlaylist,
				workIntent.getStringExtra("com.selvolin.dev1.PlaylistManager.extra.FILENAME"));
        }
		else if ("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.action.CANCEL".equals(action))
		{
			//NOTE: this action is handled in onStartCommand(Intent, int, int), not here
        }
    }

	/**
	 * Prepending this to "action.LOAD" or "broadcast.ERROR" gives the full action strings; extra
	 * keys use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.";
	}

	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Assigned to the field before open so a CANCEL during open can mark it.
		storage = new Playlist.PlaylistStorage();
		if (storage != null)
		{
			try
			{
				// Taken before opening, so file age is measured from the start of the request.
				long currentTime = System.currentTimeMillis();
				storage.open(this, playlistFilename);
				if (!storage.isCancelled() && !storage.hasFailed())
				{

					// With maxAgeMillis 86400000 and a file saved 90000000 ms earlier, fileAge
					// exceeds the limit, status becomes STALE and null is returned; a negative age
					// (saved time in the future) is also stale, and a limit of 0 skips the check.
					long fileAge = currentTime - storage.savedTimeMillis;
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
					{
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException subclass, so it must be caught first to
				// report NOT_FOUND separately.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) 
	{
		if ((playlist == null) || (playlistFilename == null) ||
				"".equals(playlistFilename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else
		{
			// Set again here because the EXPAND path reaches this method without passing through
			// the SAVE branch; onDestroy leaves storage alone while status is SAVING.
			updateStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, playlistFilename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Reads the persisted status, so it works from any context without the service running; a
	 * stored name not in PlaylistStatus makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}

		}
		return playlistStatus;
	}
	
	private void updateStatus(PlaylistStatus playlistStatus)
	{
		// The field is set first so a broadcast sent right after reports the same status that was
		// persisted.
		status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}
	
	private void saveStatus(String statusKey, PlaylistStatus playlistStatus)
	{
		SharedPreferences settings = getSharedPreferences("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(statusKey, playlistStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String playlistFilename)
	{
		Intent intent = new Intent();
		intent.setAction("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Null filename or id is simply left out of the intent.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null)
		{
			intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.selvolin.dev1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	/*
	 * Getters and setters
	 */
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving below counts it too, since an expansion
		// may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
}
