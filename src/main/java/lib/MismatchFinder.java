/*
 * Row worker that stops at the first column findMismatchRow accepts. It stores that point, minus
 * the pattern's x and y, in a shared Bounds.
 */
package lib;

public final class MismatchFinder implements SpanVisitor {
    private final int width;
    private final Rect pattern;
    private final Bounds target;
    private final int[] image;
    private final int imageStride;
    private final int[] mask;
    private final int maskStride;
    private final int threshold;

    public MismatchFinder(int width, Rect pattern, Bounds target, int[] image, int imageStride, int[] mask, int maskStride, int threshold) {
        this.width = width;
        this.pattern = pattern;
        this.target = target;
        this.image = image;
        this.imageStride = imageStride;
        this.mask = mask;
        this.maskStride = maskStride;
        this.threshold = threshold;
    }

    @Override
    public final void accept(int y, Object first, Object second) {
        int limit = this.width - this.pattern.width + 1;
        for (int x = 0; x < limit; ++x) {
            // Scanning continues only while the target's anchor X is negative, and this is checked
            // before every column, so a target that already holds a non-negative X searches
            // nothing.
            if (this.target.getAnchorX() >= 0) {
                return;
            }

            // A negative result from findMismatchRow counts as a hit here.
            if (PatternMatcher.findMismatchRow(image, imageStride, x, y, mask, maskStride, pattern.x, pattern.y, pattern.width, pattern.height, threshold) < 0) {
                this.target.setPosition(x - this.pattern.x, y - this.pattern.y);
                return;
            }
        }

    }
}
