package lib;

import java.io.InputStream;

import org.bytedeco.ffmpeg.avformat.Read_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;

/** Read callback: pulls bytes from the stream registered under the
 *  opaque pointer. Returns {@code AVERROR_EOF()} at end of stream,
 *  or {@code -1} if the underlying {@link java.io.InputStream} throws. */
final class InputStreamReadCallback extends Read_packet_Pointer_BytePointer_int {
    @Override public final int call(Pointer opaque, BytePointer buf, int buf_size) {
        try {
            // A fresh array per call; read may fill fewer than buf_size bytes, and only that count
            // is copied.
            byte[] b = new byte[buf_size];
            int size = ((InputStream) BaseGrabber.inputStreams.get(opaque)).read(b, 0, buf_size);
            // End of stream is reported as AVERROR_EOF so FFmpeg stops reading instead of failing.
            if (size < 0) {
                return avutil.AVERROR_EOF();
            }
            buf.put(b, 0, size);
            return size;
        } catch (Throwable t) {
            System.err.println("Error on InputStream.read(): " + t);
            return -1;
        }
    }
}
