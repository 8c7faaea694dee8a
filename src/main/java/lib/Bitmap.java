package lib;

/**
 * An image of some toolkit: its native handle and its size.
 */
public interface Bitmap
{
	/**
	 * The toolkit's own image object, typed Object so that any toolkit fits.
	 */
	Object getHandle();

	int getWidth();

	int getHeight();

	void close();
}
