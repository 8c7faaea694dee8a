/*
 * Media I/O exception for FFmpeg errors; the message-only constructor appends a hint about
 * enabling native logging.
 */
package lib;

public final class FFmpegException extends MediaIOException {
    public FFmpegException(String message) { super(message + " (For more details, make sure FFmpegLogCallback.set() has been called.)"); }
    public FFmpegException(String message, Throwable cause) { super(message, cause); }
}
