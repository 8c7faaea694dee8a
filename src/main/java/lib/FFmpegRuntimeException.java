/*
 * Media I/O exception for FFmpeg errors; like FFmpegException, the message-only form appends a
 * native-logging hint.
 */
package lib;

public final class FFmpegRuntimeException extends MediaIOException {
    public FFmpegRuntimeException(String message) { super(message + " (For more details, make sure FFmpegLogCallback.set() has been called.)"); }
    public FFmpegRuntimeException(String message, Throwable cause) { super(message, cause); }
}
