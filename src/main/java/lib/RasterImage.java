package lib;

/**
 * A bitmap whose pixels can be read as packed ARGB ints.
 */
public interface RasterImage extends Bitmap
{
	/** 0 opaque, 1 bit-mask alpha, 256 full alpha. */
	int getBitDepth();

	/**
	 * Pixels are packed ARGB, one int each: opaque red is 0xFFFF0000.
	 */
	int[] toPixels(int[] pixels, boolean grayscale);
}
