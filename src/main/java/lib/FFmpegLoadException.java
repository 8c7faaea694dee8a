/*
 * Wraps any failure to load the FFmpeg native libraries, with its cause.
 */
package lib;

public final class FFmpegLoadException extends MediaIOException {
    public FFmpegLoadException(String message, Throwable cause) { super(message, cause); }
}
