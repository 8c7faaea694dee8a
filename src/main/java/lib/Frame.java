package lib;

import java.nio.Buffer;

/**
 * One grabbed video frame: its pixel planes and their layout.
 */
public final class Frame {
    /** The pixel planes. */
    public Buffer[] buffers;
    /**
     * rowBytes, not width times bytesPerPixel, is the step from one row to the next.
     */
    public int width, height, channels, bitDepth;
    /** Bytes from the start of one row to the next, and bytes per pixel in the buffers. */
    public int rowBytes, bytesPerPixel;
    /** Microseconds. */
    public long timestamp;
    /** Decoder-side caches tied to the buffers, dropped when the layout changes. */
    public Object cachedBuffers, pixelData;
}
