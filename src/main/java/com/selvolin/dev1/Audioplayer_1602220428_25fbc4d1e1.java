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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen: lists the tracks of the playlist of its manager (the bundled tracks, expanded and
 * saved on the first start) and, for a chosen track, shows its item info and its track info dialog.
 */
public class Audioplayer_1602220428_25fbc4d1e1 extends Activity
{
    /**
     * Used for the load request, the expand request and the new playlist alike.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_1602220428_25fbc4d1e1.playlist";
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog from its id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /** How long the track info may take before its dialog is shown without the tags. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 3000L;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** Set once the info fields are filled; the track info dialog is only built when it is set. */
    boolean trackInfoShown;
    /** Message of the last item info load that failed (codes -1 and -3), kept by ItemInfoCallback. */
    String infoErrorMessage;

    private String trackInfoText;
    private Runnable trackInfoFallback;
    /**
     * Bound to the main looper, so the fallback runs on the UI thread, where the dialogs are.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty, so the list shows nothing until a playlist arrives.
     */
    private List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView itemInfoView;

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
        setContentView(R.layout.audioplayer_1602220428_25fbc4d1e1);
        itemInfoView = (TextView) findViewById(R.id.item_info);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView trackList = (ListView) findViewById(R.id.track_list);
        trackList.setAdapter(adapter);
        // The position indexes tracks, which is in the same order as the titles in the adapter.
        trackList.setOnItemClickListener((parent, view, position, id) -> chooseTrack(tracks.get(position)));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // The manager's broadcasts carry this category, and a filter without it would not match
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is sent, so the answer cannot arrive
        // before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1602220428_25fbc4d1e1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A pending fallback is removed, so it cannot show a dialog after the activity is gone.
        removeTrackInfoFallback(this);
        super.onDestroy();
    }

    private void onPlaylistBroadcast(Intent intent)
    {
        if ("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
        {
            // Only NOT_FOUND leads to expansion. Other statuses are ignored.
            if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra("com.selvolin.dev1.PlaylistManager.extra.STATUS")))
            {
                // No playlist file yet: the bundled tracks are expanded into a new playlist and saved
                Audioplayer_1602220428_25fbc4d1e1_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                Intent expand = new Intent("com.selvolin.dev1.Audioplayer_1602220428_25fbc4d1e1.PlaylistManager.action.EXPAND",
                        null, this, Audioplayer_1602220428_25fbc4d1e1_PlaylistManager.class);
                expand.putExtra("com.selvolin.dev1.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
                expand.putExtra("com.selvolin.dev1.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
                expand.putExtra("com.selvolin.dev1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expand.putExtra("com.selvolin.dev1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra("com.selvolin.dev1.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                // The expanded playlist is saved, so a later start finds the file and loads it
                // instead of expanding again.
                expand.putExtra("com.selvolin.dev1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            }
        }
        else
        {
            // Loaded or expanded
            Playlist playlist = Audioplayer_1602220428_25fbc4d1e1_PlaylistManager.getLoadedPlaylist();
            // When the manager has no playlist, the list is left as it was.
            if (playlist != null)
            {
                // The playlist's own list is kept rather than a copy.
                tracks = playlist.tracks;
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
        // The placeholder text shows until the item info arrives.
        itemInfoView.setText(R.string.no_item_info);
        new ItemInfoLoader(this, new ItemInfoCallback(this, item)).execute(item.location);

        // The progress dialog and the fallback start together. If no track info comes within 3000
        // ms, the fallback replaces the progress dialog with one that has the title and location
        // only.
        showDialog(DIALOG_PROGRESS);
        trackInfoFallback = new TrackInfoFallback(this, item);
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
        TrackInfo.readInBackground(item.location, new TrackInfoCallback(this, item), () ->
        {
            // On failure the fallback is removed first, so it cannot show the info dialog after
            // the failure toast.
            removeTrackInfoFallback(this);
            new TrackInfoFailure(this).run();
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Without the flag, the id falls through to the base class, which builds no dialog.
        if ((id == DIALOG_TRACK_INFO) && trackInfoShown)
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
     * Shows the item info of item, and the failure message kept from an earlier load, if any.
     */
    static void showItemInfo(Audioplayer_1602220428_25fbc4d1e1 activity, AudioItem item, ItemInfo info)
    {
        // The duration is taken as milliseconds. For example, 185000 ms gives 185 s, passed to
        // item_info as 3 minutes and 5 seconds.
        long seconds = info.duration / 1000;
        String text = activity.getString(R.string.item_info, item.title, seconds / 60, seconds % 60);
        // The kept failure message is added even when this load succeeded, and nothing here clears
        // it.
        if (activity.infoErrorMessage != null)
        {
            text = text + "\n" + activity.infoErrorMessage;
        }
        activity.itemInfoView.setText(text);
    }

    /**
     * Makes the text of the track info dialog from the info fields.
     */
    static void makeTrackInfoText(Audioplayer_1602220428_25fbc4d1e1 activity)
    {
        activity.trackInfoText = activity.getString(R.string.track_info_text_location, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoLocation);
    }

    /**
     * Removes the track info dialog, so that the next showDialog builds it anew.
     */
    static void removeTrackInfoDialog(Audioplayer_1602220428_25fbc4d1e1 activity)
    {
        // Removing drops the cached dialog, so the next showDialog calls onCreateDialog again with
        // the current text.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Removes the pending track info fallback, if any.
     */
    static void removeTrackInfoFallback(Audioplayer_1602220428_25fbc4d1e1 activity)
    {
        if (activity.trackInfoFallback != null)
        {
            activity.handler.removeCallbacks(activity.trackInfoFallback);
            activity.trackInfoFallback = null;
        }
    }

    /**
     * Callback for item info loading. On success it passes the item and its info to the outer
     * activity.
     */
    static final class ItemInfoCallback implements ItemInfoLoader.Callback
    {
        /**
         * Holds the activity and the item it was made for, so a late answer still describes that
         * item.
         */
        final Audioplayer_1602220428_25fbc4d1e1 activity;
        final AudioItem item;

        ItemInfoCallback(Audioplayer_1602220428_25fbc4d1e1 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(ItemInfo info)
        {
            showItemInfo(activity, item, info);
        }

        @Override
        public final void onLoadFailed(String message, int code)
        {
            // Only codes -3 and -1 keep the failure message for display; other failure codes are
            // ignored here.
            if ((code == -3) || (code == -1))
                activity.infoErrorMessage = message;
        }
    }

    static final class TrackInfoCallback
        implements TrackInfoListener
    {
        final Audioplayer_1602220428_25fbc4d1e1 activity;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1602220428_25fbc4d1e1 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fills the info fields from the track info and shows the track info dialog in place of
         * the progress dialog. When trackInfo is null, artist, album and genre become empty
         * strings rather than null.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog and the old info dialog are removed first, so the next
            // showDialog builds a new one from the fields set below.
            activity.removeDialog(DIALOG_PROGRESS);
            removeTrackInfoDialog(activity);
            activity.infoTitle = item.title;
            if (trackInfo != null)
            {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoGenre = trackInfo.genre;
            }
            else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // The comment is always empty. The track info is not read for it.
            activity.infoComment = "";
            activity.infoLocation = item.location;
            makeTrackInfoText(activity);
            // The flag is set before the track info dialog is shown, so the code that builds the
            // dialog sees it as shown.
            activity.trackInfoShown = true;
            // The fallback is cancelled, so it cannot later replace this dialog with one lacking
            // the tags.
            removeTrackInfoFallback(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoFallback
        implements Runnable
    {
        final Audioplayer_1602220428_25fbc4d1e1 activity;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1602220428_25fbc4d1e1 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows the track info dialog with only the title and location, leaving the other fields
         * empty. It follows the same steps as TrackInfoCallback, but removeTrackInfoFallback runs
         * before the fields are set.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_PROGRESS);
            removeTrackInfoDialog(activity);
            // The handler has already run this runnable, so clearing the field leaves nothing
            // posted.
            removeTrackInfoFallback(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoLocation = item.location;
            makeTrackInfoText(activity);
            activity.trackInfoShown = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runs when reading the track info fails. It closes the progress dialog and shows a toast.
     */
    static final class TrackInfoFailure
        implements Runnable
    {
        final Audioplayer_1602220428_25fbc4d1e1 activity;

        TrackInfoFailure(Audioplayer_1602220428_25fbc4d1e1 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // Only the progress dialog is closed. The info fields and any earlier info dialog are
            // left as they were.
            activity.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
