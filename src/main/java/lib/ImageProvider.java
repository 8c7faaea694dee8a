package lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes images for ImageCodec: blank ones, ones read from a file or stream, and wrappers of
 * toolkit images.
 */
public interface ImageProvider
{
	/** True when this provider can work here. */
	boolean isAvailable();

	/**
	 * Wraps a toolkit image as a Bitmap.
	 */
	Bitmap wrap(Object image);

	/** transparency 0 makes an opaque image, any other value one with alpha. */
	ImageCodec openWithSize(int width, int height, int transparency);

	/**
	 * Only reading a file declares an IOException.
	 */
	ImageCodec openFile(File file) throws IOException;

	ImageCodec openStreamSource(InputStream stream);

	/** Makes a font; fallbackName is used when name is null or cannot be loaded. */
	TextFont createFont(String name, String fallbackName, int style, int size);
}
