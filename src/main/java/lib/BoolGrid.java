/*
 * Holds a binary mask as cells[row][column] and moves it between packed ARGB pixels and a compact
 * stream. The factory methods fill the cells by handing a row worker to TaskUtil.runParallel with
 * the stored WorkerPool, and toPacked and invert reuse that pool. write and read serialize one bit
 * per cell, followed by the inherited CachedBitGrid state. setPixel and invert call clearCache
 * after changing cells, so the inherited cache does not keep stale results.
 */
package lib;

import java.io.IOException;

public class BoolGrid extends CachedBitGrid {
    public final boolean[][] cells;
    private final WorkerPool executor;

    /**
     * Allocates height rows of width cells and passes the row range 0 to height, the pixels, the
     * stride and the per-channel bounds to one of two row workers.
     */
    public static BoolGrid fromPixels(int[] pixels, int stride, int width, int height, int minRed, int minGreen, int minBlue, int maxRed, int maxGreen, int maxBlue, int minDelta, int maxDelta, WorkerPool executor) {
        boolean[][] cells = new boolean[height][width];

        // When the spread range is full, 0 to 255, the row worker that ignores the spread is used.
        if (minDelta == 0 && maxDelta == 255) {
            TaskUtil.runParallel(0, height, executor, new ColorRangeMaskRow(width, stride, cells, pixels, minRed, minGreen, minBlue, maxRed, maxGreen, maxBlue));
        } else {
            TaskUtil.runParallel(0, height, executor, new ColorRangeFilterRow(width, stride, cells, pixels, minRed, minGreen, minBlue, maxRed, maxGreen, maxBlue, minDelta, maxDelta));
        }

        return new BoolGrid(cells, executor);
    }

    public static BoolGrid fromColors(RasterImage image, int minColor, int maxColor, WorkerPool executor) {
        // Splits each bound color into channels: red and green come from Pixels, and blue is the
        // low 8 bits. It passes the full 0..255 spread, so the mask worker is chosen, and the
        // image width serves as both stride and width.
        return fromPixels(image.toPixels(null, true), image.getWidth(), image.getWidth(), image.getHeight(), Pixels.red(minColor), Pixels.green(minColor), minColor & 255, Pixels.red(maxColor), Pixels.green(maxColor), maxColor & 255, 0, 255, executor);
    }

    public static BoolGrid fromGray(RasterImage image, WorkerPool executor) {
        return fromPixels(image.toPixels(null, true), image.getWidth(), image.getWidth(), image.getHeight(), 100, 100, 100, 255, 255, 255, 0, 255, executor);
    }

    public static BoolGrid combine(RasterImage image, ImageCodec mask) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.toPixels(null, true);
        int[] maskPixels = mask.toPixels(null, true);
        int imageWidth = image.getWidth();
        int maskWidth = mask.getWidth();
        boolean[][] cells = new boolean[height][width];

        // The image and mask widths go in as separate strides. The grid takes the image's size and
        // stores no WorkerPool, so its later toPacked and invert calls also pass null to
        // runParallel.
        TaskUtil.runParallel(0, height, null, new PixelDifferenceRow(imageWidth, maskWidth, width, cells, pixels, maskPixels));
        return new BoolGrid(cells, null);
    }

    public static void write(BoolGrid grid, DataEncoder encoder) throws IOException {
        // The stream holds width, then height, then one bit per cell, then the state from writeTo,
        // and read expects exactly this order; a 3-by-2 grid writes 6 bits.
        encoder.writeInt(grid.cells[0].length).writeInt(grid.cells.length);
        BitOutputStream sink = new BitOutputStream(encoder);

        // Walks rows bottom to top and columns right to left; read fills cells in the same order,
        // so changing either loop on one side alone scrambles the grid.
        for(int y = grid.cells.length - 1; y >= 0; --y) {
            for(int x = grid.cells[0].length - 1; x >= 0; --x) {
                sink.writeBit(grid.getPixel(x, y));
            }
        }

        sink.finish();
        grid.writeTo(encoder);
        encoder.sink.flush();
    }

    public static BoolGrid read(ObjectDecoder decoder, WorkerPool executor) {
        int width = decoder.readInt();
        int height = decoder.readInt();
        BitInputStream stream = new BitInputStream(decoder);
        boolean[][] cells = new boolean[height][width];

        while(--height >= 0) {
            int x = width;

            while(--x >= 0) {
                cells[height][x] = stream.readBoolean();
            }
        }

        BoolGrid grid = new BoolGrid(cells, executor);
        grid.readFrom(decoder);
        return grid;
    }

    public BoolGrid(boolean[][] cells, WorkerPool executor) {
        this.cells = cells;
        this.executor = executor;
    }

    /**
     * With sharedState true, both grids alias the same row arrays and see each other's changes;
     * with false, each row is deep-copied. Row lengths are taken from row 0, so a grid with no
     * rows fails at cells[0].
     */
    public BoolGrid(BoolGrid grid, boolean sharedState) {
        this.executor = grid.executor;
        boolean[][] usable = null;
        if (sharedState) {
            usable = grid.cells;
        } else {
            usable = new boolean[grid.cells.length][grid.cells[0].length];

            for(int y = usable.length - 1; y >= 0; --y) {
                System.arraycopy(grid.cells[y], 0, usable[y], 0, usable[y].length);
            }
        }

        this.cells = usable;
    }

    @Override
    public final WorkerPool getPool() {
        return this.executor;
    }

    private BoolGrid duplicate() {
        return new BoolGrid(this, false);
    }

    @Override
    public final Bounds applyTo(Bounds bounds) {
        // A GridBuilder target first gets union with this grid, and include then runs for every
        // target.
        if (bounds instanceof GridBuilder) {
            GridBuilder builder = (GridBuilder) bounds;
            builder.union(this);
        }

        return bounds.include(this);
    }

    @Override
    public final int width() {
        return this.cells[0].length;
    }

    @Override
    public final int height() {
        return this.cells.length;
    }

    @Override
    public final boolean getPixel(int x, int y) {
        return y >= 0 && x >= 0 && y < this.cells.length && x < this.cells[0].length ? this.cells[y][x] : false;
    }

    @Override
    public final void setPixel(int x, int y) {
        // Stores false at (x, y) without a bounds check, then clears the cache.
        this.cells[y][x] = false;
        this.clearCache();
    }

    public final ImageCodec toPacked() {
        int width = this.cells[0].length;
        int height = this.cells.length;
        ImageCodec codec = ImageCodec.createEmpty(width, height, 0);
        int[] pixels = codec.toPixels(null, false);
        TaskUtil.runParallel(0, height, this.executor, new MaskRowRenderer(this, width, pixels));
        // When the codec handed out a separate array, the rendered pixels have to be written back
        // with withPixels; when it shares its buffer, the rows are already in place.
        if (!codec.sharesPixels()) {
            codec.withPixels(pixels);
        }

        return codec;
    }

    public final BoolGrid invert() {
        TaskUtil.runParallel(0, this.cells.length, this.executor, new RowInverter(this));
        // Clears the cache after runParallel returns; invert changes this grid in place and
        // returns it, not a copy.
        this.clearCache();
        return this;
    }

    @Override
    public final Anchored copy() {
        return this.duplicate();
    }

    @Override
    public final SizedGrid copySized() {
        return this.duplicate();
    }
}
