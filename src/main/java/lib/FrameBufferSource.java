package lib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Locale;

/**
 * Frame source backed by an {@link ImageReader}. Each call to
 * {@link #createSnapshot} with decoding enabled reads one frame and writes
 * it into one of two alternating sets of pixel {@link Buffer}s.
 *
 * <p>When the output size differs from the reader's, the mode chosen by
 * {@link #setScalingFlags} picks either a {@link TaskUtil parallel nearest-neighbour}
 * path or a downscaler that halves the image repeatedly before the final
 * pass.</p>
 */
public class FrameBufferSource extends BaseGrabber {
    /** Whether the file name's extension names one of this source's formats. */
    public static boolean isRgbFormat(String format) {
        String extension = FileOps.fileExtension(format);
        // The mapped name is discarded; the result is true only when the extension equals either
        // lowercased literal.
        return (TextScanner.equalsNullSafe("v2pLFN".toLowerCase(Locale.ENGLISH), extension) ? "rgb"
              : TextScanner.equalsNullSafe("v2pLFNA".toLowerCase(Locale.ENGLISH), extension) ? "argb" : null) != null;
    }

    private final Frame frame = new Frame();
    private final String sourcePath;

    /**
     * Null after stop(); start recreates it.
     */
    private ImageReader reader = null;
    private int width,
                height;

    /**
     * Always sized to the reader's native width times height, whatever the output size.
     */
    private int       [] convertedPixels;
    /**
     * Two buffer sets of equal capacity, alternated so consecutive decoded frames land in
     * different buffers.
     */
    private Buffer    [] buffers,
                         backBuffers;

    private int[] pixels;
    private static final int SCALE_BILINEAR = 0x2,
                             SCALE_NEAREST = 0x1,
                             SCALE_BILINEAR_MANY = 0x3;
    private int scaleMode = SCALE_NEAREST;
    /**
     * Flipped on every decoded frame to pick the next buffer set.
     */
    private volatile boolean useBackBuffer = true;
    /**
     * Kept across frames and allocated on first use as reader.width by half the reader height.
     */
    private int[] scaleScratch = null;

    /**
     * Open a source over the given frame-buffer file and immediately
     * construct an {@link ImageReader} against it.
     */
    public FrameBufferSource(String filepath) {
        sourcePath = filepath;
        // Takes the stream's native size as the initial output size.
        initReader(true);
    }

    /**
     * (Re)create the underlying {@link ImageReader}. Pass
     * {@code updateDims=true} to pick up the stream's native width
     * and height.
     */
    private void initReader(boolean updateDims) {
        reader = new ThreadedImageReader(sourcePath, new ChunkQueueInputStream());
        if (updateDims) {
            width  = reader.width;
            height = reader.height;
        }
        convertedPixels = new int[reader.width * reader.height];

        // Reallocates the output buffers for the current width and height.
        setImageSize(this.width, this.height);
    }

    /** Populate the provided {@link Frame} with the output dimensions
     *  and the reader's pixel format. */
    private void configureFrame(Frame pkt) {
        pkt.cachedBuffers = null;
        pkt.pixelData = null;
        // Four channels when the reader reports an alpha filter, else three. The buffers hold
        // one int per pixel, so a row is width * 4 bytes whatever the channel count.
        pkt.channels = reader.hasAlpha() ? 0x4 : 0x3;
        pkt.bitDepth = 0x8;
        pkt.width  = width;
        pkt.height = height;
        pkt.bytesPerPixel = 0x4;
        pkt.rowBytes = pkt.width * pkt.bytesPerPixel;
    }

    @Override
    public final void start() {
        if (reader == null)
            initReader(false);

        configureFrame(this.frame);

        // Decodes the first frame to prime the buffers, then rewinds so that frame is not
        // consumed.
        createSnapshot(
            false,
            true,
            true,
            false,
            false);
        reader.currentFrame = 0;
    }

    @Override
    public final boolean isPaused() { return true; }

