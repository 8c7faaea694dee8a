package lib;

public final class PatternFinder implements SpanVisitor {
    private final int height;
    private final Rect pattern;
    private final Bounds target;
    private final int[] image;
    private final int imageStride;
    private final int[] mask;
    private final int maskStride;
    private final int stepX;
    private final int stepY;
    private final int patternDx;
    private final int patternDy;
    private final int patternStrideX;
    private final int patternStrideY;
    private final int maxMisses;

    public PatternFinder(int height, Rect pattern, Bounds target, int[] image, int imageStride, int[] mask, int maskStride, int stepX, int stepY, int patternDx, int patternDy, int patternStrideX, int patternStrideY, int maxMisses) {
        this.height = height;
        this.pattern = pattern;
        this.target = target;
        this.image = image;
        this.imageStride = imageStride;
        this.mask = mask;
        this.maskStride = maskStride;
        this.stepX = stepX;
        this.stepY = stepY;
        this.patternDx = patternDx;
        this.patternDy = patternDy;
        this.patternStrideX = patternStrideX;
        this.patternStrideY = patternStrideY;
        this.maxMisses = maxMisses;
    }

    @Override
    public final void accept(int y, Object first, Object second) {
        // The column limit is built from height, not a width, minus the pattern width plus one.
        int limit = 0 + this.height - this.pattern.width + 1;
        for (int x = 0; x < limit; ++x) {
            // Once any row has set a position on the shared target, the remaining columns and rows
            // stop scanning.
            if (this.target.getAnchorX() >= 0) {
                return;
            }

            int patternX = this.pattern.x;
            int patternY = this.pattern.y;
            int patternWidth = this.pattern.width;
            int patternHeight = this.pattern.height;
            // mismatches still tolerated at this position
            int misses = this.stepX;
            boolean matched = true;

            rows:
            for (int row = 0; row < patternHeight; ++row) {
                int imageIndex = (y + row) * this.imageStride + x;
                int maskIndex = (patternY + row) * this.maskStride + patternX;

                for (int col = 0; col < patternWidth; ++col) {
                    // Only pixels the mask marks take part; the decrement runs only when a masked
                    // pixel fails the colour test.
                    if (Pixels.hasAlpha(this.mask[maskIndex + col])
                            && !Pixels.inRgbBox(this.image[imageIndex + col], this.stepY, this.patternDx, this.patternDy, this.patternStrideX, this.patternStrideY, this.maxMisses)
                            && --misses <= 0) {
                        matched = false;
                        break rows;
                    }
                }
            }

            if (matched) {
                // The target gets the pattern origin rather than the anchor, so it points at the
                // image spot where the pattern's own x and y land.
                this.target.setPosition(x - this.pattern.x, y - this.pattern.y);
                return;
            }
        }

    }
}
