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

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen: lists the tracks of the playlist of its manager (the bundled tracks, expanded and
 * saved on the first start) and, for a chosen track, shows its thumbnail and its track info dialog.
 * Callbacks $16..$19 are separate files; this class keeps its anonymous classes below sixteen.
 */
public class Audioplayer_1602220690_6697eb911f extends Activity
{
    static final String PLAYLIST_FILENAME = "Audioplayer_1602220690_6697eb911f.playlist";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /** How long the track info may take before dialog 2 is shown without the tags. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 3000L;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    /** Set once the info fields are filled; dialog 2 is only built when it is set. */
    boolean boolTrackInfoRequested;
    /** Thumbnail file of the last thumbnail load that failed (results -1 and -3), kept by $16. */
    String thumbnailFilename;

    private String trackInfoText;
    private Runnable trackInfoFallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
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
        trackList.setOnItemClickListener((parent, view, position, id) -> chooseTrack(tracks.get(position)));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1602220690_6697eb911f_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602220690_6697eb911f_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602220690_6697eb911f_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // The manager's broadcasts carry this category, and a filter without it would not match
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1602220690_6697eb911f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        access$5500(this);
        super.onDestroy();
    }

    private void onPlaylistBroadcast(Intent intent)
    {
        if (Audioplayer_1602220690_6697eb911f_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
        {
            if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(Audioplayer_1602220690_6697eb911f_PlaylistManager.PLAYLIST_STATUS_KEY)))
            {
                // No playlist file yet: the bundled tracks are expanded into a new playlist and saved
                Audioplayer_1602220690_6697eb911f_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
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
            if (playlist != null)
            {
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
        thumbnailView.setImageResource(R.drawable.thumbnail_placeholder);
        new ThumbnailLoader(new Audioplayer_1602220690_6697eb911f$16(this, item)).execute(item.location);

        showDialog(DIALOG_PROGRESS);
        trackInfoFallback = new Audioplayer_1602220690_6697eb911f$18(this, item);
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
        TrackInfo.readInBackground(item.location, new Audioplayer_1602220690_6697eb911f$17(this, item), () ->
        {
            access$5500(this);
            new Audioplayer_1602220690_6697eb911f$19(this).run();
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if ((id == DIALOG_TRACK_INFO) && boolTrackInfoRequested)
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
    static void access$3300(Audioplayer_1602220690_6697eb911f activity, AudioItem item, Thumbnail thumbnail)
    {
        activity.thumbnailView.setImageBitmap(thumbnail.bitmap);
    }

    /**
     * Makes the text of dialog 2 from the info fields.
     */
    static void access$5100(Audioplayer_1602220690_6697eb911f activity)
    {
        activity.trackInfoText = activity.getString(R.string.track_info_text_description, activity.trackInfoTitle,
                activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoGenre, activity.trackInfoComment,
                activity.trackInfoDescription);
    }

    /**
     * Removes dialog 2, so that the next showDialog(2) builds it anew.
     */
    static void access$5300(Audioplayer_1602220690_6697eb911f activity)
    {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Removes the pending track info fallback ($18), if any.
     */
    static void access$5500(Audioplayer_1602220690_6697eb911f activity)
    {
        if (activity.trackInfoFallback != null)
        {
            activity.handler.removeCallbacks(activity.trackInfoFallback);
            activity.trackInfoFallback = null;
        }
    }
}
