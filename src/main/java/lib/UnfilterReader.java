/*
 * Decodes image rows that each start with a filter code naming how the row's bytes become pixels.
 * The forms are raw, deltas against the left or upper neighbour with or without an alpha plane,
 * packed colour, and grey. unfilterRow decodes one row into a shared pixel array and is also used
 * by ImageReader. readRow here reads a whole frame of expectedHeight rows straight from the byte
 * source, bypassing the bit reader.
 */
package lib;

import java.io.File;
import java.io.IOException;

public final class UnfilterReader extends AnimationReader {

	public UnfilterReader(final File file) throws IOException {
		super(file);
	}

	// Filter codes: 0 raw RGB, 1 horizontal delta, 2 vertical delta, 26/42 with alpha, 32 RGB332, 33 RGB565, 48/49 grey
	public static void unfilterRow(final int filter, final byte[] kernel, final int row, final ByteSource in, final int[] output, final int width) {

		switch (filter) {
			case 32:
				// One byte per pixel holds 3 bits of red, 3 of green and 2 of blue, each scaled to
				// 0..255. For example, byte 0xE3 gives red 7 → 255, green 0 → 0 and blue 3 → 255.
				for (int v = row * width, end = v + width; v < end; v++) {

					final int rgb332 = in.read(), r = (int)(255.0 * (((rgb332 >> 5) & 7) / 7.0)), g = (int)(255.0 * (((rgb332 >> 2) & 7) / 7.0)), b = (int)(255.0 * ((rgb332 & 3) / 3.0));
					output[v] = ImageMath.packRgb(r, g, b);
				}

				break;
			case 33:
				for (int v = row * width, end = v + width; v < end; v++) {

					// Two bytes per pixel are read into kernel, which must hold at least 2 bytes;
					// 0xF800 gives red 31 → 255 with green and blue 0.
					in.readFully(kernel, 0, 2);
					final int rgb565 = DataUtils.readIntAt(kernel, 0, 2);

					final int r = (int)(255.0 * (((rgb565 >> 11) & 31) / 31.0)), g = (int)(255.0 * (((rgb565 >> 5) & 63) / 63.0)), b = (int)(255.0 * ((rgb565 & 31) / 31.0));

					output[v] = ImageMath.packRgb(r, g, b);
				}

				break;
			case 42: {
				// The alpha plane comes first: each value is the upper pixel's alpha plus a byte,
				// and the sum is cut to 8 bits when packed below, so 250 + 10 gives 4. Both passes
				// read the row above, so row must be at least 1.
				int pixel, remote, x, end, y = row * width;
				for (x = y - width, pixel = y, end = pixel + width; pixel < end; pixel++, x++) output[pixel] = ((output[x] & ~0xffffff) >>> 24) + in.read();

				for (pixel = y, x = y - width, end = pixel + width; pixel < end; pixel++, x++) {

					final byte red = (byte) ImageMath.red(remote = output[x]), green = (byte) ImageMath.green(remote);
					// Red, green and blue each add a byte to the upper pixel's channel, wrapping
					// mod 256, and are packed with the alpha from the first pass.
					output[pixel] = ImageMath.packArgbBytes((byte) output[pixel], (byte) ((byte) in.read() + red), (byte) ((byte) in.read() + green), (byte) ((byte) in.read() + (byte) remote));
				}

				break;
			}
			case 0: {
				for (int pixel = row * width, end = pixel + width; pixel < end; pixel++) {
					// Three raw bytes per pixel, so kernel must hold at least 3.
					in.readFully(kernel, 0, 3);
					output[pixel] = DataUtils.readIntAt(kernel, 0, 3);
				}
				break;
			}
			case 1: {
				int pixel = row * width;

				// The first pixel is raw. Each later channel adds a byte to the same channel of
				// the pixel to its left, wrapping mod 256: left red 250 plus byte 10 gives 4.
				byte red = (byte) in.read(), green = (byte) in.read(), blue = (byte) in.read();
				output[pixel] = ImageMath.packArgbBytes((byte) 0, red, green, blue);
				pixel++;
				byte tmp;
				for (int end = pixel + width - 1; pixel < end; pixel++) {
					tmp = (byte) in.read();

					final byte r = (byte) (tmp + red);
					red = r;
					tmp = (byte) in.read();

					final byte g = (byte) (tmp + green);
					green = g;
					tmp = (byte) in.read();

					final byte b = (byte) (tmp + blue);
					blue = b;

					output[pixel] = ImageMath.packArgbBytes((byte) 0, r, g, b);
				}

				break;
			}
			case 2: {
				for (int pixel = row * width, end = pixel + width, above = pixel - width; pixel < end; pixel++, above++) {
					final int prev;
					// Each channel adds a byte to the same channel of the pixel above, so row must
					// be at least 1.
					final byte red = (byte) ImageMath.red(prev = output[above]), green = (byte) ImageMath.green(prev);

					output[pixel] = ImageMath.packArgbBytes((byte) 0, (byte) ((byte) in.read() + red), (byte) ((byte) in.read() + green), (byte) ((byte) in.read() + (byte) prev));
				}

				break;
			}
			case 26: {
				final int end, pixel = row * width;
				byte alpha = 0;
				// Alpha is a running byte sum across the row, stored in output first and picked up
				// as the low byte when RGB is packed. RGB then follows the same left-delta rule as
				// filter 1.
				for (int v = pixel, e = (end = (pixel + width)); v < e; v++) {
					alpha += (byte) in.read();
					output[v] = alpha;
				}

				byte r = (byte) in.read(), g = (byte) in.read(), b = (byte) in.read();
				output[pixel] = ImageMath.packArgbBytes((byte) output[pixel], r, g, b);
				for (int v2 = pixel + 1; v2 < end; v2++) {
					r = (byte) ((byte) in.read() + r);
					g = (byte) ((byte) in.read() + g);
					b = (byte) ((byte) in.read() + b);

					output[v2] = ImageMath.packArgbBytes((byte) output[v2], r, g, b);
				}

				break;
			}
			case 49: {
				int pixel = row * width;

				int red = in.read();
				output[pixel] = ImageMath.packRgb(red, red, red);
				pixel++;
				int tmp;
				for (int v, end = pixel + width - 1; pixel < end; pixel++) {
					// Grey uses a left delta masked to 0..255: previous 200 plus byte 100 gives
					// 44.
					tmp = 255 & ((byte) in.read() + (byte) red);
					v = (tmp);
					red = v;
					output[pixel] = ImageMath.packRgb(v, v, v);
				}
				break;
			}
			case 48: {
				int red;
				for (int pixel = row * width, end = pixel + width; pixel < end; pixel++) {
					red = in.read();
					output[pixel] = ImageMath.packRgb(red, red, red);
				}
				break;
			}
			default:
				// Unknown codes throw with the code in hex.
				throw new UnsupportedOperationException(Integer.toHexString(filter));
		}
	}

	/**
	 * Reads the format byte from the underlying byte source rather than through the bit reader,
	 * matching readRow, which reads bytes directly.
	 */
	@Override
	protected final void checkFormat() { if (bitStream.source.read() != 80) throw new IllegalArgumentException(); }

	@Override
	public final int[] readRow(final int[] output) {
		final ByteSource in = bitStream.source;
		StreamUtils.readBlock(in, buffer, 0, 3, true);
		lastValue = DataUtils.readIntAt(buffer, 0, 3);
		if (lastValue == 16777215) return null;

		// output must hold expectedWidth*expectedHeight pixels. buffer, the 6-byte trailer array,
		// serves as unfilterRow's kernel.
		final int width = expectedWidth, height = expectedHeight;
		int filter;

		for (int row = 0; row < height; ++row) {
			filter = in.read();

			unfilterRow(filter, buffer, row, in, output, width);
		}

		++frameCount;
		return output;
	}
}
