package lib;

public class ColorHsv extends ImageScaler
{
	/**
	 * Converts RGB components to hue (in degrees), saturation and value.
	 * @param r The red component of a color.
	 * @param g The green component of a color.
	 * @param b The blue component of a color.
	 * @param hsv An array to populate with hue, saturation, and value
	 *            components, or null to allocate a new one.
	 * @return An array populated with hue, saturation, and value components.
	 */
	private static float[] rgbToHsv(int r, int g, int b, float[] hsv)
	{
		float hue, saturation, value;
		if (hsv == null)
			hsv = new float[3];
		final int cmax = ImageMath.max3(r, g, b);
		final int cmin = ImageMath.min3(r, g, b);
		value = (float)cmax / 255f;
		// Black has cmax 0, so saturation is set to 0 rather than dividing by zero.
		saturation = cmax != 0 ? (float)(cmax - cmin) / cmax : 0;
		if (saturation == 0)
			hue = 0;
		else
		{
			// Each circle value is a channel's distance from the maximum relative to the range,
			// between 0 and 1.
			float redCircle = (float)(cmax - r) / (cmax - cmin);
			float greenCircle = (float)(cmax - g) / (cmax - cmin);
			float blueCircle = (float)(cmax - b) / (cmax - cmin);
			if (r == cmax)
				hue = blueCircle - greenCircle;
			else if (g == cmax)
				hue = 2f + redCircle - blueCircle;
			else
				hue = 4f + greenCircle - redCircle;
			// Hue is first in sixths of the circle; a negative result wraps, so red 255, green 0,
			// blue 51 gives -0.2/6 + 1, about 348 degrees.
			hue = hue / 6f;
			if (hue < 0.0f)
				hue = hue + 1f;
		}
		// Hue is in degrees from 0 up to but below 360, saturation and value between 0 and 1.
		hsv[0] = hue * 360f;
		hsv[1] = saturation;
		hsv[2] = value;
		return hsv;
	}

	/**
	 * Converts a packed RGB color to hue (in degrees), saturation and value.
	 * @param rgb A color.
	 * @param hsv An array to populate with hue, saturation, and value
	 *            components, or null to allocate a new one.
	 * @return An array of hue, saturation and value components.
	 */
	public static float[] toHsv(final int rgb, float[] hsv) {
		return rgbToHsv(red(rgb), green(rgb), rgb & 0xFF, hsv);
	}
}
