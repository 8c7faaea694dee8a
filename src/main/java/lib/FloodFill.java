/*
 * Grows a connected region breadth-first from a start cell of a BitGrid and records each reached
 * cell into a row-keyed table. Each cell is passed to setPixel as it is queued.
 */
package lib;

public final class FloodFill {
	public static final Object marker = Boolean.TRUE;

	/**
	 * Synchronized on the class, so fills running in parallel into shared tables take turns
	 * writing. A row map is created for the first cell recorded in each row.
	 */
	private static synchronized void record(Table map, int x, int y, Object val) {
		Integer y2 = y;
		Integer x2 = x;
		IntKeyMultiMap row;
		if ((row = (IntKeyMultiMap)map.get(y2)) == null)
			map.set(y2, row = new IntKeyMultiMap(3));
		row.setValue(x2, val);
	}
	// breadth-first fill from (x, y); every reached cell is recorded in target, row by row
	static Table fill(boolean withDiagonals, int north, int south, int west, int east, Table target, BitGrid grid, int x, int y, Object val) {
		final ElementQueue queue = new QueueBuffer();
		// If the start cell is not set, target is returned unchanged.
		if (grid.getPixel(x, y)) {
			queue.add(new Box(x, y));
			grid.setPixel(x, y);
			int w = grid.width(), h = grid.height();
			while (true) {
				Anchored node = (Anchored)queue.poll();
				if (node == null)
					break;
				x = node.getAnchorX();
				y = node.getAnchorY();
				record(target, x, y, val);
				// The search window reaches one cell past the extra reach on each side and is
				// clamped to the grid. For example, at (5, 5) with zero reach on a grid 6 wide
				// with enough rows, columns run from 4 to 5 and rows from 4 to 6.
				final int xStart = x - west - 1, xEnd = x + east + 1, yStart = y - north - 1, yEnd = y + south + 1;
				final int sy = yStart < 0 ? 0 : yStart, ey = yEnd >= h ? h - 1 : yEnd, sx = xStart < 0 ? 0 : xStart, ex = xEnd >= w ? w - 1 : xEnd;
				if (withDiagonals) {
					for (int yi = sy; yi <= ey; ++yi)
						for (int xi = sx; xi <= ex; ++xi)
							if (grid.getPixel(xi, yi)) {
								grid.setPixel(xi, yi);
								queue.add(new Box(xi, yi));
							}
				} else {
					for (int yi = sy; yi <= ey; ++yi)
						if (grid.getPixel(x, yi)) {
							grid.setPixel(x, yi);
							queue.add(new Box(x, yi));
						}
					for (int xi = sx; xi <= ex; ++xi)
						if (grid.getPixel(xi, y)) {
							grid.setPixel(xi, y);
							queue.add(new Box(xi, y));
						}
				}
			}
		}
		return target;
	}

}
