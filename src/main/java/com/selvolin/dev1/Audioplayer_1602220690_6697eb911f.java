/*
 * Player screen that asks its playlist manager service to load a saved playlist, listens for the
 * manager's local broadcasts, and lists the titles of the current playlist's tracks. When the load
 * reports the file as not found, it sets a new empty playlist and asks the manager to expand the
 * bundled track resources into it and save it; the expanded broadcast then fills the list.
 * Choosing a track loads its thumbnail and, behind a progress dialog, reads its track info. The
 * info callback, a delayed fallback and a failure handler share the info fields, the pending
 * fallback and the dialog flag.
 */
package com.selvolin.dev1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen: lists the tracks of the playlist of its manager (the bundled tracks, expanded and
 * saved on the first start) and, for a chosen track, shows its thumbnail and its track info dialog.
 */
public class Audioplayer_1602220690_6697eb911f extends Activity
{
    /**
     * The same name is used for the load request, for the new Playlist and for the expand request.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_1602220690_6697eb911f.playlist";
    /**
     * Ids of the managed dialogs that onCreateDialog builds; removeDialog with the same id drops
     * the cached instance.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /** How long the track info may take before its dialog is shown without the tags. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 3000L;

    /**
     * Copied into the dialog text by makeTrackInfoText; the callback and the fallback each set all
     * six before building that text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    /** Set once the info fields are filled; the track info dialog is only built when it is set. */
    boolean trackInfoRequested;
    /** Thumbnail file of the last thumbnail load that failed (results -1 and -3), kept by ThumbnailCallback. */
    String thumbnailFilename;

    /**
     * Rebuilt by makeTrackInfoText and read only when onCreateDialog builds the track info dialog.
     */
    private String trackInfoText;
    /**
     * The fallback posted by the latest chooseTrack; removeTrackInfoFallback cancels it and sets
     * it back to null.
     */
    private Runnable trackInfoFallback;
    /**
     * Bound to the main looper, so the fallback runs on the UI thread, where it may change
     * dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by the playlist's own track list on each loaded or expanded broadcast. Click
     * positions index into it, so it must keep the order of the adapter's titles.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ImageView thumbnailView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onPlaylistBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_1602220690_6697eb911f);
        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView trackList = (ListView) findViewById(R.id.track_list);
        trackList.setAdapter(adapter);
        // The position is an adapter index. It is valid in tracks because both lists are filled in
        // the same order.
        trackList.setOnItemClickListener((parent, view, position, id) -> chooseTrack(tracks.get(position)));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1602220690_6697eb911f_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602220690_6697eb911f_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602220690_6697eb911f_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // The manager's broadcasts carry this category, and a filter without it would not match
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered first, so a broadcast sent as soon as the load ends is not
        // missed.
        startService(Audioplayer_1602220690_6697eb911f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancels a pending fallback so it cannot run and show dialogs after the activity is gone.
        removeTrackInfoFallback(this);
        super.onDestroy();
    }

    private void onPlaylistBroadcast(Intent intent)
    {
        if (Audioplayer_1602220690_6697eb911f_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
        {
            // Any other not-loaded status is ignored, which leaves the list as it was.
            if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(Audioplayer_1602220690_6697eb911f_PlaylistManager.PLAYLIST_STATUS_KEY)))
            {
                // No playlist file yet: the bundled tracks are expanded into a new playlist and saved
                Audioplayer_1602220690_6697eb911f_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                // The request names the string-array resources of the bundled tracks and asks for
                // the expanded playlist to be saved under PLAYLIST_FILENAME.
                Intent expand = new Intent(Audioplayer_1602220690_6697eb911f_PlaylistManager.ACTION_EXPAND_PLAYLIST,
                        null, this, Audioplayer_1602220690_6697eb911f_PlaylistManager.class);
                expand.putExtra(Audioplayer_1602220690_6697eb911f_PlaylistManager.EXPAND_TRACK_FILES_KEY, R.array.track_files);
                expand.putExtra(Audioplayer_1602220690_6697eb911f_PlaylistManager.EXPAND_TITLES_KEY, R.array.track_titles);
                expand.putExtra(Audioplayer_1602220690_6697eb911f_PlaylistManager.EXPAND_DESCRIPTIONS_KEY, R.array.track_descriptions);
                expand.putExtra(Audioplayer_1602220690_6697eb911f_PlaylistManager.EXPAND_TRACK_TYPES_KEY, R.array.track_types);
                expand.putExtra(Audioplayer_1602220690_6697eb911f_PlaylistManager.PLAYLIST_FILENAME_KEY, PLAYLIST_FILENAME);
                expand.putExtra(Audioplayer_1602220690_6697eb911f_PlaylistManager.EXPAND_SAVE_AFTER_KEY, true);
                startService(expand);
            }
        }
        else
        {
            // Loaded or expanded
            Playlist playlist = Audioplayer_1602220690_6697eb911f_PlaylistManager.getCurrentPlaylist();
            // A null playlist leaves both the tracks and the adapter unchanged.
            if (playlist != null)
            {
                tracks = playlist.tracks;
                // Clearing and then adding in track order keeps each title at the index of its
                // track.
                adapter.clear();
                for (AudioItem track : tracks)
                {
                    adapter.add(track.title);
                }
            }
        }
    }

    private void chooseTrack(final AudioItem item)
    {
        // The placeholder stays until ThumbnailCallback sets the loaded bitmap.
        thumbnailView.setImageResource(R.drawable.thumbnail_placeholder);
        new ThumbnailLoader(new ThumbnailCallback(this, item)).execute(item.location);

        // The progress dialog stays until the info callback, the fallback or the failure handler
        // removes it.
        showDialog(DIALOG_PROGRESS);
        trackInfoFallback = new TrackInfoFallback(this, item);
        // After 3000 ms the fallback shows the dialog with only the title and description, unless
        // the callback or the failure handler cancels it first.
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
        // On failure the fallback is cancelled before the toast, so a partial dialog does not
        // appear after the error.
        TrackInfo.readInBackground(item.location, new TrackInfoCallback(this, item), () ->
        {
            removeTrackInfoFallback(this);
            new TrackInfoFailure(this).run();
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The flag keeps the track info dialog from being built before its fields and text are
        // set. Until then the id falls through to the superclass, which returns null.
        if ((id == DIALOG_TRACK_INFO) && trackInfoRequested)
        {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_PROGRESS)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the thumbnail of item in place of the placeholder.
     */
    static void showThumbnail(Audioplayer_1602220690_6697eb911f activity, AudioItem item, Thumbnail thumbnail)
    {
        activity.thumbnailView.setImageBitmap(thumbnail.bitmap);
    }

