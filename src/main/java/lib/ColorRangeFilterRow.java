/*
 * Builds one row of a boolean mask per call from pixels starting at row times stride. A column
 * passes when ImageMath.inBox accepts its red, green and blue against the three ranges and, only
 * then, when its channel spread also lies within the delta limits.
 */
package lib;

/**
 * Marks the pixels of a row whose channels lie in the given ranges and whose
 * spread between the highest and lowest channel lies within
 * <code>minDelta</code> and <code>maxDelta</code>.
 */
public final class ColorRangeFilterRow implements SpanVisitor
{
	private final int width;
	private final int stride;
	private final boolean[][] mask;
	private final int[] pixels;
	private final int minA;
	private final int maxA;
	private final int minB;
	private final int maxB;
	private final int minC;
	private final int maxC;
	private final int minDelta;
	private final int maxDelta;

	public ColorRangeFilterRow(int width, int stride, boolean[][] mask, int[] pixels,
							   int minA, int maxA,
							   int minB, int maxB,
							   int minC, int maxC,
							   int minDelta, int maxDelta)
	{
		this.width = width;
		this.stride = stride;
		this.mask = mask;
		this.pixels = pixels;
		this.minA = minA;
		this.maxA = maxA;
		this.minB = minB;
		this.maxB = maxB;
		this.minC = minC;
		this.maxC = maxC;
		this.minDelta = minDelta;
		this.maxDelta = maxDelta;
	}

	@Override
	public final void accept(int row, Object source, Object target)
	{
		int x = width;
		int i0 = row * stride;
		while (--x >= 0)
		{
			boolean[] maskRow = mask[row];
			int pixel = pixels[i0 + x];
			int red = ImageMath.red(pixel);
			int green = ImageMath.green(pixel);
			int blue = pixel & 0xFF;
			boolean inside;
			if (ImageMath.inBox(red, green, blue, minA, maxA, minB, maxB, minC, maxC)) {
				// Spread is highest minus lowest channel: (200, 100, 50) gives 150, which passes
				// limits 100 to 255 but fails 0 to 100.
				int delta = ImageMath.max3(red, green, blue) - ImageMath.min3(red, green, blue);
				inside = delta >= minDelta && delta <= maxDelta;
			} else {
				// Out-of-box pixels are written false, so every entry from 0 to width - 1 is
				// overwritten.
				inside = false;
			}
			maskRow[x] = inside;
		}
	}
}
