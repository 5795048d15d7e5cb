package com.Pelbero.sansinternet;

/**
 * A live stream's figures as its SHOUTcast status page (7.html) gives them. The screens compare
 * the result with empty() by identity: that instance means "no figures".
 */
public class LoadedTrack {
    /**
     * The one instance empty() hands out. Screens test for it with ==, so a new all-zero
     * LoadedTrack does not count as "no figures".
     */
    private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the station's source is up. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the status page's order. */
    public LoadedTrack(int currentListeners, int status, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static LoadedTrack empty() {
        return EMPTY;
    }

    /** The song playing now; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
