package lib;

/**
 * An anchored shape whose place can be set: a point (Box) or a rectangle (Rect).
 */
public interface Bounds extends Anchored
{
	/** Moves the anchor to x,y. */
	Bounds setPosition(int x, int y);

	/** Moves the anchor by dx,dy. */
	Bounds translate(int dx, int dy);

	/** Takes the place of the grid: its anchor, and for a rectangle also its size. */
	Bounds include(SizedGrid grid);
}
