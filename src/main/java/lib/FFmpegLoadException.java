package lib;

public final class FFmpegLoadException extends WrappedIOException {
    /**
     * Thrown when the native libraries fail to load.
     */
    public FFmpegLoadException(String message, Throwable cause) { super(message, cause); }
}
