/*
 * Row worker that searches for the first placement of a masked pattern whose covered image pixels
 * fall inside an RGB box, and stores it in a shared Bounds. For row y it tries each column in
 * turn, compares only mask pixels that Pixels.hasAlpha accepts, and drops a column once its
 * tolerance is used up. A row stops early once the target's anchor X is non-negative.
 */
package lib;

public final class PatternFinder implements SpanVisitor {
    private final int width;
    private final Rect pattern;
    private final Bounds target;
    private final int[] image;
    private final int imageStride;
    private final int[] mask;
    private final int maskStride;
    private final int tolerance;
    private final int minRed;
    private final int minGreen;
    private final int minBlue;
    private final int maxRed;
    private final int maxGreen;
    private final int maxBlue;

    public PatternFinder(int width, Rect pattern, Bounds target, int[] image, int imageStride, int[] mask, int maskStride, int tolerance, int minRed, int minGreen, int minBlue, int maxRed, int maxGreen, int maxBlue) {
        this.width = width;
        this.pattern = pattern;
        this.target = target;
        this.image = image;
        this.imageStride = imageStride;
        this.mask = mask;
        this.maskStride = maskStride;
        this.tolerance = tolerance;
        this.minRed = minRed;
        this.minGreen = minGreen;
        this.minBlue = minBlue;
        this.maxRed = maxRed;
        this.maxGreen = maxGreen;
        this.maxBlue = maxBlue;
    }

    @Override
    public final void accept(int y, Object first, Object second) {
        // The column limit is the width minus the pattern width plus one.
        int limit = this.width - this.pattern.width + 1;
        for (int x = 0; x < limit; ++x) {
            if (this.target.getAnchorX() >= 0) {
                return;
            }

            int patternX = this.pattern.x;
            int patternY = this.pattern.y;
            int patternWidth = this.pattern.width;
            int patternHeight = this.pattern.height;
            // mismatches still tolerated at this position
            int misses = this.tolerance;
            boolean matched = true;

            rows:
            for (int row = 0; row < patternHeight; ++row) {
                int imageIndex = (y + row) * this.imageStride + x;
                int maskIndex = (patternY + row) * this.maskStride + patternX;

                for (int col = 0; col < patternWidth; ++col) {
                    // Mask pixels that fail hasAlpha are skipped. misses drops by one per image
                    // pixel outside the box, and the column fails when misses reaches 0, so
                    // tolerance 3 rejects on the third miss and tolerance 0 or 1 rejects on the
                    // first.
                    if (Pixels.hasAlpha(this.mask[maskIndex + col])
                            && !Pixels.inRgbBox(this.image[imageIndex + col], this.minRed, this.minGreen, this.minBlue, this.maxRed, this.maxGreen, this.maxBlue)
                            && --misses <= 0) {
                        matched = false;
                        break rows;
                    }
                }
            }

            if (matched) {
                // The stored position subtracts pattern.x and pattern.y, the pattern's offset
                // inside the mask.
                this.target.setPosition(x - this.pattern.x, y - this.pattern.y);
                return;
            }
        }

    }
}
