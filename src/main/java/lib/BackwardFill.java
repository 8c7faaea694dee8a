/*
 * Row worker that, in row y of a flat pixel array, finds the rightmost nonzero pixel and paints it
 * and up to runLength-1 pixels to its left with fillColor.
 */
package lib;

public final class BackwardFill implements RowVisitor {
    private final int stride;
    private final int width;
    private final int[] pixels;
    private final int fillColor;
    private final int runLength;

    public BackwardFill(int stride, int width, int[] pixels, int fillColor, int runLength) {
        this.stride = stride;
        this.width = width;
        this.pixels = pixels;
        this.fillColor = fillColor;
        this.runLength = runLength;
    }

    @Override
    public final void accept(int y, Object first, Object second) {
        int offsetBase = y * this.stride;
        int x = this.width;

        // Only the first nonzero pixel from the right is used, and an all-zero row is left
        // unchanged; with runLength 3, a hit at x=7 paints 7, 6 and 5, while a hit at x=1 paints
        // only 1 and 0.
        while (--x >= 0) {
            int idx = offsetBase + x;
            int current = this.pixels[idx];
            if (0 != current) {
                this.pixels[idx] = this.fillColor;
                int backwardLimit = this.runLength;
                for (int k = 1; k < backwardLimit; ++k) {
                    if (x - k < 0) {
                        return;
                    }
                    this.pixels[idx - k] = this.fillColor;
                }
                return;
            }
        }

    }
}
