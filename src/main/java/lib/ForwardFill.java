/*
 * Mirror of BackwardFill: in row y it finds the leftmost nonzero pixel and paints it and up to
 * runLength-1 pixels to its right with fillColor, never past column width-1.
 */
package lib;

public final class ForwardFill implements RowVisitor {
    private final int stride;
    private final int width;
    private final int[] pixels;
    private final int fillColor;
    private final int runLength;

    public ForwardFill(int stride, int width, int[] pixels, int fillColor, int runLength) {
        this.stride = stride;
        this.width = width;
        this.pixels = pixels;
        this.fillColor = fillColor;
        this.runLength = runLength;
    }

    @Override
    public final void accept(int y, Object first, Object second) {
        int offsetBase = y * this.stride;
        int limit = this.width;

        for (int x = 0; x < limit; ++x) {
            int idx = offsetBase + x;
            int current = this.pixels[idx];
            if (0 != current) {
                this.pixels[idx] = this.fillColor;
                int backwardLimit = this.runLength;
                for (int k = 1; k < backwardLimit; ++k) {
                    // With width 10, runLength 4 and a hit at x=8, pixels 8 and 9 are painted, and
                    // the method returns at the row end.
                    if (x + k >= limit) {
                        return;
                    }
                    this.pixels[idx + k] = this.fillColor;
                }
                return;
            }
        }

    }
}
