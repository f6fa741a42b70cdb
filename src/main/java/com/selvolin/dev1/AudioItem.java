package com.selvolin.dev1;

/**
 * One track of a playlist.
 */
class AudioItem
{
  String title;
  /** Where the track's file is */
  String location;
  String description;
  /** Type of the track, for example its MIME type */
  String type;

  /**
   * The arguments come in a different order from the fields: location first, then title.
   */
  AudioItem(String location, String title, String description, String type)
  {
    this.location = location;
    this.title = title;
    this.description = description;
    this.type = type;
  }
}
