package lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An image whose pixels can be read and written as packed ARGB ints, drawn on and saved. The
 * static part makes images through the registered image providers (ByteSource.installDefaults
 * registers the AWT one).
 */
public abstract class ImageCodec implements RasterImage
{
	/**
	 * Guarded by its own lock; registration order decides which available provider wins.
	 */
	private static final List<ImageProvider> providers = new ArrayList<ImageProvider>();

	/** Adds a provider; the first one that can work here is used. */
	public static void register(ImageProvider provider)
	{
		synchronized (providers)
		{
			// A provider registered twice keeps its first place.
			if (!providers.contains(provider)) providers.add(provider);
		}
	}

	private static ImageProvider provider()
	{
		synchronized (providers)
		{
			// Defaults are installed on first use only when none is registered, under the lock so
			// it happens once.
			if (providers.isEmpty()) ByteSource.installDefaults();

			for (ImageProvider provider : providers)
			{
				if (provider.isAvailable()) return provider;
			}
		}

		throw new IllegalStateException("no image provider");
	}

	/** A blank image; bitDepth 0 makes it opaque, any other value gives it alpha. */
	public static ImageCodec createEmpty(int width, int height, int bitDepth)
	{
		return provider().openWithSize(width, height, bitDepth);
	}

	/** Reads a PNG, JPEG, GIF or BMP image from the stream. */
	public static ImageCodec readStream(InputStream stream)
	{
		return provider().openStreamSource(stream);
	}

	/** Wraps a toolkit image (a BufferedImage gives an ImageCodec). */
	public static Bitmap decode(Object image)
	{
		return provider().wrap(image);
	}

	public abstract Canvas getCanvas();

	/** The colour at x,y as ARGB. */
	public abstract int getPixel(int x, int y);

	/** True when toPixels(null, ...) hands out the image's own array, so writes to it show. */
	public abstract boolean sharesPixels();

	/** Copies the pixels into pixels (stride wide, height rows), allocating it when null. */
	public abstract int[] convert(int[] pixels, int stride, int width, int height);

	/** Writes the image as mediaType ("png", "jpg", ...); quality 0..100 for lossy types. */
	public abstract void write(OutputStream output, boolean close, String mediaType, int quality) throws IOException;

	/** Sets the pixels from colors, stride wide; returns this image. */
	public abstract ImageCodec setPixels(int[] colors, int stride, int width, int height);

	/** The pixels as ARGB, one row after another; into pixels when it is given. */
	@Override
	public int[] toPixels(int[] pixels, boolean grayscale)
	{
		int width = this.getWidth();
		int height = this.getHeight();

		// A given array must hold at least width * height ints; a new one is sized exactly.
		if (pixels == null) pixels = new int[width * height];

		return this.convert(pixels, width, width, height);
	}

	/** Sets all pixels from a width * height array. */
	public ImageCodec withPixels(int[] pixels)
	{
		// The array must hold width * height ints, rows packed with no padding.
		return this.setPixels(pixels, this.getWidth(), this.getWidth(), this.getHeight());
	}

	/** Saves to a file whose extension names the type; write errors are rethrown unchecked. */
	public void save(String path)
	{
		int dot = path.lastIndexOf('.');
		// No dot means PNG; "photo.JPG" saves as jpg.
		String type = dot < 0 ? "png" : path.substring(dot + 1).toLowerCase();

		try
		{
			// Quality 90 applies to lossy types; close is true, so write is asked to close the
			// file stream.
			this.write(new FileOutputStream(path), true, type, 90);
		}
		catch (IOException e)
		{
			// Unchecked so save can be called without a throws clause.
			throw new UncheckedIOException(e);
		}
	}
}
