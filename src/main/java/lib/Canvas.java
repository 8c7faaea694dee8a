package lib;

/**
 * Draws onto an image. Every drawing call returns the canvas, so calls can be chained and ended
 * with flush.
 */
public abstract class Canvas
{
	/** Ends drawing and frees the canvas. */
	public abstract void flush();

	public abstract Canvas drawImage(Bitmap image);

	/** Width of the first length chars in the current font. */
	public abstract int charsWidth(char[] values, int length);

	/** Line height of the current font. */
	public abstract int getLineHeight();

	/** Draws the source rectangle sx1,sy1-sx2,sy2 scaled into dx1,dy1-dx2,dy2. */
	public abstract Canvas drawImageScaled(Bitmap image, int sx1, int sy1, int sx2, int sy2, int dx1, int dy1, int dx2, int dy2);

	/** Fills the rectangle from 0,0 to x,y with argb. */
	public abstract Canvas clear(int argb, int x, int y);

	/** Draws s with its top at y. */
	public abstract Canvas drawString(String s, int x, int y);

	/**
	 * Draws the first length chars; charsWidth measures the same span.
	 */
	public abstract Canvas drawChars(char[] chars, int length);

	/**
	 * The colour applies to later drawing and text calls until it is set again.
	 */
	public abstract Canvas setColor(int argb);

	/** 1 to 3 scaling quality, 17 to 19 text antialiasing. */
	public abstract Canvas setHint(int mode);

	/** Sets the font. */
	public abstract Canvas setFont(TextFont font);

	/** Draws the outline of a width by height rectangle at x,y. */
	public abstract Canvas drawRect(int x, int y, int width, int height);
}
