/*
 * Runs the same scenarios against both player activities, choosing the playlist manager, playlist
 * file name and expected info text per screen. Each screen is started from its launcher intent.
 * `until` runs any service the app starts, gives background threads time and idles the main looper
 * until a condition holds. The tests cover the first start, which lists the bundled tracks and
 * saves them, and a later start that reads that file back. They also cover the progress dialog and
 * tag dialog for a chosen track, the toast and timeout paths when tags fail or never arrive, and
 * the item info or thumbnail shown for missing, unreadable and valid files.
 */
package com.selvolin.dev1;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Both player screens, started from their launcher intent, with their manager run as the device would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding, so an unreadable thumbnail fails
public class PlayerScreensTest {
    /**
     * Each run is named after the activity class it tests.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {Audioplayer_1602220428_25fbc4d1e1.class},
                new Object[] {Audioplayer_1602220690_6697eb911f.class});
    }

    private final Class<? extends Activity> screen;
    private final boolean itemInfo; // 1602220428 shows item info, 1602220690 a thumbnail
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private Application app;
    private int startId;

    public PlayerScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
        itemInfo = screen == Audioplayer_1602220428_25fbc4d1e1.class;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the playlist held in memory by the screen's manager, so launches start without
        // one.
        setPlaylist(null);
    }

    @After
    public void tearDown() {
        // Pending main-thread work runs before the activities are destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> c : started) c.destroy();
    }

    private void setPlaylist(Playlist p) {
        if (itemInfo) Audioplayer_1602220428_25fbc4d1e1_PlaylistManager.setLoadedPlaylist(p);
        else Audioplayer_1602220690_6697eb911f_PlaylistManager.setCurrentPlaylist(p);
    }

    private PlaylistStatus status() {
        return itemInfo ? Audioplayer_1602220428_25fbc4d1e1_PlaylistManager.readStatus(app)
                : Audioplayer_1602220690_6697eb911f_PlaylistManager.getStatus(app);
    }

    private String playlistFile() {
        return itemInfo ? Audioplayer_1602220428_25fbc4d1e1.PLAYLIST_FILENAME : Audioplayer_1602220690_6697eb911f.PLAYLIST_FILENAME;
    }

    /** Runs the services the app starts, its background work and main looper, until done. */
    private void until(BooleanSupplier done) throws Exception {
        // Each of up to 500 rounds starts at most one service the app requested, built from its
        // intent's component class with a rising start id. It then sleeps 10 ms for background
        // threads and idles the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Intent s = shadowOf(app).getNextStartedService();
            if (s != null) Robolectric.buildService(Class.forName(s.getComponent().getClassName())
                    .asSubclass(Service.class), s).create().startCommand(0, ++startId);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, launcher).setup();
        started.add(c);
        return c.get();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.track_list);
    }

    /** Starts the screen with a saved playlist file of these tracks. */
    private Activity launchWith(AudioItem... tracks) throws Exception {
        Playlist p = new Playlist("test", "Test");
        p.tracks.addAll(Arrays.asList(tracks));
        // The playlist file is written before launch, so the screen lists these tracks rather than
        // the bundled ones.
        new Playlist.PlaylistStorage(p).save(app, playlistFile());
        Activity a = launch();
        until(() -> list(a).getCount() == tracks.length);
        return a;
    }

    private AudioItem track(String name) {
        // Only the path is made here; tests that need a file on disk write it themselves.
        return new AudioItem(new File(app.getFilesDir(), name + ".mp3").getPath(), "Title " + name, "About " + name, "audio/mpeg");
    }

    private String trackInfoText(AudioItem t, String artist, String album, String genre) {
        // The info text takes the title, artist, album and genre, an empty fifth argument, then
        // the location on the item-info screen or the description on the other.
        return app.getString(itemInfo ? R.string.track_info_text_location : R.string.track_info_text_description,
                t.title, artist, album, genre, "", itemInfo ? t.location : t.description);
    }

    private static String message(Activity a) {
        // Dialog 2 is the track-info alert; dialog 3, used below, is the progress dialog.
        return shadowOf((AlertDialog) shadowOf(a).getDialogById(2)).getMessage().toString();
    }

    @Test
    public void listsBundledTracksExpandedAndSavedOnFirstStartThenLoadsTheFile() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        Activity first = launch();
        // The first start lists the bundled titles and saves them to the playlist file, and the
        // status becomes SAVED.
        until(() -> list(first).getCount() == titles.length && status() == PlaylistStatus.SAVED);
        assertTrue(new File(app.getFilesDir(), playlistFile()).exists());
        // With the in-memory playlist cleared, the second start reads the file back: the status is
        // FRESH and the titles keep their order.
        setPlaylist(null);
        Activity later = launch();
        until(() -> list(later).getCount() == titles.length);
        assertEquals(PlaylistStatus.FRESH, status());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], list(later).getItemAtPosition(i));
    }

    @Test
    public void choosingATrackShowsProgressThenItsTags() throws Exception {
        AudioItem t = track("tagged");
        ShadowMediaMetadataRetriever.addMetadata(t.location, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(t.location, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(t.location, METADATA_KEY_GENRE, "Genre");
        Activity a = launchWith(t);
        shadowOf(list(a)).performItemClick(0);
        // The progress dialog shows at once, before the tags are read.
        assertTrue(shadowOf(a).getDialogById(3) instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        until(() -> shadowOf(a).getDialogById(2) != null);
        assertNull(shadowOf(a).getDialogById(3)); // removed (Robolectric's removeDialog does not dismiss)
        assertEquals(trackInfoText(t, "Artist", "Album", "Genre"), message(a));
    }

    @Test
    public void unreadableTagsShowAToastAndSlowTagsTheTitleOnly() throws Exception {
        AudioItem t = track("broken");
        // Reading this source throws IllegalArgumentException, which TrackInfo turns into a
        // failure, so a toast appears instead of the tag dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(t.location), new IllegalArgumentException());
        Activity a = launchWith(t);
        shadowOf(list(a)).performItemClick(0);
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
        // Running ten seconds of delayed work shows that no tag dialog appears later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(a).getDialogById(2)); // the fallback was dropped

        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the tags never come
        shadowOf(list(a)).performItemClick(0);
        assertNotNull(shadowOf(a).getDialogById(3));
        // Advancing by the timeout removes the progress dialog and shows the dialog with the title
        // and empty tags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1602220428_25fbc4d1e1.TRACK_INFO_TIMEOUT_MILLIS));
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals(trackInfoText(t, "", "", ""), message(a));
    }

    @Test
    public void choosingATrackShowsItsItemInfoOrThumbnailElseKeepsTheFailure() throws Exception {
        AudioItem missing = track("missing"), unreadable = track("unreadable"), good = track("good");
        // On the item-info screen the track file itself holds non-media bytes; on the thumbnail
        // screen the ".jpg" beside it does.
        String unreadableFile = itemInfo ? unreadable.location : unreadable.location.replace(".mp3", ".jpg");
        try (FileOutputStream out = new FileOutputStream(unreadableFile)) {
            out.write("not media".getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(itemInfo ? good.location : good.location.replace(".mp3", ".jpg"))) {
            // An 8 by 6 JPEG is written as the good track's file or as its thumbnail.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // 185000 ms is 185 seconds, shown as "3:05" below.
        ShadowMediaMetadataRetriever.addMetadata(good.location, METADATA_KEY_DURATION, "185000");
        Activity a = launchWith(missing, unreadable, good);
        if (itemInfo) {
            Audioplayer_1602220428_25fbc4d1e1 s = (Audioplayer_1602220428_25fbc4d1e1) a;
            TextView view = a.findViewById(R.id.item_info);
            shadowOf(list(a)).performItemClick(0);
            // A missing file sets the "file missing" error and leaves the no-info text in the
            // view.
            until(() -> s.infoErrorMessage != null);
            assertEquals(app.getString(R.string.item_file_missing, missing.location), s.infoErrorMessage);
            assertEquals(app.getString(R.string.no_item_info), view.getText().toString());
            shadowOf(list(a)).performItemClick(1);
            String noDuration = app.getString(R.string.item_no_duration, unreadable.location);
            // A file with no readable duration sets the "no duration" error and still leaves the
            // no-info text.
            until(() -> noDuration.equals(s.infoErrorMessage));
            assertEquals(app.getString(R.string.no_item_info), view.getText().toString());
            shadowOf(list(a)).performItemClick(2);
            until(() -> !view.getText().toString().equals(app.getString(R.string.no_item_info)));
            // The good track shows its title and duration, followed by the error message left over
            // from the previous choice.
            assertEquals("Title good\nDuration: 3:05\n" + noDuration, view.getText().toString());
        } else {
            Audioplayer_1602220690_6697eb911f s = (Audioplayer_1602220690_6697eb911f) a;
            ImageView view = a.findViewById(R.id.thumbnail);
            shadowOf(list(a)).performItemClick(0);
            // The thumbnail is looked up at the track's path with ".mp3" replaced by ".jpg".
            String missingFile = missing.location.replace(".mp3", ".jpg");
            until(() -> missingFile.equals(s.thumbnailFilename));
            // A missing or unreadable thumbnail leaves a gradient placeholder, and only the valid
            // one shows a bitmap, 8 pixels wide.
            assertTrue(view.getDrawable() instanceof GradientDrawable);
            shadowOf(list(a)).performItemClick(1);
            until(() -> unreadableFile.equals(s.thumbnailFilename));
            assertTrue(view.getDrawable() instanceof GradientDrawable);
            shadowOf(list(a)).performItemClick(2);
            until(() -> view.getDrawable() instanceof BitmapDrawable);
            assertEquals(8, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        }
    }
}
