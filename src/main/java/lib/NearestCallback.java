/*
 * Each accept call scores one list index for a parallel search: the sum of Manhattan distances
 * from that cell to every cell. The lowest score and its cell are kept in holder arrays shared by
 * all calls.
 */
package lib;

final class NearestCallback implements RowVisitor {

	private final Sequence list;
	private final double[] nearestDistance;
	private final Anchored[] nearestCell;
	private final double[] output;

	NearestCallback(final Sequence list, final double[] nearestDistance,
			final Anchored[] nearestCell, final double[] output) {
		this.list = list;
		this.nearestDistance = nearestDistance;
		this.nearestCell = nearestCell;
		this.output = output;
	}

	@Override
	public final void accept(final int first, final Object second,
			final Object source) {
		Anchored bCell;
		final Anchored aCell = (Anchored) list.get(first);
		final int centerX = aCell.getAnchorX();
		final int centerY = aCell.getAnchorY();
		double averageX = 0;
		double averageY = 0;

		// The cell itself is counted at distance 0; e.g. cells at (0,0), (4,0) and (0,3) give the
		// first an X sum of 4 and a Y sum of 3, so it scores 7.
		for (int i = list.size(); --i >= 0;) {
			bCell = (Anchored) list.get(i);
			averageX += ImageMath.abs(centerX - bCell.getAnchorX());
			averageY += ImageMath.abs(centerY - bCell.getAnchorY());
		}

		final double aToBDistance = averageX + averageY;
		// Locking the shared distance array makes the compare and the three updates one step
		// across threads.
		synchronized (nearestDistance) {
			if (aToBDistance < nearestDistance[0]) {
				nearestDistance[0] = aToBDistance;
				nearestCell[0] = aCell;

				output[0] = averageX;
				output[1] = averageY;
			}
		}
	}
}
