package lib;

import java.util.concurrent.atomic.AtomicInteger;

public final class Pixels extends ColorHsv {

    /**
     * 将目标像素中与源像素相同（或开启通配且源像素为通配时）的像素清零，并按模式计数。
     *
     * @param target         目标像素数组。
     * @param targetStride   目标数组的行步长。
     * @param source         源像素数组。
     * @param sourceStride   源数组的行步长。
     * @param offX           源区域在目标数组中的列偏移。
     * @param offY           源区域在目标数组中的行偏移。
     * @param width          要遍历的列数。
     * @param height         要遍历的行数。
     * @param thresholdR     红色阈值。三者都为 0 时精确匹配。
     * @param greenThresh    绿色阈值。
     * @param blueThresh     蓝色阈值。
     * @param eraseWildcards true 表示源像素为通配时也清零。
     * @param executor       并行执行器。
     * @param mode           1 = 统计被清零的像素；0 = 统计未清零的像素。
     * @return               统计结果。
     */
    public static int eraseMatching(int[] target, int targetStride, int[] source, int sourceStride, int offX, int offY, int width, int height, int thresholdR, int greenThresh, int blueThresh, boolean eraseWildcards, WorkerPool executor, byte mode) {
        AtomicInteger counter = new AtomicInteger(0);
        // With all three thresholds at 0, pixels must be exactly equal; otherwise the per-channel
        // threshold worker is used.
        if (thresholdR == 0 && greenThresh == 0 && blueThresh == 0) {
            TaskUtil.runParallel(0, height, executor, new ErasureCounter(offY, targetStride, sourceStride, width, offX, eraseWildcards, source, target, mode, counter));
        } else {
            TaskUtil.runParallel(0, height, executor, new ColorKeyRowWorker(offY, targetStride, sourceStride, width, offX, eraseWildcards, source, target, thresholdR, greenThresh, blueThresh, mode, counter));
        }
        // Rows may run in parallel, so the count is kept in an AtomicInteger.
        return counter.get();
    }

    public static int countOpaque(int[] pixels, int stride, int width, int height) {
        int count = 0;
        // When the array holds exactly width times height pixels it is scanned as one flat run,
        // ignoring stride.
        if (pixels.length == width * height) {
            for (int i = pixels.length - 1; i >= 0; --i) {
                // A pixel counts when its alpha byte, the top 8 bits, is not zero.
                if (((pixels[i] & 0xFF000000) >>> 24) > 0) ++count;
            }
            return count;
        }
        for (int i = 0; i < height; ++i) {
            int rowStart = i * stride;
            for (int j = 0; j < width; ++j) {
                if (((pixels[rowStart + j] & 0xFF000000) >>> 24) > 0) ++count;
            }
        }
        return count;
    }
}