    /**
     * Makes the text of the track info dialog from the info fields.
     */
    static void makeTrackInfoText(Audioplayer_1602220690_6697eb911f activity)
    {
        // The six fields fill the format arguments of the string resource in this order, so all of
        // them must be set before this runs.
        activity.trackInfoText = activity.getString(R.string.track_info_text_description, activity.trackInfoTitle,
                activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoGenre, activity.trackInfoComment,
                activity.trackInfoDescription);
    }

    /**
     * Removes the track info dialog, so that the next showDialog builds it anew.
     */
    static void removeTrackInfoDialog(Audioplayer_1602220690_6697eb911f activity)
    {
        // Without this, showDialog would reuse the cached dialog and its old message, because the
        // message is set only when the dialog is built.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Removes the pending track info fallback, if any.
     */
    static void removeTrackInfoFallback(Audioplayer_1602220690_6697eb911f activity)
    {
        // The null check makes a second call do nothing, for example the callback's call after the
        // fallback has already run.
        if (activity.trackInfoFallback != null)
        {
            activity.handler.removeCallbacks(activity.trackInfoFallback);
            activity.trackInfoFallback = null;
        }
    }

    /**
     * Carries the activity and the chosen item into the thumbnail load. A loaded thumbnail goes to
     * the view, and certain results go to thumbnailFilename.
     */
    static final class ThumbnailCallback implements ThumbnailLoader.Listener
    {
        final Audioplayer_1602220690_6697eb911f activity;
        final AudioItem item;

        @Override
        public final void onThumbnailLoaded(Thumbnail thumbnail)
        {
            showThumbnail(activity, item, thumbnail);
        }

        @Override
        public final void onThumbnailResult(String filename, int result)
        {
            // Only results -3 and -1 store the filename; every other result leaves the field
            // unchanged.
            switch (result)
            {
                default:
                    break;

                case -3:
                case -1:
                    activity.thumbnailFilename = filename;
                    break;
            }
        }

        ThumbnailCallback(Audioplayer_1602220690_6697eb911f activity, AudioItem audioitem)
        {
            this.activity = activity;
            item = audioitem;
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener
    {
        final Audioplayer_1602220690_6697eb911f activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog is removed before the track info dialog is shown with the track
            // details.
            activity.removeDialog(DIALOG_PROGRESS);
            // Dropping the old dialog, which may be the fallback's partial one, makes the
            // showDialog below build a new one from the new text.
            removeTrackInfoDialog(activity);
            activity.trackInfoTitle = item.title;
            // A null result still produces a dialog, with empty artist, album and genre.
            if (trackInfo != null)
            {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoGenre = trackInfo.genre;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoGenre = "";
            }
            activity.trackInfoComment = "";
            activity.trackInfoDescription = item.description;
            makeTrackInfoText(activity);
            // Set before showDialog because onCreateDialog builds the track info dialog only when
            // the flag is true. Nothing in this class ever resets it.
            activity.trackInfoRequested = true;
            // Cancelled here so that a still-pending fallback cannot later replace this dialog
            // with one that lacks the tags.
            removeTrackInfoFallback(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }

        TrackInfoCallback(Audioplayer_1602220690_6697eb911f activity, AudioItem audioitem)
        {
            this.activity = activity;
            item = audioitem;
        }
    }

    /**
     * Posted by chooseTrack with the timeout, and shows the dialog from the item alone when no
     * track info arrived in time.
     */
    static final class TrackInfoFallback
        implements Runnable
    {
        final Audioplayer_1602220690_6697eb911f activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_PROGRESS);
            removeTrackInfoDialog(activity);
            // Runs first, so the field is already null and a later cancel from the callback does
            // nothing.
            removeTrackInfoFallback(activity);
            activity.trackInfoTitle = item.title;
            // Artist, album, genre and comment stay empty, because no track info arrived in time.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
            activity.trackInfoComment = "";
            activity.trackInfoDescription = item.description;
            makeTrackInfoText(activity);
            activity.trackInfoRequested = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }

        TrackInfoFallback(Audioplayer_1602220690_6697eb911f activity, AudioItem audioitem)
        {
            this.activity = activity;
            item = audioitem;
        }
    }

    static final class TrackInfoFailure
        implements Runnable
    {
        final Audioplayer_1602220690_6697eb911f activity;

        @Override
        public final void run()
        {
            // Only removes the progress dialog and shows a toast. The info fields, the flag and
            // any track info dialog already shown are left as they are.
            activity.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailure(Audioplayer_1602220690_6697eb911f activity)
        {
            this.activity = activity;
        }
    }
}
