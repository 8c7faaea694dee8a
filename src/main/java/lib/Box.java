package lib;

/**
 * A point.
 */
public final class Box implements Bounds
{
	public int x;
	public int y;

	public Box()
	{
	}

	public Box(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public final int getAnchorX()
	{
		return this.x;
	}

	@Override
	public final int getAnchorY()
	{
		return this.y;
	}

	@Override
	public final Box setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		return this;
	}

	@Override
	public final Box translate(int dx, int dy)
	{
		this.x += dx;
		this.y += dy;
		return this;
	}

	@Override
	public final Box include(SizedGrid grid)
	{
		// Only the anchor is taken; the grid's size is ignored.
		return this.setPosition(grid.getAnchorX(), grid.getAnchorY());
	}

	@Override
	public final Anchored copy()
	{
		// A new Box, so moving the copy leaves this one unchanged.
		return new Box(this.x, this.y);
	}

	@Override
	public final Bounds applyTo(Bounds bounds)
	{
		// Moves the target to this point and does not change its size.
		return bounds.setPosition(this.x, this.y);
	}
}
