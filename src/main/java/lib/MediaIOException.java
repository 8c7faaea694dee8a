package lib;

import java.io.IOException;

/** An I/O failure of the media classes (FFmpeg loading, encoding, muxing). */
public class MediaIOException extends IOException {
    public MediaIOException(String message) { super(message); }
    /**
     * Keeps the underlying failure as the cause.
     */
    public MediaIOException(String message, Throwable cause) { super(message, cause); }
}