    @Override
    public final void stop() {
        reader.close();
        // Until start runs again, methods that use reader throw NullPointerException.
        reader = null;
    }

    @Override
    public final int toScreenY(int frameY) {
        return (0 - (256 + reader.lastFilter));
    }

    @Override
    public final int toLocalX(int frameX) { return 25; }

    @Override
    public final String getFormatName() { return reader.hasAlpha() ? "v2pLFNA" : "v2pLFN"; }

    @Override
    public final synchronized void setImageSize(int sourceWidth, int sourceHeight) {
        width = sourceWidth;
        height = sourceHeight;

        configureFrame(this.frame);
        this.pixels = new int [width * height];

        this.buffers = this.backBuffers = null;
        // Four bytes per pixel, e.g. 320x240 gives 76800 ints in 307200 bytes; each back buffer
        // gets the same capacity.
        this.buffers = new Buffer[] { ByteBuffer.allocate(this.pixels.length << 0x2) };
        this.backBuffers = new Buffer[buffers.length];
        for (int t = 0; t < backBuffers.length; t++)
            backBuffers[t] = ByteBuffer.allocate (buffers[t].capacity());
    }

    @Override
    public final int getImageWidth() { return width; }

    @Override
    public final int getImageHeight() { return height; }

    @Override
    public final synchronized Frame createSnapshot(
        boolean unijunct,
        boolean withTimestamp,
        boolean decode,
        boolean metadata,
        boolean doCreateTexture

    ) {
        // Returns null once every frame has been consumed.
        if (reader.currentFrame >= reader.getFrameCount())
            return null;

        // Without a timestamp no frame is read, buffers are null and the position does not
        // advance.
        if (withTimestamp) {
            frame.timestamp = getTimestamp();

            if (decode) {
                convertedPixels = reader.readFrame(
                    reader.source,
                    reader.currentFrame,
                    reader.inflater,
                    convertedPixels,
                    reader.buffer);

                // Alternate between the two sets.
                if (useBackBuffer) {
                    frame.buffers = backBuffers;
                    useBackBuffer = false;
                } else {
                    frame.buffers = buffers;
                    useBackBuffer = true;
                }

                // Int view over the byte buffer. A freshly allocated ByteBuffer is big-endian, so
                // each pixel's bytes are stored in that order.
                IntBuffer buffer = ((ByteBuffer) frame.buffers[0]).asIntBuffer();
                buffer.position(0);
                // Same size as the source: copy with no scaling.
                if (width == reader.width && height == reader.height)
                    buffer.put(convertedPixels);
                else {
                    // Only SCALE_NEAREST takes this path; the two bilinear modes behave the same
                    // below. Rows are split across threads. Scale is source over target, e.g. 640
                    // to 320 gives 2.0.
                    if (scaleMode == SCALE_NEAREST) {
                        TaskUtil.runParallelDefault(
                            /*fromIncl*/ 0,
                            /*toExcl*/   height,
                            /*job*/      new NearestNeighborRow(
                                /*targetOff   */ 0  *   width,
                                /*targetWidth */     width,
                                /*targetStride*/     width,
                                /*scaleX */  (double) reader.width  /  width,
                                /*scaleY */  (double) reader.height / height,
                                /*targetArr   */   pixels,
                                /*sourceArr   */                    convertedPixels,
                                /*sourceOffset*/ 0  *               reader.width,
                                /*sourceWidth */     reader.width));
                    } else {
                        boolean useAlpha = frame.channels == 0x4;
                        int[] scratch = scaleScratch;
                        int halfWidth, halfHeight;
                        // The multi-level path runs only when the target is under half the source
                        // in both dimensions.
                        if (width < (halfWidth = reader.width >>> 1) && height < (halfHeight = reader.height >>> 1)) {
                            if (scratch == null)
                                scratch = new int[reader.width * halfHeight];
                            /* halve into the scratch buffer, placing each smaller level to the
                               right of the previous one, until another halving would go
                               below the target size */
                            ImageScaler.scale(useAlpha, convertedPixels, reader.width, 0, reader.width, reader.height,
                                scratch, reader.width, 0, halfWidth, halfHeight);
                            int srcOffset = 0;
                            int srcWidth = halfWidth;
                            int srcHeight = halfHeight;
                            int nextWidth = halfWidth >>> 1;
                            int nextHeight = halfHeight >>> 1;
                            int dstOffset = srcWidth;
                            // Halving stops once the next level would be no larger than the target
                            // in either dimension. For example, 640x480 to 100x100 goes 320x240,
                            // then 160x120, and the final pass goes from 160x120 to 100x100.
                            while (nextWidth > width && nextHeight > height) {
                                ImageScaler.scale(useAlpha, scratch, reader.width, srcOffset, srcWidth, srcHeight,
                                    scratch, reader.width, dstOffset, nextWidth, nextHeight);
                                srcOffset += srcWidth;
                                srcWidth = nextWidth;
                                srcHeight = nextHeight;
                                nextWidth >>>= 1;
                                nextHeight >>>= 1;
                                dstOffset += srcWidth;
                            }
                            ImageScaler.scale(useAlpha, scratch, reader.width, srcOffset, srcWidth, srcHeight,
                                pixels, width, 0, width, height);
                        } else
                            ImageScaler.scale(useAlpha, convertedPixels, reader.width, 0, reader.width, reader.height,
                                pixels, width, 0, width, height);
                        // Kept for reuse by later frames.
                        scaleScratch = scratch;
                    }
                    buffer.put(pixels);
                }
            } else
                frame.buffers = buffers;
            // Advances whenever a timestamp is taken, even when decode is false and the buffers
            // keep older content.
            reader.currentFrame ++;
        } else
            frame.buffers = null;

        return frame;
    }

