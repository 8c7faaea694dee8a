/*
 * Searches one buffer row for the leftmost column where the mask region matches. The first hit is
 * stored in a Bounds shared by all rows, where a negative anchor X means no hit yet.
 */
package lib;

public final class MatchVisitor implements SpanVisitor {
	private final int xMax;
	private final Rect bounds;
	private final Bounds match;
	private final int[] buff;
	private final int pitch;
	private final int[] mask;
	private final int stride;
	private final int maxColor;

	public MatchVisitor(int xMax, Rect bounds, Bounds match, int[] buff, int pitch, int[] mask, int stride, int maxColor) {
		this.xMax = xMax;
		this.bounds = bounds;
		this.match = match;
		this.buff = buff;
		this.pitch = pitch;
		this.mask = mask;
		this.stride = stride;
		this.maxColor = maxColor;
	}

	@Override
	public final void accept(int y, Object s, Object e) {
		// Columns run from 0 to xMax minus the region width, so the region never reaches past
		// xMax.
		for (int x = 0, x2 = xMax - bounds.width + 1; x < x2; ++x) {
			// another row already found a match
			if (match.getAnchorX() >= 0)
				return;
			if (PatternMatcher.regionMatches(buff, pitch, x, y, mask, stride, bounds.x, bounds.y, bounds.width, bounds.height, maxColor)) {
				// The position is shifted by the region offset so it gives where the mask's own
				// origin would lie.
				match.setPosition(x - bounds.x, y - bounds.y);
				return;
			}
		}
	}
}
