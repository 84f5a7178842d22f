/*
 * Plain holder of one status reading, filled and read directly through its package-visible fields,
 * with a getter only for the title.
 */
package com.garlevel.alossi;

/**
 * A live stream's status as its SHOUTcast-style status page 7.html gives it: current listeners,
 * status, peak, max, unique listeners, bitrate and song title. empty() is the one shared "no info"
 * result, which callers compare by identity.
 */
class AudioResult {
    /**
     * The one instance empty() always returns; since its fields are mutable, writing to it would
     * change the result that every caller holding empty() sees.
     */
    private static final AudioResult EMPTY = new AudioResult();

    int currentListeners;
    /**
     * 1 while the stream is on air, 0 otherwise.
     */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    /**
     * Unique listeners.
     */
    int listenerTotal;
    int bitrate;
    String streamTitle = "";

    static AudioResult empty() {
        return EMPTY;
    }

    /**
     * The song now playing; never null.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
