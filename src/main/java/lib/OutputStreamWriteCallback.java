/*
 * Native write callback: it copies each buffer FFmpeg passes into a Java array and writes it to
 * the OutputStream that activeStreams maps from the opaque pointer.
 */
package lib;

import java.io.OutputStream;

import org.bytedeco.ffmpeg.avformat.Write_packet_Pointer_BytePointer_int;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;

final class OutputStreamWriteCallback extends Write_packet_Pointer_BytePointer_int {
    @Override public final int call(Pointer opaque, BytePointer buf, int buf_size) {
        try {
            byte[] b = new byte[buf_size];
            OutputStream outputStream = (OutputStream) FFmpegOutputRecorder.activeStreams.get(opaque);
            buf.get(b, 0, buf_size);
            outputStream.write(b, 0, buf_size);
            // Returns the full size on success and -1 after printing any throwable.
            return buf_size;
        } catch (Throwable t) {
            System.err.println("Error on OutputStream.write(): " + t);
            return -1;
        }
    }
}
