package lib;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A source of video frames: start it, grab frames scaled to the output size, seek by time.
 * Times are in microseconds.
 */
public abstract class BaseGrabber {
    /**
     * The input streams of FFmpeg input contexts, keyed by the format context, read by the read and
     * seek callbacks while native code runs.
     */
    static Map inputStreams = Collections.synchronizedMap(new HashMap());

    /** Opens the source and primes the first frame. */
    public abstract void start();

    public abstract boolean isPaused();

    /** Closes the source. */
    public abstract void stop();

    public abstract int toScreenY(int frameY);

    /** The frame rate. */
    public abstract int toLocalX(int frameX);

    public abstract String getFormatName();

    /** Sets the output size. */
    public abstract void setImageSize(int width, int height);

    /**
     * Pairs with setImageSize. The source's own size is read through getSourceSize instead.
     */
    public abstract int getImageWidth();

    public abstract int getImageHeight();

    /** Grabs the next frame, or returns null after the last one. */
    public abstract Frame createSnapshot(boolean unijunct, boolean withTimestamp, boolean decode, boolean metadata, boolean texture);

    /** Sets the scaling mode (SWS_* style flags). */
    public abstract void setScalingFlags(int flags);

    /** The length of the source. */
    public abstract long getLength();

    /** Stores the source's own size into extent (column = width, row = height). */
    public abstract Point getSourceSize(Point extent);

    /** Moves to the frame at the given time. */
    public abstract void setTimestamp(long timestamp);

    /** The time of the current frame. */
    public abstract long getTimestamp();
}