    @Override
    public final void setScalingFlags(int i) {
        switch (i) {
            // 0x10 and 0x20 select nearest; 0x4, 0x100 and 0x200 select SCALE_BILINEAR_MANY; any
            // other value selects SCALE_BILINEAR.
            case 0x010: case 0x020: scaleMode = SCALE_NEAREST; break;
            case 0x004: case 0x100: case 0x200: scaleMode = SCALE_BILINEAR_MANY; break;
            default:                            scaleMode = SCALE_BILINEAR;      break;
        }
    }

    @Override
    public final synchronized long getLength() {
        // Temporarily moves to the last frame to read its offset; restored below.
        int snapshot = reader.currentFrame;

        reader.currentFrame = reader.getFrameCount() - 1;
        // At the last frame the condition is always true, so frameDuration is added. The ×1000
        // matches getTimestamp and setTimestamp, e.g. offset 9960 plus 40 gives 10000, returned as
        // 10,000,000.
        long duration = reader.getCurrentOffset() +
            (reader.currentFrame >= reader.getFrameCount() - 1 ?
                reader.frameDuration :
                ((Long) reader.frames.keyAt(reader.currentFrame + 1)).longValue() -
                ((Long) reader.frames.keyAt(reader.currentFrame)).longValue());
        reader.currentFrame = snapshot;

        return (duration * 1000);
    }

    @Override
    public final Point getSourceSize(Point extent) {
        extent.column = reader.width;
        extent.row = reader.height;
        return extent;
    }

    @Override
    public final synchronized void setTimestamp(long timestamp) {
        ImageReader r = reader;
        // Converted back to the frame-time unit, undoing the ×1000 of getTimestamp.
        long mS = timestamp / 1000;
        int index = r.frames.indexOf(Long.valueOf(mS));

        // A negative result encodes an insertion point, decoded as -index - 1, e.g. -3 gives 2; a
        // time past the end clamps to the last frame.
        if (index < 0)
            index = (-1 + -index);
        if (index == r.getFrameCount()) r.currentFrame = r.getFrameCount() - 1;
        else                            r.currentFrame = index;
    }

    @Override
    public final long getTimestamp() { return reader.getCurrentOffset() * 1000; }
}
