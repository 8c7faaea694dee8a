package lib;

import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int;
import org.bytedeco.javacpp.Pointer;

/** Seek callback for output streams: looks up the registered stream
 *  and reports success without moving. */
final class OutputStreamSeekCallback extends Seek_Pointer_long_int {
    @Override
    public final long call(Pointer opaque, long offset, int whence) {
        try {
            // The lookup result is ignored. Every seek reports 0 and the output position never
            // moves.
            FFmpegOutputRecorder.activeStreams.get(opaque);
            return 0;
        } catch (Throwable t) {
            System.err.println("Error on OutputStream.seek(): " + t);
            return -1;
        }
    }
}
