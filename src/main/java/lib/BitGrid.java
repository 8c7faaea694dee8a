package lib;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A grid of set and clear cells. The anchor is the top-left of the part the grid covers; width
 * and height are that part's size.
 */
public abstract class BitGrid implements SizedGrid
{
	/**
	 * One counter shared by all grids, so ids are unique within the process and start at 1.
	 */
	private static final AtomicInteger ids = new AtomicInteger();

	/** Tells grids apart, e.g. as a script value. */
	public final int id = ids.incrementAndGet();

	public abstract boolean getPixel(int x, int y);

	/** Clears the cell at x,y. */
	public abstract void setPixel(int x, int y);

	/** The worker pool for this grid's parallel jobs (null for the default one). */
	public abstract WorkerPool getPool();

	/**
	 * The anchor defaults to 0,0. Grids covering an offset part override both getters.
	 */
	@Override
	public int getAnchorX()
	{
		return 0;
	}

	@Override
	public int getAnchorY()
	{
		return 0;
	}

	public final int getMaxX()
	{
		// Inclusive edge: anchor 5 with width 10 gives 14. Width 0 gives anchor − 1, so the loops
		// over the grid run zero times.
		return this.getAnchorX() + this.width() - 1;
	}

	public final int getMaxY()
	{
		return this.getAnchorY() + this.height() - 1;
	}

	@Override
	public Bounds applyTo(Bounds bounds)
	{
		return bounds.include(this);
	}

	/** True when no cell of the rectangle x,y,width,height is set. */
	public final boolean isRegionEmpty(int x, int y, int width, int height)
	{
		// Coordinates are grid coordinates. A width or height of 0 or less checks nothing and
		// returns true.
		for (int yi = y + height; --yi >= y;)
			for (int xi = x + width; --xi >= x;)
				if (this.getPixel(xi, yi)) return false;
		return true;
	}

	/** Number of set cells. */
	public int getArea()
	{
		int area = 0;
		for (int y = this.getMaxY(); y >= this.getAnchorY(); --y)
			for (int x = this.getMaxX(); x >= this.getAnchorX(); --x)
				if (this.getPixel(x, y)) ++area;
		return area;
	}

	/** Share of set cells in the covered rectangle, 0 to 1. */
	public final float getScore()
	{
		// The product is taken in long to avoid int overflow, and an empty grid scores 0 instead
		// of dividing by zero.
		long cells = (long) this.width() * this.height();
		return cells <= 0 ? 0F : this.getArea() / (float) cells;
	}

	/** Puts the mean position of the set cells into out; out is left as it is when none is set. */
	public Bounds centroid(Bounds out)
	{
		long sumX = 0, sumY = 0, count = 0;
		for (int y = this.getMaxY(); y >= this.getAnchorY(); --y)
			for (int x = this.getMaxX(); x >= this.getAnchorX(); --x)
				if (this.getPixel(x, y))
				{
					sumX += x;
					sumY += y;
					++count;
				}
		// Each coordinate is rounded to the nearest cell; the sums are kept in long so large grids
		// do not overflow.
		if (count > 0) out.setPosition((int) Math.round(sumX / (double) count), (int) Math.round(sumY / (double) count));
		return out;
	}
}
