/*
 * Row worker for Pixels.eraseMatching when all three thresholds are 0. It zeroes each destination
 * pixel that equals the source pixel placed at the given offset, and counts either the zeroed or
 * the kept pixels in a shared AtomicInteger.
 */
package lib;

import java.util.concurrent.atomic.AtomicInteger;

final class ErasureCounter implements SpanVisitor {
    private final int rowOffset;
    private final int stride;
    private final int srcStride;
    private final int width;
    private final int xOffset;
    private final boolean invert;
    private final int[] source;
    private final int[] destination;
    private final byte mode;
    private final AtomicInteger counter;

    ErasureCounter(int rowOffset, int stride, int srcStride, int width, int xOffset, boolean invert, int[] source, int[] destination, byte mode, AtomicInteger counter) {
        this.rowOffset = rowOffset;
        this.stride = stride;
        this.srcStride = srcStride;
        this.width = width;
        this.xOffset = xOffset;
        this.invert = invert;
        this.source = source;
        this.destination = destination;
        this.mode = mode;
        this.counter = counter;
    }

    @Override
    public final void accept(int row, Object ignored1, Object ignored2) {
        // Source row r lands on destination row r + rowOffset, and column c lands on column c +
        // xOffset; for example, rowOffset 2, stride 100, xOffset 5, row 0 and col 3 give
        // destination index 208.
        int dstBase = (row + rowOffset) * stride;
        int srcBase = row * srcStride;

        int col = width;
        while (--col >= 0) {
            int dstIndex = dstBase + col + xOffset;
            int srcIndex = srcBase + col;

            // With invert set, a source pixel that Pixels.isRgbOnly accepts erases the destination
            // pixel whatever its value. Mode 1 counts erasures, mode 0 counts survivors, and any
            // other mode counts nothing.
            if ((invert && Pixels.isRgbOnly(source[srcIndex])) ||
                    destination[dstIndex] == source[srcIndex]) {
                destination[dstIndex] = 0;
                if (mode == 1) {
                    counter.incrementAndGet();
                }
            } else if (mode == 0) {
                counter.incrementAndGet();
            }
        }
    }
}
