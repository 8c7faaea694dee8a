package lib;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A bit grid that keeps the outline points it last collected. Changing a cell drops them.
 */
public abstract class CachedBitGrid extends BitGrid
{
	/** The points (Box) of the last collectPoints; empty until then. */
	public Sequence points = new ListSequence();

	/** Drops the collected points. */
	public final void clearCache()
	{
		// A new sequence rather than a cleared one, so callers holding the previous points keep
		// them.
		this.points = new ListSequence();
	}

	/** Writes the collected points: their count, then x and y of each. */
	public final void writeTo(DataEncoder encoder)
	{
		encoder.writeInt(this.points.size());
		for (Object point : this.points.iterate())
			encoder.writeInt(((Box) point).x).writeInt(((Box) point).y);
	}

	/** Reads the points writeTo wrote. */
	public final void readFrom(ObjectDecoder decoder)
	{
		ListSequence read = new ListSequence();
		// The count comes first; a count of zero or less reads no points.
		for (int n = decoder.readInt(); --n >= 0;)
			read.add(new Box(decoder.readInt(), decoder.readInt()));
		this.points = read;
	}

	/**
	 * Collects the outline cells as points, keeps them in points and returns them. A dense grid
	 * scans its columns with the first three flags (check right, check down, keep lone cells); a
	 * sparse grid scans its rows with the last four (skip row interiors, drop cells between
	 * vertical, diagonal and anti-diagonal neighbours).
	 */
	public Sequence collectPoints(boolean checkRight, boolean checkDown, boolean includeAll, boolean skipInterior, boolean straight, boolean diagonal, boolean antiDiagonal)
	{
		Table target = new ObjectArrayMap();
		// The + 1 makes column getMaxX part of the scan.
		TaskUtil.runParallel(this.getAnchorX(), this.getMaxX() + 1, this.getPool(), new EdgeVisitor(this, checkRight, checkDown, includeAll, target, 8));
		return this.points = toPoints(target);
	}

	/** Turns a table of rows (y to a table of x) into points ordered by y, then x. */
	static Sequence toPoints(Table rows)
	{
		ListSequence list = new ListSequence();
		for (Object y : rows.iterate())
			for (Object x : ((Table) rows.get(y)).iterate())
				list.add(new Box((Integer) x, (Integer) y));
		// The table's iteration order is not relied on: sorting gives row-major order, e.g. (5,1)
		// before (0,2).
		Collections.sort((List<Box>) list.v, new Comparator<Box>()
		{
			@Override
			public int compare(Box a, Box b)
			{
				// Integer.compare avoids the overflow a subtraction could hit at extreme
				// coordinates.
				return a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.x, b.x);
			}
		});
		return list;
	}
}
