/*
 * Picks a cell or a region from a list of anchored cells by a numbered criterion, and builds
 * image, codec and font objects for the image API. query dispatches on the operation code. Direct
 * picks go through selectCell, while isolation, central-point and grouping picks use helper scans.
 * searchNearest hands the per-cell distance sums to parallel NearestCallback tasks that share
 * one-element holder arrays. Every pick ends by writing a position or bounds into the caller's
 * output object, which query returns.
 */
package lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class ImageFactory implements ImageProvider {

	/**
	 * Codes: 0 takes the queue head and 1 the first element. 5 and 6 take the cell nearest to and
	 * farthest from the image center by Manhattan distance. 7 to 10 take the smallest Y, largest
	 * Y, smallest X and largest X anchor. 11 and 12 take the cell with the largest and the
	 * smallest width plus height. Any other code throws.
	 */
	public static Anchored selectCell(final Streamable iterable,
			final int width, final int height, final int criteria) {
		switch (criteria) {
		case 0:
			return (Anchored) ((SizedQueueView) iterable).peek();
		case 1:
			return (Anchored) ((Sequential) iterable).first();
		case 5: {
			final int centerX = width / 2;
			final int centerY = height / 2;
			// Strict comparison keeps the earliest of tied cells, and an empty iterable gives
			// null; e.g. a 100 by 80 image has center (50,40), and a cell at (60,30) scores 10 +
			// 10 = 20.
			int calcDistance, closestDistance = Integer.MAX_VALUE;
			Anchored closestCell = null;
			for (final Anchored cell : (Iterable<Anchored>) iterable.iterate()) {
				calcDistance = ImageMath.abs(centerX - cell.getAnchorX())
						+ ImageMath.abs(centerY - cell.getAnchorY());
				if (calcDistance < closestDistance) {
					closestDistance = calcDistance;
					closestCell = cell;
				}
			}
			return closestCell;
		}
		case 6: {
			final int centerX = width / 2;
			final int centerY = height / 2;
			int calcDistance, farthestDistance = Integer.MIN_VALUE;
			Anchored farthestCell = null;
			for (final Anchored cell : (Iterable<Anchored>) iterable.iterate()) {
				calcDistance = ImageMath.abs(centerX - cell.getAnchorX())
						+ ImageMath.abs(centerY - cell.getAnchorY());
				if (calcDistance > farthestDistance) {
					farthestDistance = calcDistance;
					farthestCell = cell;
				}
			}
			return farthestCell;
		}
		case 7: {
			// Starts from the queue head and switches only to a strictly smaller Y, so the
			// earliest of tied cells wins.
			Anchored topCell = (Anchored) ((SizedQueueView) iterable).peek();
			for (final Anchored cell : (Iterable<Anchored>) iterable.iterate()) {
				if (cell.getAnchorY() < topCell.getAnchorY()) {
					topCell = cell;
				}
			}
			return topCell;
		}
		case 8: {
			Anchored topCell = (Anchored) ((SizedQueueView) iterable).peek();
			for (final Anchored cell : (Iterable<Anchored>) iterable.iterate()) {
				if (cell.getAnchorY() > topCell.getAnchorY()) {
					topCell = cell;
				}
			}
			return topCell;
		}
		case 9: {
			Anchored topCell = (Anchored) ((SizedQueueView) iterable).peek();
			for (final Anchored cell : (Iterable<Anchored>) iterable.iterate()) {
				if (cell.getAnchorX() < topCell.getAnchorX()) {
					topCell = cell;
				}
			}
			return topCell;
		}
		case 10: {
			Anchored topCell = (Anchored) ((SizedQueueView) iterable).peek();
			for (final Anchored cell : (Iterable<Anchored>) iterable.iterate()) {
				if (cell.getAnchorX() > topCell.getAnchorX()) {
					topCell = cell;
				}
			}
			return topCell;
		}
		case 11: {
			Anchored bestCell = (Anchored) ((SizedQueueView) iterable).peek();
			SizedGrid bestBounds = (SizedGrid) ((SizedQueueView) iterable)
					.peek();
			for (final Anchored cell : (Iterable<Anchored>) iterable.iterate()) {
				final SizedGrid grid = (SizedGrid) cell;
				// A negative difference means this cell's width plus height exceeds the best so
				// far; e.g. best 10 by 10 against a 12 by 9 cell gives -2 + 1 = -1, so the 12 by 9
				// cell takes over.
				final int difference = bestBounds.width() - grid.width()
						+ (bestBounds.height() - grid.height());
				if (difference < 0) {
					bestBounds = grid;
					bestCell = cell;
				}
			}
			return bestCell;
		}

		case 12: {
			Anchored bestCell = (Anchored) ((SizedQueueView) iterable).peek();
			SizedGrid bestBounds = (SizedGrid) ((SizedQueueView) iterable)
					.peek();
			for (final Anchored cell : (Iterable<Anchored>) iterable.iterate()) {
				final SizedGrid grid = (SizedGrid) cell;
				final int difference = bestBounds.width() - grid.width()
						+ (bestBounds.height() - grid.height());
				// Here a positive difference means a smaller width plus height.
				if (difference > 0) {
					bestBounds = grid;
					bestCell = cell;
				}
			}
			return bestCell;
		}
		}

		throw new IllegalArgumentException(String.valueOf(criteria));
	}

	private static Anchored searchNearest(final Sequence list,
			final double[] output) {
		/** Find the point with the smallest total distance to all others */
		final Anchored[] nearestCell = new Anchored[] { (Anchored) list.peek() };
		// One-element arrays are mutable holders that the parallel callback updates under a lock
		// on nearestDistance; output receives the winner's X and Y distance sums.
		final double[] nearestDistance = new double[] { Double.MAX_VALUE };

		// Each index from 0 up to size is scored by a NearestCallback; the cell with the smallest
		// summed distance to all cells remains.
		TaskUtil.runParallelDefault(0, list.size(), new NearestCallback(list,
				nearestDistance, nearestCell, output));

		return nearestCell[0];
	}

	private static Anchored findMostIsolated(final Sequence list) {
		/** Search all points for the one farthest from its nearest neighbour */
		Anchored farthestCell = (Anchored) list.peek();

		double aToBDistance;
		// Double.MIN_VALUE is the smallest positive double, so a cell whose nearest neighbour is
		// at distance 0 never wins; if every cell shares one point, the head stays chosen.
		double farthestDistance = Double.MIN_VALUE;
		for (final Anchored aCell : (Iterable<Anchored>) list.iterate()) {
			// With a single cell the inner loop skips it and leaves MAX_VALUE, so that cell is
			// returned.
			double nearestDistance = Double.MAX_VALUE;

			for (final Anchored bCell : (Iterable<Anchored>) list.iterate()) {
				if (bCell == aCell) {
					continue;
				}

				aToBDistance = (double) ImageMath.abs(aCell.getAnchorX()
						- bCell.getAnchorX())
						+ ImageMath.abs(aCell.getAnchorY()
								- bCell.getAnchorY());

				nearestDistance = nearestDistance > aToBDistance ? aToBDistance
						: nearestDistance;
			}

			if (nearestDistance > farthestDistance) {
				farthestCell = aCell;
				farthestDistance = nearestDistance;
			}
		}

		return farthestCell;
	}

	private static void collectNearby(final int width, final int height,
			final Sequence list, final Bounds area) {
		/** Get the bounds of the points close to the most central point */
		final double[] offset = new double[2];
		final Anchored nearest = searchNearest(list, offset);
		final int centerX = nearest.getAnchorX();
		final int centerY = nearest.getAnchorY();
		// Integer division happens before widening, so a width of 102 gives 25.0; a cell is kept
		// only when it lies strictly inside both ranges.
		final double maxDistanceX = width / 4;
		final double maxDistanceY = height / 4;
		final Sequence newList = new ListSequence();
		for (final Anchored bCell : (Iterable<Anchored>) list.iterate()) {
			if (ImageMath.abs(centerX - bCell.getAnchorX()) < maxDistanceX
					&& ImageMath.abs(centerY - bCell.getAnchorY()) < maxDistanceY) {
				newList.add(bCell);
			}
		}

		// Bounds over the nearby cells are used only when more than one is kept; otherwise the
		// central cell alone sets the area.
		if (newList.size() > 1) {
			ImageMath.allMatch(newList.iterate(), area);
		} else {
			/** Select a zone around the nearest cell */
			nearest.applyTo(area);
		}
	}

	public static Bounds query(final int operation, final int width,
			final int height, final Sequence list, final Bounds output) {
		if (list.isEmpty()) {
			return null;
		}

		switch (operation) {
		/** Center of cell */
		case 0:
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12: {
			/** Select the cell */
			final Anchored cell = selectCell(list, width, height, operation);

			/** Center on cell */
			cell.applyTo(output);

			return output;
		}
			/** Point that is most isolated from other points */
		case 2: {
			/** Get most isolated */
			final Anchored isolatedCell = findMostIsolated(list);

			/** Center on cell */
			isolatedCell.applyTo(output);

			return output;
		}
			/** Midpoint of the outermost points */
		case 3: {
			// Each sub-query overwrites output, so its anchor is read at once, before the next
			// call; setPosition below then replaces the last of them.
			final int top = query(7, width, height, list, output)
					.getAnchorY();
			final int bottom = query(8, width, height, list, output)
					.getAnchorY();
			final int left = query(9, width, height, list, output)
					.getAnchorX();
			final int right = query(10, width, height, list, output)
					.getAnchorX();

			// + binds tighter than >>, so this halves the sum: left 10 and right 31 give 41 >> 1 =
			// 20.
			final int centerX = left + right >> 1;
			final int centerY = top + bottom >> 1;

			/** Center on point */
			output.setPosition(centerX, centerY);

			return output;
		}
			/** Group closest points */
		case 4: {
			collectNearby(width, height, list, output);

			return output;
		}
			/** Center on the point with the smallest total distance to the others */
		case 13: {
			final Anchored cell = searchNearest(list, new double[2]);
			cell.applyTo(output);
			return output;
		}
			/** Cover all points */
		case 14: {
			ImageMath.allMatch(list.iterate(), output);
			return output;
		}
		}

		throw new IllegalArgumentException(String.valueOf(operation));
	}

	@Override
	public final boolean equals(final Object o) {
		// The factory has no fields, so any two instances of exactly this class are equal.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}

		return true;
	}

	/** True when the AWT image classes can be loaded */
	@Override
	public final boolean isAvailable() {
		try {
			// A null loader asks the bootstrap loader and false skips static initialization, so
			// only the class's presence is checked; any Throwable counts as unavailable.
			Class.forName("java.awt.image.BufferedImage", false, null);
		} catch (final Throwable e) {
			return false;
		}

		return true;
	}

	@Override
	public final Bitmap wrap(final Object image) {
		/**
		 * Create image by that type, otherwise wrap
		 */
		if (ImageBuffer.isBufferedImage(image)) {
			return new ImageBuffer(image);
		}

		return new ImageWrapper(image);
	}

	@Override
	public final ImageCodec openWithSize(final int width, final int height,
			final int type) {
		return new ImageBuffer(width, height, type);
	}

	@Override
	public final ImageCodec openFile(File file) throws IOException {
		return new ImageBuffer(file);
	}

	@Override
	public final ImageCodec openStreamSource(InputStream stream) {
		return new ImageBuffer(stream);
	}

	@Override
	public final TextFont createFont(String name, String fallbackName,
			int style, int size) {
		return new FontHandle(name, fallbackName, style, size);
	}
}
