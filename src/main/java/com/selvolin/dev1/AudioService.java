package com.selvolin.dev1;

/**
 * The playback side. The playlist managers hand it each playlist they load or expand, and it keeps
 * that playlist as its current one.
 */
class AudioService
{
  /** The playlist that playback uses */
  static volatile Playlist currentPlaylist;

  /**
   * Both handlers only replace the current playlist. Because the field is volatile, other threads
   * see the new one.
   */
  static void onPlaylistLoaded(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static void onPlaylistExpanded(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
}
