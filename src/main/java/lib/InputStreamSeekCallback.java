package lib;

import java.io.InputStream;

import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.Pointer;

/** Seek callback over a resettable {@link InputStream}: the stream is
 *  reset where needed and then skipped forward to the target. For
 *  AVSEEK_SIZE the stream is measured, the current position restored,
 *  and the size returned. */
final class InputStreamSeekCallback extends Seek_Pointer_long_int {
    @Override public final long call(Pointer opaque, long offset, int whence) {
        try {
            // reset() must return to the start of the stream, since every branch measures or seeks
            // by skipping forward from there.
            InputStream input = (InputStream) BaseGrabber.inputStreams.get(opaque);
            long size = 0, skipped, remaining;
            switch (whence) {
                case avformat.AVSEEK_SIZE: /* request for the stream size instead of a seek */
                    remaining = 0;
                    while ((skipped = input.skip(Long.MAX_VALUE)) != 0) remaining += skipped;
                    input.reset();
                    while ((skipped = input.skip(Long.MAX_VALUE)) != 0) size += skipped;
                    offset = size - remaining; /* current position, restored below */
                    input.reset();
                    break;

                case 0: /* SEEK_SET */
                    input.reset();
                    break;

                case 1: /* SEEK_CUR */
                    // Skips forward from the current position. A negative offset leaves the
                    // position unchanged because the loop needs offset > 0.
                    break;

                case 2: /* SEEK_END */
                    input.reset();
                    while ((skipped = input.skip(Long.MAX_VALUE)) != 0) size += skipped;
                    offset += size;
                    input.reset();
                    break;

                default:
                    return -1;
            }

            // Stops when the offset is consumed or skip returns 0 at end of stream.
            while (offset > 0 && (skipped = input.skip(offset)) != 0)
                offset -= skipped;

            // A seek reports 0, not the new position; only AVSEEK_SIZE returns a size.
            return (
                    whence != avformat.AVSEEK_SIZE
                    ? 0
                    : size
            );
        } catch(Throwable t) {
            System.err.println("Error on InputStream.reset() or skip(): " + t);
            return -1;
        }
    }
}
