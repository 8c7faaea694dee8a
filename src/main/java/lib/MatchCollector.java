/*
 * Row worker that records every column of row y where PatternMatcher.regionMatches accepts the
 * pattern rectangle against the image. For each hit it adds, under the consumer's lock, a Box at
 * that point minus the pattern's anchor to a shared Sequence.
 */
package lib;

public final class MatchCollector implements SpanVisitor {
    private final int width;
    private final Rect pattern;
    private final int[] image;
    private final int imageStride;
    private final int[] patternData;
    private final int patternStride;
    private final int threshold;
    private final Sequence consumer;
    private final int skip;

    public MatchCollector(int width, Rect pattern, int[] image, int imageStride, int[] patternData, int patternStride, int threshold, Sequence consumer, int skip) {
        this.width = width;
        this.pattern = pattern;
        this.image = image;
        this.imageStride = imageStride;
        this.patternData = patternData;
        this.patternStride = patternStride;
        this.threshold = threshold;
        this.consumer = consumer;
        this.skip = skip;
    }

    @Override
    public final void accept(int y, Object first, Object second) {
        // With image width 100 and pattern width 20, x runs from 0 to 80; a pattern wider than the
        // image tries no column.
        int limit = this.width - this.pattern.width + 1;
        for (int x = 0; x < limit; ++x) {
            if (PatternMatcher.regionMatches(image, imageStride, x, y, patternData, patternStride, pattern.x, pattern.y, pattern.width, pattern.height, threshold)) {
                synchronized (consumer) {
                    consumer.add(new Box(x - pattern.getAnchorX(), y - pattern.getAnchorY()));
                }
                // skip and the loop's own increment both apply after a hit, so skip 4 after a hit
                // at x=10 resumes at 15.
                x += this.skip;
            }
        }

    }
}
