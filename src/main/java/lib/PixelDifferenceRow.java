/*
 * Sets each of the first width entries of one result row to whether the two images' packed pixels
 * differ; separate strides let the images have different row layouts.
 */
package lib;

/**
 * Marks the pixels of a row that differ between two images.
 */
public final class PixelDifferenceRow implements SpanVisitor
{
	private final int srcStride;
	private final int dstStride;
	private final int width;
	private final boolean[][] result;
	private final int[] src;
	private final int[] dst;

	public PixelDifferenceRow(int srcStride, int dstStride, int width, boolean[][] result, int[] src, int[] dst)
	{
		this.srcStride = srcStride;
		this.dstStride = dstStride;
		this.width = width;
		this.result = result;
		this.src = src;
		this.dst = dst;
	}

	@Override
	public final void accept(int row, Object source, Object target)
	{
		int i = row * srcStride;
		int i1 = row * dstStride;
		int i0 = width;
		// Whole ints are compared, so a difference in alpha alone also counts.
		for (int x = 0; x < i0; ++x)
			result[row][x] = src[i + x] != dst[i1 + x];
	}
}
