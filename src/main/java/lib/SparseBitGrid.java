package lib;

/**
 * A bit grid that stores only its set cells: a table of rows, y to a table whose keys are the set
 * x of that row. Its anchor, width and height are those of the set cells' bounding box.
 */
public final class SparseBitGrid extends CachedBitGrid
{
	private final WorkerPool pool;
	/**
	 * y to a table keyed by x; only the presence of a key counts, and its value is the marker.
	 */
	private final ObjectArrayMap rows;

	private SparseBitGrid(WorkerPool pool, ObjectArrayMap rows)
	{
		this.pool = pool;
		this.rows = rows;
	}

	/** A grid of the cells in rows (y to a table keyed by x); the tables are copied. */
	public static SparseBitGrid create(WorkerPool pool, Table rows)
	{
		ObjectArrayMap copy = new ObjectArrayMap();
		// Copied, so later changes to the caller's tables do not reach the grid.
		for (Object y : rows.iterate())
		{
			ObjectArrayMap row = new ObjectArrayMap();
			for (Object x : ((Table) rows.get(y)).iterate())
				row.set(x, FloodFill.marker);
			copy.set(y, row);
		}
		return new SparseBitGrid(pool, copy);
	}

	@Override
	public final WorkerPool getPool()
	{
		return this.pool;
	}

	@Override
	public final boolean getPixel(int x, int y)
	{
		Table row = (Table) this.rows.get(y);
		return row != null && row.containsKey(x);
	}

	@Override
	public final void setPixel(int x, int y)
	{
		Table row = (Table) this.rows.get(y);
		// Removes the cell at x, y; the cache is cleared only when a cell was actually removed.
		if (row != null && row.remove(x) != null) this.clearCache();
	}

	/** Drops rows that have no cell left; returns this grid. */
	public final SparseBitGrid removeEmptyEntries()
	{
		// Walks backward so removeAt does not shift indexes still to visit. The set cells are
		// unchanged, so the cache stays.
		for (int i = this.rows.size(); --i >= 0;)
			if (((Table) this.rows.valueAt(i)).isEmpty()) this.rows.removeAt(i);
		return this;
	}

	/** Adds the cells of other to this grid; returns this grid. */
	public final SparseBitGrid unionWith(SparseBitGrid other)
	{
		for (int i = other.rows.size(); --i >= 0;)
		{
			Object y = other.rows.keyAt(i);
			Table row = (Table) this.rows.get(y);
			// This grid gets its own row table, never the one from other.
			if (row == null) this.rows.set(y, row = new ObjectArrayMap());
			for (Object x : ((Table) other.rows.valueAt(i)).iterate())
				row.set(x, FloodFill.marker);
		}
		this.clearCache();
		return this;
	}

	/** True when every cell of other is set in this grid. */
	public final boolean contains(SparseBitGrid other)
	{
		for (int i = other.rows.size(); --i >= 0;)
		{
			Table row = (Table) this.rows.get(other.rows.keyAt(i));
			for (Object x : ((Table) other.rows.valueAt(i)).iterate())
				if (row == null || !row.containsKey(x)) return false;
		}
		return true;
	}

	/** { left, top, right, bottom } of the set cells, edges inclusive; all 0 when none is set. */
	public final int[] getBounds()
	{
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = this.rows.size(); --i >= 0;)
		{
			Table row = (Table) this.rows.valueAt(i);
			// Empty rows are skipped so they do not stretch the bounds. Keys must be Integer.
			if (row.isEmpty()) continue;
			int y = (Integer) this.rows.keyAt(i);
			top = Math.min(top, y);
			bottom = Math.max(bottom, y);
			for (Object x : row.iterate())
			{
				left = Math.min(left, (Integer) x);
				right = Math.max(right, (Integer) x);
			}
		}
		// With no cells, top stays MAX_VALUE above bottom. Cells (2,5) and (4,7) give {2,5,4,7}.
		return top > bottom ? new int[4] : new int[] { left, top, right, bottom };
	}

	/** The bounding box of the set cells. */
	public final Rect getRect()
	{
		int[] b = this.getBounds();
		return new Rect(b[0], b[1], this.width(), this.height());
	}

	@Override
	public final int getAnchorX()
	{
		return this.getBounds()[0];
	}

	@Override
	public final int getAnchorY()
	{
		return this.getBounds()[1];
	}

	@Override
	public final int width()
	{
		int[] b = this.getBounds();
		// Edges are inclusive: left 2 and right 4 give width 3. An empty grid gives 0 rather than
		// 1 from the zero bounds.
		return this.getArea() == 0 ? 0 : b[2] - b[0] + 1;
	}

	@Override
	public final int height()
	{
		int[] b = this.getBounds();
		return this.getArea() == 0 ? 0 : b[3] - b[1] + 1;
	}

	@Override
	public final int getArea()
	{
		int area = 0;
		for (int i = this.rows.size(); --i >= 0;)
			area += ((Table) this.rows.valueAt(i)).size();
		return area;
	}

	/** Collects the outline with the last four flags; see CachedBitGrid. */
	@Override
	public final Sequence collectPoints(boolean checkRight, boolean checkDown, boolean includeAll, boolean skipInterior, boolean straight, boolean diagonal, boolean antiDiagonal)
	{
		Table target = new ObjectArrayMap();
		// Rows are scanned in parallel by index. The result replaces points.
		TaskUtil.runParallel(0, this.rows.size(), this.pool, new BorderVisitor(this.rows, skipInterior, straight, diagonal, antiDiagonal, target, 8));
		return this.points = toPoints(target);
	}

	/** A copy with its own row tables and its own list of the collected points. */
	public final SparseBitGrid duplicate()
	{
		SparseBitGrid copy = create(this.pool, this.rows);
		// The copy's own list, so changes to one grid's points do not reach the other.
		copy.points = new ListSequence().concat(this.points);
		return copy;
	}

	@Override
	public final SparseBitGrid copy()
	{
		return this.duplicate();
	}

	@Override
	public final SparseBitGrid copySized()
	{
		return this.duplicate();
	}
}
