/*
 * Fills one mask row per call: each of the first width entries becomes true when any of the
 * pixel's red, green or blue channel lies in low to high inclusive.
 */
package lib;

public final class AnyChannelInRangeRow implements SpanVisitor
{
	private final int stride;
	private final int width;
	private final int[] pixels;
	private final boolean[][] mask;
	private final int low;
	private final int high;

	public AnyChannelInRangeRow(int stride, int width, int[] pixels, boolean[][] mask, int low, int high)
	{
		this.stride = stride;
		this.width = width;
		this.pixels = pixels;
		this.mask = mask;
		this.low = low;
		this.high = high;
	}

	@Override
	public final void accept(int row, Object source, Object target)
	{
		int i = row * stride;
		int i0 = width;
		int i1 = 0;
		int red, green, blue;
		int intPixel;
		for (; i1 < i0; ++i, ++i1) {
			intPixel = pixels[i];
			green = ColorHsv.green(intPixel);
			// Blue is the low byte, so pixel 0x000000C8 with range 200 to 255 marks true whatever
			// red and green hold.
			blue = intPixel & 0xFF;
			red = ColorHsv.red(intPixel);
			mask[row][i1] = red >= low && red <= high || green >= low && green <= high || blue >= low && blue <= high;
		}
	}
}
