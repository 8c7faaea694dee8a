/*
 * Collects the edge pixels of one grid column. Each set pixel from the anchor row to the last row
 * is tested against its neighbours, and each edge pixel is stored in the shared target table under
 * a lock on that table.
 */
package lib;

final class EdgeVisitor implements SpanVisitor {
	private CachedBitGrid source;
	private final boolean checkRight, checkDown, includeAll;
	private final Table target;
	private final int label;
	EdgeVisitor(CachedBitGrid source, boolean checkRight, boolean checkDown, boolean includeAll, Table target, int label) {
		super();
		this.source = source;
		this.checkRight = checkRight;
		this.checkDown = checkDown;
		this.includeAll = includeAll;
		this.target = target;
		this.label = label;
	}

	@Override
	public final void accept(int x, Object prev, Object next) {
		final int start = source.getAnchorY(), end = source.getMaxY();
		for (int y = start; y <= end; ++y)
			if (source.getPixel(x, y)) {
				boolean hasW = source.getPixel(x - 1, y);
				boolean hasE = true, hasN = source.getPixel(x, y - 1), hasS = true;
				// unchecked sides count as set for the edge test but not as neighbours
				boolean seenE = false, seenS = false;
				if (checkRight)
					seenE = hasE = source.getPixel(x + 1, y);
				if (checkDown)
					seenS = hasS = source.getPixel(x, y + 1);
				// A pixel qualifies when some tested side is unset and, unless includeAll is set,
				// at least one real neighbour exists. For example, with checkRight off, a pixel
				// whose only set neighbour is on the west passes both tests, while an isolated
				// pixel is dropped.
				if ((!hasW || !hasE || !hasN || !hasS) && (includeAll || hasW || seenE || hasN || seenS))
					synchronized (target) {
						CollectionUtil.putIntoMap(target, y, label, x, FloodFill.marker);
					}
			}
	}
}
