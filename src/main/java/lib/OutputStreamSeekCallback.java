package lib;

import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.Pointer;

/** Seek callback for output streams: moves the registered stream when it is a file stream;
 *  other streams cannot seek and report -1. */
final class OutputStreamSeekCallback extends Seek_Pointer_long_int {
    @Override
    public final long call(Pointer opaque, long offset, int whence) {
        try {
            Object output = FFmpegOutputRecorder.activeStreams.get(opaque);
            if (!(output instanceof FileOutputStream)) return -1;
            FileChannel channel = ((FileOutputStream) output).getChannel();
            switch (whence) {
                case avformat.AVSEEK_SIZE: return channel.size();
                case 0: /* SEEK_SET */ channel.position(offset); break;
                case 1: /* SEEK_CUR */ channel.position(channel.position() + offset); break;
                case 2: /* SEEK_END */ channel.position(channel.size() + offset); break;
                default: return -1;
            }
            return 0;
        } catch (Throwable t) {
            System.err.println("Error on OutputStream.seek(): " + t);
            return -1;
        }
    }
}
