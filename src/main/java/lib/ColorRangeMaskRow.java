/*
 * Fills one mask row per call, setting each of the first width columns to the result of
 * Pixels.inRgbBox for the pixel at row times stride plus that column.
 */
package lib;

public final class ColorRangeMaskRow implements SpanVisitor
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

	public ColorRangeMaskRow(int width, int stride, boolean[][] mask, int[] pixels,
							 int minA, int maxA,
							 int minB, int maxB,
							 int minC, int maxC)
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
	}

	@Override
	public final void accept(int row, Object source, Object target)
	{
		int x = width;
		int i0 = row * stride;
		// Every entry is overwritten, so the mask needs no clearing between calls; columns run
		// from width - 1 down to 0.
		while (--x >= 0)
			mask[row][x] = Pixels.inRgbBox(pixels[i0 + x], minA, maxA, minB, maxB, minC, maxC);
	}
}
