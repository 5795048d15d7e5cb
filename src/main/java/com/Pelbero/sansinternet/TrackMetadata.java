package com.Pelbero.sansinternet;

/** A track's tags as the file and asset lookups read them; a tag the track lacks is null. */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    /**
     * The fields are final; a lookup builds a new instance rather than changing one.
     */
    public TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
