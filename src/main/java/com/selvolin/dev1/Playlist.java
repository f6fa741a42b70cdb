package com.selvolin.dev1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its descriptive fields and its tracks.
 */
class Playlist
{
  String id;
  String title;
  String description;
  String author;
  String artwork;
  String category;
  String options;
  List<AudioItem> tracks = new ArrayList<>();

  Playlist(String id, String title)
  {
    this.id = id;
    this.title = title;
  }

  /**
   * Loads a playlist (open, then readPlaylist) from, or saves one (save) to, an app-private file
   * of JSON that also holds the time of the save. Setting state to CANCELLED from another thread
   * stops the work at its next step.
   */
  static class PlaylistStorage
  {
    /**
     * PENDING goes to RUNNING, then to DONE or FAILED. Once CANCELLED, moveTo never leaves it.
     */
    enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    volatile StorageState state = StorageState.PENDING;

    /** Time of the save of the playlist that was read or written */
    long savedTimeMillis;

    private Playlist playlist;

    /** To load a playlist */
    PlaylistStorage() {}

    /** To save the given playlist */
    PlaylistStorage(Playlist playlist)
    {
      this.playlist = playlist;
    }

    boolean isPending() { return state == StorageState.PENDING; }

    boolean isRunning() { return state == StorageState.RUNNING; }

    boolean isCancelled() { return state == StorageState.CANCELLED; }

    boolean hasFailed() { return state == StorageState.FAILED; }

    /**
     * Reads the playlist and its save time from the file; a missing file throws
     * FileNotFoundException, unreadable content an IOException.
     */
    void open(Context context, String filename) throws IOException
    {
      // Cancelled before it started: returns quietly without throwing, and readPlaylist stays
      // null.
      if (!moveTo(StorageState.RUNNING)) {
        return;
      }
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          if (isCancelled()) {
            return;
          }
          text.append(line).append('\n');
        }
        if (isCancelled()) {
          return;
        }
        // A missing "playlist", "tracks" or "savedTimeMillis" throws JSONException. That is
        // wrapped below as an IOException, so callers catch one type.
        JSONObject file = new JSONObject(text.toString());
        JSONObject json = file.getJSONObject("playlist");
        Playlist read = new Playlist(string(json, "id"), string(json, "title"));
        read.description = string(json, "description");
        read.author = string(json, "author");
        read.artwork = string(json, "artwork");
        read.category = string(json, "category");
        read.options = string(json, "options");
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i);
          read.tracks.add(new AudioItem(string(item, "location"), string(item, "title"),
              string(item, "description"), string(item, "type")));
        }
        // The results are stored only after the whole file has parsed, so a failed read leaves the
        // earlier values as they were.
        savedTimeMillis = file.getLong("savedTimeMillis");
        playlist = read;
        moveTo(StorageState.DONE);
      }
      catch (JSONException e) {
        state = StorageState.FAILED;
        // A JSON error leaves the state as FAILED, not DONE.
        throw new IOException(e);
      }
      catch (IOException e) {
        state = StorageState.FAILED;
        throw e;
      }
    }

    /** The playlist that open read, or null if it read none */
    Playlist readPlaylist(Context context)
    {
      return playlist;
    }

    /**
     * Writes the playlist and the time of this save to the file. A cancelled save writes nothing
     * and throws InterruptedIOException.
     */
    void save(Context context, String filename) throws IOException
    {
      if (!moveTo(StorageState.RUNNING)) {
        throw new InterruptedIOException("Saving " + filename + " cancelled");
      }
      // The time is taken once, so the file and savedTimeMillis hold the same value.
      long now = System.currentTimeMillis();
      byte[] bytes;
      try {
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.tracks) {
          // put with a null value leaves the key out, and string() reads a missing key back as
          // null, so null fields round-trip.
          items.put(new JSONObject().put("location", item.location).put("title", item.title)
              .put("description", item.description).put("type", item.type));
        }
        JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
            .put("description", playlist.description).put("author", playlist.author)
            .put("artwork", playlist.artwork).put("category", playlist.category)
            .put("options", playlist.options).put("tracks", items);
        bytes = new JSONObject().put("savedTimeMillis", now).put("playlist", json).toString()
            .getBytes(StandardCharsets.UTF_8);
      }
      catch (JSONException e) {
        state = StorageState.FAILED;
        throw new IOException(e);
      }
      // This is the last point where a cancel stops the save. After it, openFileOutput truncates
      // the file and the write goes ahead.
      if (!moveTo(StorageState.RUNNING)) {
        throw new InterruptedIOException("Saving " + filename + " cancelled");
      }
      // MODE_PRIVATE replaces any earlier content of the file.
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        out.write(bytes);
      }
      catch (IOException e) {
        state = StorageState.FAILED;
        throw e;
      }
      savedTimeMillis = now;
      moveTo(StorageState.DONE);
    }

    /** Goes on to the next state unless cancelled; false once cancelled. */
    private boolean moveTo(StorageState next)
    {
      if (state == StorageState.CANCELLED) {
        return false;
      }
      state = next;
      return true;
    }

    /** A missing or null value reads as null. */
    private static String string(JSONObject json, String name)
    {
      // A missing key or a JSON null gives null. A non-string value comes back as its text, so 5
      // reads as "5".
      return json.isNull(name) ? null : json.optString(name);
    }
  }

  /**
   * Builds a new playlist with a parent's id, title and fields and the tracks added to it;
   * cancel() stops it at its next step.
   */
  static class PlaylistExpander
  {
    String description;
    String author;
    String artwork;
    String category;
    String options;

    private final String id;
    private final String title;
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Shares PlaylistStorage's states but only uses PENDING, RUNNING, DONE and CANCELLED.
     */
    private volatile PlaylistStorage.StorageState state = PlaylistStorage.StorageState.PENDING;

    PlaylistExpander(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    boolean isPending() { return state == PlaylistStorage.StorageState.PENDING; }

    boolean isRunning() { return state == PlaylistStorage.StorageState.RUNNING; }

    boolean isCancelled() { return state == PlaylistStorage.StorageState.CANCELLED; }

    /**
     * Synchronized with moveTo, so a cancel cannot be overwritten between the check and the set.
     */
    synchronized void cancel()
    {
      state = PlaylistStorage.StorageState.CANCELLED;
    }

    /** Adds one track a file, with the title, description and type at the same index. */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      // titles, descriptions and types must be at least as long as files. The loop stops at the
      // first cancel, and the tracks added so far are kept but never built.
      for (int i = 0; i < files.length && moveTo(PlaylistStorage.StorageState.RUNNING); i++) {
        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
      }
      return this;
    }

    /** The new playlist, or null once cancelled */
    Playlist build()
    {
      // After a cancel, build always returns null, even if every track was added.
      if (!moveTo(PlaylistStorage.StorageState.DONE)) {
        return null;
      }
      Playlist playlist = new Playlist(id, title);
      playlist.description = description;
      playlist.author = author;
      playlist.artwork = artwork;
      playlist.category = category;
      playlist.options = options;
      // Copies the list, so later addTracks calls do not change a playlist already built.
      playlist.tracks.addAll(tracks);
      return playlist;
    }

    private synchronized boolean moveTo(PlaylistStorage.StorageState next)
    {
      if (isCancelled()) {
        return false;
      }
      state = next;
      return true;
    }
  }
}
