package lib;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Clears every target pixel of a row that matches its source pixel within the
 * per-channel tolerances. With mode 1 the cleared pixels are counted, with
 * mode 0 the kept ones.
 */
final class ColorKeyRowWorker implements SpanVisitor
{
	/**
	 * Rows are indexed by rowOffset times stride in the target but by sourceStride alone in the
	 * source, so rowOffset shifts rows and xOffset shifts columns of the target only.
	 */
	ColorKeyRowWorker(int rowOffset, int stride, int sourceStride, int width, int xOffset, boolean skipTransparent, int[] source, int[] target, int toleranceR, int toleranceG, int toleranceB, byte mode, AtomicInteger count) {
		this.rowOffset = rowOffset;
		this.stride = stride;
		this.sourceStride = sourceStride;
		this.width = width;
		this.xOffset = xOffset;
		this.skipTransparent = skipTransparent;
		this.source = source;
		this.target = target;
		this.toleranceR = toleranceR;
		this.toleranceG = toleranceG;
		this.toleranceB = toleranceB;
		this.mode = mode;
		this.count = count;
	}

	private final int rowOffset;
	private final int stride;
	private final int sourceStride;
	private final int width;
	private final int xOffset;
	private final boolean skipTransparent;
	private final int[] source;
	private final int[] target;
	private final int toleranceR;
	private final int toleranceG;
	private final int toleranceB;
	private final byte mode;
	private final AtomicInteger count;

	@Override
	public final void accept(int row, Object source, Object target)
	{
		int i = (row + rowOffset) * stride;
		int i0 = row * sourceStride;
		int x = width;
		while (--x >= 0) {
			int i1 = i + x + xOffset;
			int i2 = i0 + x;
			// A source pixel counted as RGB-only is cleared regardless of tolerance when
			// skipTransparent is set; otherwise all three channel differences must be within
			// tolerance, blue taken from the low byte.
			if ((skipTransparent && Pixels.isRgbOnly(this.source[i2]))
					|| ImageMath.abs(Pixels.red(this.target[i1]) - Pixels.red(this.source[i2])) <= toleranceR
					&& ImageMath.abs(Pixels.green(this.target[i1]) - Pixels.green(this.source[i2])) <= toleranceG
					&& ImageMath.abs((this.target[i1] & 0xFF) - (this.source[i2] & 0xFF)) <= toleranceB) {
				// Any mode other than 0 or 1 clears pixels without counting anything.
				this.target[i1] = 0;
				if (mode == 1)
					count.incrementAndGet();
			} else if (mode == 0)
				count.incrementAndGet();
		}
	}
}
