/*
 * Splits a BitGrid into connected regions by flood fill and keeps each region, as a SparseBitGrid,
 * in a queue that the queue and iteration methods expose. Size and anchor queries pass straight
 * through to the grid. Blocking tests, merging and copies work over the stored regions, and a new
 * instance holds no regions until expand runs.
 */
package lib;

import java.util.Iterator;

public final class Region extends BitmapMatcher implements BlockChecker, SizedGrid, Streamable, Sequential, SizedQueueView {
	public final BitGrid grid;
	public final Sink regions;

	public Region(BitGrid grid) {
		super();
		regions = new BlockingDequeQueue();
		this.grid = grid;
	}
	/**
	 * Each set pixel found by the column-major scan starts a fill with the given extra reach. The
	 * filled table, with empty entries removed, becomes one region.
	 */
	public final Region expand(boolean allDirs, int north, int south, int west, int east) {
		int w = grid.width();
		for (int x = 0; x < w; ++x) {
			int h = grid.height();
			for (int y = 0; y < h; ++y) {
				if (grid.getPixel(x, y))
					regions.add(SparseBitGrid.create(grid.getPool(), FloodFill.fill(allDirs, north, south, west, east, new IntKeyMultiMap(2), grid, x, y, FloodFill.marker)).removeEmptyEntries());
			}
		}
		return this;
	}
	public final Region expandAll(boolean allDirs) {
		return expand(allDirs, 0, 0, 0, 0);
	}

	@Override
	public final boolean isBlocked(int x, int y) {
		// Tests each region in queue order, so the cost grows with the number of regions.
		for (Object region : regions.iterate())
			if (((SparseBitGrid)region).getPixel(x, y))
				return true;
		return false;
	}
	public final SparseBitGrid getFirst() {
		return (SparseBitGrid)regions.peek();
	}
	public final SparseBitGrid takeFirst() {
		// This removes and returns the head of the queue, as poll does.
		return (SparseBitGrid)regions.poll();
	}
	@Override
	public final boolean isEmpty() {
		return regions.isEmpty();
	}
	@Override
	public final int size() {
		return regions.size();
	}
	public final Region duplicate() {
		final Region nw = new Region(grid);
		// The copy shares the same grid object, and its regions are added through addAll rather
		// than duplicated one by one.
		nw.regions.addAll(regions);
		return nw;
	}
	@Override
	public final int getAnchorX() {
		return grid.getAnchorX();
	}
	@Override
	public final int getAnchorY() {
		return grid.getAnchorY();
	}
	@Override
	public final int width() {
		return grid.width();
	}
	@Override
	public final int height() {
		return grid.height();
	}

	@Override
	public final Bounds applyTo(Bounds b) {
		return grid.applyTo(b);
	}
	// 0 merges into the first region itself, 1 into a copy of it, 2 merges copies of all regions
	public final SparseBitGrid combine(int op) {
		if (isEmpty())
			return null;
		Iterator<SparseBitGrid> iter = regions.iterate().iterator();
		// Op 0 changes the first stored region in place. Any op other than 0 and 2 behaves like 1,
		// merging the original later regions into a copy of the first.
		SparseBitGrid grid = op == 0 ? iter.next() : iter.next().duplicate();
		if (op == 2)
			while (iter.hasNext())
				grid.unionWith(iter.next().duplicate());
		else
			while (iter.hasNext())
				grid.unionWith(iter.next());
		return grid.removeEmptyEntries();
	}

	@Override
	public final Iterable iterate() {
		return regions.iterate();
	}
	public final SparseBitGrid[] toArray(SparseBitGrid[] A) {
		return (SparseBitGrid[])regions.toArray(A);
	}
	@Override
	public final boolean equals(Object obj) {
		// The grid is compared by identity, not by contents.
		return obj instanceof Region ? grid == ((Region)obj).grid && regions.equals(((Region)obj).regions) : false;
	}
	@Override
	public final Object poll() {
		return takeFirst();
	}
	@Override
	public final Object last() {
		return regions.last();
	}
	@Override
	public final Object peek() {
		return getFirst();
	}
	@Override
	public final Object first() {
		return regions.first();
	}
	@Override
	public final Region copy() {
		return duplicate();
	}
	@Override
	public final SizedGrid copySized() {
		return duplicate();
	}
}
