/*
 * Marks the border cells of a row-keyed map of runs. For one row it drops each cell whose left and
 * right neighbours, or chosen vertical or diagonal neighbour pairs in the rows above and below,
 * are present. It records every other cell into the shared target table while holding a lock on
 * that table.
 */
package lib;

final class BorderVisitor implements SpanVisitor {
	private final ObjectArrayMap runs;
	private final boolean skipInterior, straight, diagonal, antiDiagonal;
	private final Table target;
	private final int label;

	BorderVisitor(ObjectArrayMap runs, boolean skipInterior, boolean straight, boolean diagonal, boolean antiDiagonal, Table target, int label) {
		super();
		this.runs = runs;
		this.skipInterior = skipInterior;
		this.straight = straight;
		this.diagonal = diagonal;
		this.antiDiagonal = antiDiagonal;
		this.target = target;
		this.label = label;
	}

	@Override
	public final void accept(int x, Object prev, Object next) {
		int sid = (Integer)runs.keyAt(x);
		ObjectArrayMap curr = (ObjectArrayMap)runs.valueAt(x);
		int idx = curr.size();
		while (--idx >= 0) {
			int ix = (Integer)curr.keyAt(idx);
			// Example with skipInterior on and columns 3, 4 and 5: column 4 is skipped, and
			// columns 3 and 5 go on to the row tests.
			if (skipInterior && curr.containsKey(ix - 1) && curr.containsKey(ix + 1))
				continue;
			Table rowNorth = (Table)runs.get(sid - 1), rowSouth = (Table)runs.get(sid + 1);
			// The vertical and diagonal tests run only when both the north row and the south row
			// exist, so a cell on a row with no row above or below is never dropped by them.
			if (rowNorth != null && rowSouth != null) {
				if (straight && rowNorth.containsKey(ix) && rowSouth.containsKey(ix))
					continue;
				if (diagonal && rowNorth.containsKey(ix - 1) && rowSouth.containsKey(ix + 1))
					continue;
				if (antiDiagonal && rowNorth.containsKey(ix + 1) && rowSouth.containsKey(ix - 1))
					continue;
			}
			synchronized (target) {
				CollectionUtil.putIntoMap(target, sid, label, ix, Boolean.TRUE);
			}
		}
	}

}
