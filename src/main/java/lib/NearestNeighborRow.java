/*
 * Copies one target row per call by nearest-neighbour sampling: column x takes the source pixel
 * floor(x times scaleX) across and floor(row times scaleY) down, offset by srcOffset.
 */
package lib;

public final class NearestNeighborRow implements RowVisitor
{
	private final int originX;
	private final int stride;
	private final int width;
	private final double scaleX;
	private final double scaleY;
	private final int[] dest;
	private final int[] src;
	private final int srcOffset;
	private final int srcStride;

	public NearestNeighborRow(int originX, int stride, int width, double scaleX, double scaleY, int[] dest, int[] src, int srcOffset, int srcStride)
	{
		this.originX = originX;
		this.stride = stride;
		this.width = width;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.dest = dest;
		this.src = src;
		this.srcOffset = srcOffset;
		this.srcStride = srcStride;
	}

	@Override
	public final void accept(int row, Object filter, Object source)
	{
		int i = originX + row * stride;
		for (int x = 0; x < width; x++)
		{
			double sx = Math.floor(x * scaleX);
			double sy = Math.floor(row * scaleY);
			// With scaleX 0.5 and scaleY 2, column 5 of row 3 reads source column 2 of row 6.
			dest[i + x] = src[srcOffset + (int)(sy * srcStride + sx)];
		}
	}
}
