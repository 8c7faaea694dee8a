package lib;

/**
 * A font for drawing text: family, point size and the toolkit's font object.
 */
public abstract class ImageHandle
{
	/** The font family. */
	public abstract String getMimeType();

	/** The point size. */
	public abstract int getFrameCount();

	/** The toolkit font (java.awt.Font). */
	public abstract Object getDecoded();
}
