/*
 * Same scan as MatchCollector, but a column counts as a hit when PatternMatcher.findMismatchRow
 * returns a negative value. Each hit adds a Box, offset by the pattern's anchor, to the shared
 * Sequence under its lock.
 */
package lib;

final class MismatchCollector implements SpanVisitor {
    private final int width;
    private final Rect pattern;
    private final int[] image;
    private final int imageStride;
    private final int[] mask;
    private final int maskStride;
    private final int threshold;
    private final Sequence consumer;
    private final int skip;

    MismatchCollector(int width, Rect pattern, int[] image, int imageStride, int[] mask, int maskStride, int threshold, Sequence consumer, int skip) {
        this.width = width;
        this.pattern = pattern;
        this.image = image;
        this.imageStride = imageStride;
        this.mask = mask;
        this.maskStride = maskStride;
        this.threshold = threshold;
        this.consumer = consumer;
        this.skip = skip;
    }

    @Override
    public final void accept(int y, Object first, Object second) {
        int limit = this.width - this.pattern.width + 1;
        for (int x = 0; x < limit; ++x) {
            if (PatternMatcher.findMismatchRow(image, imageStride, x, y, mask, maskStride, pattern.x, pattern.y, pattern.width, pattern.height, threshold) < 0) {
                synchronized (this.consumer) {
                    this.consumer.add(new Box(x - this.pattern.getAnchorX(), y - this.pattern.getAnchorY()));
                }
                // Jumps skip extra columns after a hit: with skip 0, every column is still tried,
                // and with skip 2, a hit at x=5 resumes at 8.
                x += this.skip;
            }
        }

    }
}
