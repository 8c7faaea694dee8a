/*
 * Column worker that treats the index passed as y as a column. It finds the bottommost nonzero
 * pixel in that column and paints it and up to runLength-1 pixels above it with fillColor.
 */
package lib;

public final class UpFill implements RowVisitor {
    private final int height;
    private final int stride;
    private final int[] pixels;
    private final int fillColor;
    private final int runLength;

    public UpFill(int height, int stride, int[] pixels, int fillColor, int runLength) {
        this.height = height;
        this.stride = stride;
        this.pixels = pixels;
        this.fillColor = fillColor;
        this.runLength = runLength;
    }

    @Override
    public final void accept(int y, Object first, Object second) {
        int limit = this.height;

        while (--limit >= 0) {
            int idx = limit * this.stride + y;
            int current = this.pixels[idx];
            if (0 != current) {
                this.pixels[idx] = this.fillColor;
                int backwardLimit = this.runLength;
                for (int k = 1; k < backwardLimit; ++k) {
                    // Painting stops at row 0, so a hit on row 1 with runLength 5 paints only rows
                    // 1 and 0.
                    if (limit - k < 0) {
                        return;
                    }
                    this.pixels[idx - k * this.stride] = this.fillColor;
                }
                return;
            }
        }

    }
}
