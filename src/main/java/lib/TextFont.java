package lib;

/**
 * A font for drawing text: family, point size and the toolkit's font object.
 */
public abstract class TextFont
{
	/** The font family. */
	public abstract String getFamily();

	/** The point size. */
	public abstract int getSize();

	/** The toolkit font (java.awt.Font). */
	public abstract Object getHandle();
}
