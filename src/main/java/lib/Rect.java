package lib;

/**
 * A rectangle: x,y is its top-left corner (the anchor).
 */
public final class Rect implements GridBuilder
{
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect()
	{
	}

	public Rect(int x, int y, int width, int height)
	{
		this.setBounds(x, y, width, height);
	}

	/** True when the rectangles l1,t1-r1,b1 and l2,t2-r2,b2 (edges inclusive) overlap. */
	public static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2)
	{
		// Edges are inclusive, so rectangles that only share an edge (r1 == l2) count as
		// overlapping.
		return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
	}

	public final Rect setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}

	@Override
	public final int width()
	{
		return this.width;
	}

	@Override
	public final int height()
	{
		return this.height;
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
	public final Rect setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		return this;
	}

	@Override
	public final Rect translate(int dx, int dy)
	{
		this.x += dx;
		this.y += dy;
		return this;
	}

	@Override
	public final Rect include(SizedGrid grid)
	{
		// Replaces this rectangle with the grid's bounds; it does not merge them.
		return this.setBounds(grid.getAnchorX(), grid.getAnchorY(), grid.width(), grid.height());
	}

	/** Sets x. */
	@Override
	public final Rect setX(int x)
	{
		this.x = x;
		return this;
	}

	/** Sets y. */
	@Override
	public final Rect setY(int y)
	{
		this.y = y;
		return this;
	}

	/** Sets the width. */
	@Override
	public final Rect setWidth(int width)
	{
		this.width = width;
		return this;
	}

	/** Sets the height. */
	@Override
	public final Rect setHeight(int height)
	{
		this.height = height;
		return this;
	}

	/** Sets the size. */
	@Override
	public final Rect setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		return this;
	}

	/** Grows this rectangle to cover the grid's rectangle. */
	@Override
	public final Rect union(SizedGrid other)
	{
		int left = Math.min(this.x, other.getAnchorX());
		int top = Math.min(this.y, other.getAnchorY());
		// Right and bottom are exclusive here (x + width), unlike intersects: 0,0 10x10 with 5,5
		// 10x10 gives 0,0 15x15.
		int right = Math.max(this.x + this.width, other.getAnchorX() + other.width());
		int bottom = Math.max(this.y + this.height, other.getAnchorY() + other.height());
		return this.setBounds(left, top, right - left, bottom - top);
	}

	@Override
	public final Anchored copy()
	{
		// A new Rect, so changing the copy leaves this one as it is.
		return new Rect(this.x, this.y, this.width, this.height);
	}

	@Override
	public final SizedGrid copySized()
	{
		return new Rect(this.x, this.y, this.width, this.height);
	}

	/** Gives the target this rectangle's place, and its size when the target is a rectangle too. */
	@Override
	public final Bounds applyTo(Bounds bounds)
	{
		bounds.setPosition(this.x, this.y);
		// Bounds that are not a GridBuilder take only the position.
		if (bounds instanceof GridBuilder) ((GridBuilder) bounds).setSize(this.width, this.height);
		return bounds;
	}
}
