/*
 * Runs one set of scenarios against three playlist-manager IntentService classes, reaching each
 * only through the function references packed in M. Each test builds an explicit intent, starts
 * the service, idles its worker looper and then the main looper, and compares the local
 * broadcasts, collected as ACTION:STATUS strings, with an expected list. State carries between
 * steps of a test through the manager's loaded playlist, AudioService.currentPlaylist and
 * list.json in app files; setUp clears the first two.
 */
package com.selvolin.dev1;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
  /**
   * X prefixes extra keys and, unlike the action and broadcast prefix, is the same for all three
   * managers.
   */
  static final String F = "list.json", X = "com.selvolin.dev1.PlaylistManager.extra.";
  /**
   * One day in milliseconds, 24 × 60 × 60 × 1000; load ages its file two days and allows one.
   */
  static final long DAY = 86400000L;

  /**
   * Adapter for one manager: its class, its action and broadcast prefix, and static accessors for
   * status, busy flags, loaded playlist and load intent, so every test body stays the same across
   * managers.
   */
  static class M {
    final Class<? extends IntentService> cls; final String prefix;
    final Function<ContextWrapper, PlaylistStatus> status;
    final Predicate<ContextWrapper> expanding, loading, saving;
    final Supplier<Playlist> get; final Consumer<Playlist> set;
    final BiFunction<Context, String, Intent> load;
    M(Class<? extends IntentService> cls, String prefix, Function<ContextWrapper, PlaylistStatus> status,
        Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving,
        Supplier<Playlist> get, Consumer<Playlist> set, BiFunction<Context, String, Intent> load) {
      this.cls = cls; this.prefix = prefix; this.status = status; this.expanding = expanding;
      this.loading = loading; this.saving = saving; this.get = get; this.set = set; this.load = load;
    }
    /**
     * Gives the readable test name, since the Parameters name "{0}" prints this object.
     */
    @Override public String toString() { return cls.getSimpleName(); }
  }

  /**
   * The rows differ in where the prefix comes from and which methods give status and flags; cancel
   * expects every loading and saving predicate to be true during an expansion too.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> managers() {
    return asList(new Object[][] {
      {new M(Audioplayer_1602220197_d5184ab436_PlaylistManager.class, Audioplayer_1602220197_d5184ab436_PlaylistManager.PREFIX,
          Audioplayer_1602220197_d5184ab436_PlaylistManager::readStatus, Audioplayer_1602220197_d5184ab436_PlaylistManager::isExpanding,
          Audioplayer_1602220197_d5184ab436_PlaylistManager::isLoadingOrExpanding, Audioplayer_1602220197_d5184ab436_PlaylistManager::isSavingOrExpanding,
          Audioplayer_1602220197_d5184ab436_PlaylistManager::getLoadedPlaylist, Audioplayer_1602220197_d5184ab436_PlaylistManager::setLoadedPlaylist,
          Audioplayer_1602220197_d5184ab436_PlaylistManager::createLoadIntent)},
      {new M(Audioplayer_1602220428_25fbc4d1e1_PlaylistManager.class, Audioplayer_1602220428_25fbc4d1e1_PlaylistManager.getActionPrefix(),
          Audioplayer_1602220428_25fbc4d1e1_PlaylistManager::readStatus, Audioplayer_1602220428_25fbc4d1e1_PlaylistManager::isExpanding,
          Audioplayer_1602220428_25fbc4d1e1_PlaylistManager::isLoading, Audioplayer_1602220428_25fbc4d1e1_PlaylistManager::isSaving,
          Audioplayer_1602220428_25fbc4d1e1_PlaylistManager::getLoadedPlaylist, Audioplayer_1602220428_25fbc4d1e1_PlaylistManager::setLoadedPlaylist,
          Audioplayer_1602220428_25fbc4d1e1_PlaylistManager::createLoadIntent)},
      {new M(Audioplayer_1602220690_6697eb911f_PlaylistManager.class, Audioplayer_1602220690_6697eb911f_PlaylistManager.getPrefsName(),
          Audioplayer_1602220690_6697eb911f_PlaylistManager::getStatus, Audioplayer_1602220690_6697eb911f_PlaylistManager::isExpanding,
          Audioplayer_1602220690_6697eb911f_PlaylistManager::isLoadingOrExpanding, Audioplayer_1602220690_6697eb911f_PlaylistManager::isSavingOrExpanding,
          Audioplayer_1602220690_6697eb911f_PlaylistManager::getCurrentPlaylist, Audioplayer_1602220690_6697eb911f_PlaylistManager::setCurrentPlaylist,
          Audioplayer_1602220690_6697eb911f_PlaylistManager::createLoadIntent)}});
  }

  final M m;
  final List<String> got = new ArrayList<>();
  Application app;
  final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent i) {
      // Strips the prefix plus "broadcast.", which is 10 characters, so prefix +
      // "broadcast.PLAYLIST_SAVED" with no STATUS extra is recorded as "PLAYLIST_SAVED:null".
      got.add(i.getAction().substring(m.prefix.length() + 10) + ":" + i.getStringExtra(X + "STATUS"));
    }
  };

  public PlaylistManagersTest(M m) { this.m = m; }

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Each test starts with no loaded playlist; without one an expansion or save fails, as
    // expandAndSave and save check first.
    m.set.accept(null);
    AudioService.currentPlaylist = null;
    IntentFilter filter = new IntentFilter();
    // An IntentFilter rejects an intent carrying any category it lacks, so adding DEFAULT lets
    // broadcasts that carry it match; intents with no category match either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(m.prefix + "broadcast." + b);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After public void tearDown() { LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver); }

  Intent action(String a) { return new Intent(m.prefix + "action." + a, null, app, m.cls); }

  Intent expand() {
    // The four arrays are read in step by index, so entry i of each makes track i of the expanded
    // playlist, as expandAndSave builds its expected list.
    return action("EXPAND").putExtra(X + "FILES_RES_ID", R.array.track_files).putExtra(X + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
  }

  /**
   * Flags 0 and start id 1; IntentService only queues the intent here, and the work runs on its
   * worker thread.
   */
  ServiceController<? extends IntentService> start(Intent i) { return Robolectric.buildService(m.cls, i).create().startCommand(0, 1); }

  static Looper worker(ServiceController<? extends IntentService> c) throws Exception {
    // IntentService keeps its worker looper in this private framework field, read by reflection so
    // tests can idle or inspect the worker thread.
    Field f = IntentService.class.getDeclaredField("mServiceLooper");
    f.setAccessible(true);
    return (Looper) f.get(c.get());
  }

  /** Waits for the worker to finish, delivers the broadcasts and gives them as ACTION:STATUS. */
  List<String> finish(ServiceController<? extends IntentService> c) throws Exception {
    // The worker goes first so every broadcast is sent; LocalBroadcastManager then delivers them
    // through the main looper, run next.
    shadowOf(worker(c)).idle();
    shadowOf(Looper.getMainLooper()).idle();
    // Copied and cleared so the next call returns only its own broadcasts.
    List<String> r = new ArrayList<>(got);
    got.clear();
    return r;
  }

  List<String> run(Intent i) throws Exception { return finish(start(i)); }

  /**
   * One track, no category or options, and a given save time so a test can make the file fresh or
   * stale; the quotes are single, so the reader must accept them.
   */
  static String json(long savedTime) {
    return "{'savedTimeMillis':" + savedTime + ",'playlist':{'id':'p1','title':'Mix','description':'Songs','author':'Ann',"
        + "'artwork':'mix.jpg','tracks':[{'location':'/a.mp3','title':'A','description':'First','type':'audio/mpeg'}]}}";
  }

  /**
   * Fills every field and adds a second track with a null description, so save and load must
   * round-trip nulls and several tracks.
   */
  static Playlist mix() {
    Playlist p = new Playlist("p1", "Mix");
    p.description = "Songs"; p.author = "Ann"; p.artwork = "mix.jpg"; p.category = "Jazz"; p.options = "loop";
    p.tracks.add(new AudioItem("/a.mp3", "A", "First", "audio/mpeg"));
    p.tracks.add(new AudioItem("/b.ogg", "B", null, "audio/ogg"));
    return p;
  }

  static String str(Playlist p) {
    // String.join prints null elements as "null", so missing fields keep their place, as in the
    // expected string in load.
    StringBuilder s = new StringBuilder(String.join("|", p.id, p.title, p.description, p.author, p.artwork, p.category, p.options));
    for (AudioItem a : p.tracks) s.append("|").append(String.join(",", a.location, a.title, a.description, a.type));
    return s.toString();
  }

  void write(String text) throws Exception {
    // Mode 0 is MODE_PRIVATE, which replaces earlier content of the file.
    try (OutputStream out = app.openFileOutput(F, 0)) { out.write(text.getBytes("UTF-8")); }
  }

  @Test public void load() throws Exception {
    // No file yet gives NOT_FOUND, both as broadcast and as status.
    assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(m.load.apply(app, F)));
    assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));
    assertEquals(asList("ERROR:ERROR_LOADING"), run(m.load.apply(app, "")));
    write(json(System.currentTimeMillis() - 2 * DAY));
    // The file is two days old and the limit one day, so the load reports STALE and sets no
    // playlist anywhere.
    assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(action("LOAD").putExtra(X + "FILENAME", F).putExtra(X + "MAX_AGE_MILLISECS", DAY)));
    assertNull(m.get.get());
    assertNull(AudioService.currentPlaylist);
    // The same file loads as fresh here, so any limit createLoadIntent sets exceeds two days; the
    // result is shared with AudioService as the same object.
    assertEquals(asList("PLAYLIST_LOADED:null"), run(m.load.apply(app, F)));
    assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
    assertFalse(m.loading.test(app));
    assertEquals("p1|Mix|Songs|Ann|mix.jpg|null|null|/a.mp3,A,First,audio/mpeg", str(m.get.get()));
    assertSame(m.get.get(), AudioService.currentPlaylist);
  }

  @Test public void expandAndSave() throws Exception {
    // Expansion needs a loaded playlist as its parent; with none it fails.
    assertEquals(asList("ERROR:ERROR_EXPANDING"), run(expand()));
    Playlist parent = mix();
    m.set.accept(parent);
    // SAVE_AFTER_EXPANDING runs the save in the same request, so both broadcasts come, in this
    // order.
    assertEquals(asList("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"),
        run(expand().putExtra(X + "FILENAME", F).putExtra(X + "SAVE_AFTER_EXPANDING", true)));
    assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
    assertFalse(m.expanding.test(app) || m.saving.test(app));
    Playlist p = m.get.get();
    Playlist want = new Playlist("p1", "Mix");
    // The expected playlist keeps the parent's id, title, description, author and artwork, takes
    // category and options from the result so they go unchecked, and holds only the resource
    // tracks: the parent's two tracks are replaced.
    want.description = "Songs"; want.author = "Ann"; want.artwork = "mix.jpg"; want.category = p.category; want.options = p.options;
    Resources r = app.getResources();
    String[] files = r.getStringArray(R.array.track_files), titles = r.getStringArray(R.array.track_titles);
    String[] descs = r.getStringArray(R.array.track_descriptions), types = r.getStringArray(R.array.track_types);
    for (int i = 0; i < files.length; i++) want.tracks.add(new AudioItem(files[i], titles[i], descs[i], types[i]));
    assertEquals(str(want), str(p));
    assertSame(p, AudioService.currentPlaylist);
    Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
    // Reads list.json back directly, so the check covers what was written, not just the playlist
    // in memory.
    storage.open(app, F);
    assertEquals(str(p), str(storage.readPlaylist(app)));
  }

  @Test public void save() throws Exception {
    // With no loaded playlist the save fails even with a file name.
    assertEquals(asList("ERROR:ERROR_SAVING"), run(action("SAVE").putExtra(X + "FILENAME", F)));
    Playlist p = mix();
    m.set.accept(p);
    // A playlist without a FILENAME extra also fails, and the status records it.
    assertEquals(asList("ERROR:ERROR_SAVING"), run(action("SAVE")));
    assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(app));
    assertEquals(asList("PLAYLIST_SAVED:null"), run(action("SAVE").putExtra(X + "FILENAME", F)));
    assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
    m.set.accept(null);
    // Reloading after clearing gives a new object equal field by field, nulls included.
    assertEquals(asList("PLAYLIST_LOADED:null"), run(action("LOAD").putExtra(X + "FILENAME", F).putExtra(X + "MAX_AGE_MILLISECS", DAY)));
    assertNotSame(p, m.get.get());
    assertEquals(str(p), str(m.get.get()));
  }

  @Test public void cancel() throws Exception {
    // The load reads a pipe: once the test's end of it opens, the worker is inside the storage.
    File pipe = app.getFileStreamPath(F);
    pipe.getParentFile().mkdirs();
    // mkfifo must exist on the host; opening a FIFO for writing blocks until a reader opens it, so
    // the open below returns only once the worker is reading.
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
    ServiceController<? extends IntentService> c = start(m.load.apply(app, F));
    FutureTask<OutputStream> opened = new FutureTask<>(() -> new FileOutputStream(pipe));
    new Thread(opened).start();
    try (OutputStream out = opened.get(20, TimeUnit.SECONDS)) {
      assertEquals(PlaylistStatus.LOADING, m.status.apply(app));
      assertTrue(m.loading.test(app));
      assertFalse(m.expanding.test(app) || m.saving.test(app));
      // CANCEL arrives on the test thread while the worker is blocked reading; the expected
      // CANCELLED_LOADING requires the manager to act on it before the load completes.
      c.get().onStartCommand(action("CANCEL"), 0, 2);
      // Fresh, valid content follows the cancel, so only the cancel can reject it; closing the
      // stream at the end of the try ends the read.
      out.write(json(System.currentTimeMillis()).getBytes("UTF-8"));
    }
    assertEquals(asList("ERROR:CANCELLED_LOADING"), finish(c));
    assertNull(m.get.get());
    assertNull(AudioService.currentPlaylist);

    // The expansion waits for the resources, which the test holds while it sends CANCEL.
    Playlist parent = mix();
    m.set.accept(parent);
    c = Robolectric.buildService(m.cls, expand()).create();
    // The test holds the monitor of the service's AssetManager; the loop waits until the worker is
    // BLOCKED with getResourceStringArray on its stack, taken as waiting on this monitor inside
    // the expansion.
    synchronized (c.get().getResources().getAssets()) {
      c.startCommand(0, 1);
      Thread t = worker(c).getThread();
      long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
      while (t.getState() != Thread.State.BLOCKED || !Arrays.toString(t.getStackTrace()).contains("getResourceStringArray")) {
        assertTrue("expansion never reached the resources", System.nanoTime() < end);
        Thread.yield();
      }
      assertEquals(PlaylistStatus.EXPANDING, m.status.apply(app));
      assertTrue(m.expanding.test(app) && m.loading.test(app) && m.saving.test(app));
      // Sent before the monitor is released, so the expansion resumes with the cancel already set.
      c.get().onStartCommand(action("CANCEL"), 0, 2);
    }
    assertEquals(asList("ERROR:CANCELLED_EXPANDING"), finish(c));
    // A cancelled expansion keeps the parent loaded and does not publish it to AudioService.
    assertSame(parent, m.get.get());
    assertNull(AudioService.currentPlaylist);

    // A CANCEL that comes before the expansion starts is reported once.
    c = Robolectric.buildService(m.cls, expand()).create();
    // CANCEL goes in as start id 1 before the expansion starts as id 2, and exactly one
    // CANCELLED_EXPANDING must follow.
    c.get().onStartCommand(action("CANCEL"), 0, 1);
    assertEquals(asList("ERROR:CANCELLED_EXPANDING"), finish(c.startCommand(0, 2)));
  }
}
