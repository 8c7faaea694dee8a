/*
 * Holds two separate sets of tools: mask search over int pixel buffers, and byte transforms built
 * on a repeating-key XOR. Mask search first trims the mask to the box around its pixels with
 * alpha, then tests buffer positions row by row, and matchAll spreads the rows across parallel
 * tasks. A PatternMatcher instance keeps its key position between calls, so consecutive apply
 * calls continue the same key cycle.
 */
package lib;

import java.math.BigInteger;

public final class PatternMatcher {
	private final byte[] key;
	private int counter = 0;

	public static GridBuilder findBounds(int[] mask, int maskStride, int x, int y, boolean scan, GridBuilder bounds) {
		int x2 = x - 1, y2 = y - 1;
		// Without scanning, or when the mask's first and last pixels both have alpha, the whole x
		// by y mask is used. Otherwise the first row, last row, first column and last column
		// holding an alpha pixel are found in turn. For example, alpha only at (1, 1) and (2, 1)
		// gives X 1, Y 1, width 2 and height 1.
		if (!scan || Pixels.hasAlpha(mask[0 * maskStride]) && Pixels.hasAlpha(mask[y2 * maskStride + x2]))
			bounds.translate(0, 0).setSize(x, y);
		else {
			for (int yt = 0; yt <= y2; ++yt)
				for (int xt = 0, yo = yt * maskStride; xt <= x2; ++xt)
					if (Pixels.hasAlpha(mask[yo + xt])) {
						bounds.setY(yt);
						for (int ytb = y2; ytb >= 0; --ytb)
							for (int xtb = 0, yob = ytb * maskStride; xtb <= x2; ++xtb)
								if (Pixels.hasAlpha(mask[yob + xtb])) {
									bounds.setHeight(ytb - bounds.getAnchorY() + 1);
									for (int xl = 0; xl <= x2; ++xl)
										for (int yl = 0, ol = xl; yl <= y2; ++yl, ol += maskStride)
											if (Pixels.hasAlpha(mask[ol])) {
												bounds.setX(xl);
												for (int xr = x2; xr >= 0; --xr)
													for (int yr = 0, or = xr; yr <= y2; ++yr, or += maskStride)
														if (Pixels.hasAlpha(mask[or])) {
															bounds.setWidth(xr - bounds.getAnchorX() + 1);
															return bounds;
														}
												return bounds;
											}
									return bounds;
								}
						return bounds;
					}
			// the mask has no opaque pixel
			throw new IllegalArgumentException();
		}
		return bounds;
	}
	public static void matchAll(int[] buff, int pitch, int x1, int y1, final int[] mask, boolean chop, final int stride, int x2, int y2, final int maxColor, final Sequence out) {
		final Rect bounds = (Rect)findBounds(mask, stride, x2, y2, chop, new Rect());
		// Candidate rows run from 0 to y1 minus the trimmed height.
		TaskUtil.runParallel(0, y1 - bounds.height + 1, null, new MismatchCollector(x1, bounds, buff, pitch, mask, stride, maxColor, out, x2));
	}
	// true if every non-ignored mask pixel lies within maxColor above or below the buffer pixel at (x, y)
	static boolean regionMatches(int[] buff, int pitch, int x, int y, int[] mask, int stride, int maskX, int maskY, int width, int height, int maxColor) {
		for (int yi = 0; yi < height; ++yi) {
			int off1 = (y + yi) * pitch + x;
			int off2 = (maskY + yi) * stride + maskX;
			for (int xi = 0; xi < width; ++xi) {
				int color = mask[off2 + xi];
				boolean inRange;
				// Mask pixels for which isRgbOnly holds are skipped. Other pixels allow each
				// channel within maxColor, so mask red 100 with maxColor 10 accepts red from 90 to
				// 110.
				if (Pixels.isRgbOnly(color))
					inRange = true;
				else {
					int r = Pixels.red(color), g = Pixels.green(color), b = color & 0xff;
					inRange = Pixels.inRgbBox(buff[off1 + xi], r - maxColor, g - maxColor, b - maxColor, r + maxColor, g + maxColor, b + maxColor);
				}
				if (!inRange)
					return false;
			}
		}
		return true;
	}
	// row of the mask where the allowed number of exact-color mismatches runs out, or -1
	static int findMismatchRow(int[] buff, int pitch, int x, int y, int[] mask, int stride, int maskX, int maskY, int width, int height, int allowed) {
		for (int yi = 0; yi < height; ++yi) {
			int off1 = (y + yi) * pitch + x;
			int off2 = (maskY + yi) * stride + maskX;
			for (int xi = 0; xi < width; ++xi) {
				int color = mask[off2 + xi];
				// Only the low 24 bits are compared. allowed counts down once per mismatch, so
				// with allowed 3 the row of the third mismatch is returned, and an allowed of 0 or
				// 1 stops at the first mismatch.
				if (!(Pixels.isRgbOnly(color) || (buff[off1 + xi] & 0xffffff) == (color & 0xffffff)) && --allowed <= 0)
					return yi;
			}
		}
		return -1;
	}
	public static byte[] process(byte[] buf, int bufLen, byte[] key, int keyLen) {
		return new PatternMatcher(key, keyLen).apply(buf, 0, bufLen);
	}
	public static byte[] process(byte[] buf, byte[] key) {
		return new PatternMatcher(key, key.length).apply(buf, 0, buf.length);
	}
	public static byte[] xorWithIndex(byte[] bin, int len) {
		for (int i = 0; i < len; ++i)
			bin[i] ^= i;
		return bin;
	}
	public static int swapNibbles(int x) {
		// Only the low byte is kept: 0xAB becomes 0xBA, and bits above the lowest 8 are dropped.
		return (x & 0xf) << 4 | (x & 0xf0) >>> 4;
	}
	private static byte[] powerBytes(byte[] bytes, int exp) {
		return new BigInteger(bytes).pow(exp).toByteArray();
	}
	// Mixes the bytes with their mirrored copy through small powers and a repeating XOR
	public static byte[] scramble(byte[] bytes, int len) {
		if (len != bytes.length)
			System.arraycopy(bytes, 0, bytes = new byte[len], 0, len);
		int l = bytes.length, i = l >>> 1, j = l - i;
		final byte[] rev = new byte[bytes.length];
		// Each byte i of the first half trades places with its mirror at l - 1 - i in rev.
		while (--i >= 0) {
			byte v = bytes[i];
			rev[i] = bytes[j];
			rev[j] = v;
			++j;
		}
		// Each exponent is a low nibble capped at 2, so it is 0, 1 or 2, and the powered mirror
		// then serves as the XOR key over the powered bytes.
		return process(powerBytes(bytes, Math.min(rev[0] & 0xf, 2)), powerBytes(rev, Math.min(bytes[0] & 0xf, 2)));
	}

	public PatternMatcher(byte[] key, int keyLen) {
		super();
		this.key = new byte[keyLen];
		// Only the first keyLen bytes of key are copied.
		System.arraycopy(key, 0, this.key, 0, keyLen);
	}

	public final byte next(byte b) {
		byte out = (byte)(b ^ this.key[this.counter]);
		if (++this.counter >= this.key.length)
			this.counter = 0;
		return out;
	}
	public final byte[] apply(byte[] buf, int pos, int len) {
		for (int i = pos, t = pos + len; i < t; ++i)
			buf[i] = this.next(buf[i]);
		return buf;
	}
}
