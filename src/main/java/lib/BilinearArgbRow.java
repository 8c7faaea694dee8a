/*
 * Bilinearly resamples one target row per call, keeping alpha. Each of rowCount columns is mapped
 * back through scaleX and scaleY, the four surrounding source pixels are blended per channel, and
 * the packed result is written at row times targetStride plus targetOffset plus the column.
 */
package lib;

final class BilinearArgbRow implements RowVisitor
{
	private final int[] source;
	private final int sourceOffset;
	private final int offsetX;
	private final int[] target;
	private final int targetStride;
	private final int targetOffset;
	private final int rowCount;
	private final float scaleX;
	private final float scaleY;

	BilinearArgbRow(int[] source, int sourceOffset, int offsetX, int[] target, int targetStride, int targetOffset, int rowCount,
			float scaleX, float scaleY) {
		this.source = source;
		this.sourceOffset = sourceOffset;
		this.offsetX = offsetX;
		this.target = target;
		this.targetStride = targetStride;
		this.targetOffset = targetOffset;
		this.rowCount = rowCount;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	@Override
	public final void accept(int t, Object source_, Object target_) {
		final int[] source = this.source;
		final int sourceOffset = this.sourceOffset;
		final int offsetX = this.offsetX;
		final int[] target = this.target;
		final int targetStride = this.targetStride;
		final int targetOffset = this.targetOffset;
		final int rowCount = this.rowCount;
		final float scaleX = this.scaleX;
		final float scaleY = this.scaleY;
		final int y = t;
		int x, p, q, p00, p01, p10, p11, i, i0;
		float x_float, y_float, x_diff, y_diff, w00, w01, w10, w11,
				inv_x, inv_y, blue, green;
		i0 = (y) * targetStride;
		for (x = 0; x < rowCount; ++x) {
			x_float = x * scaleX;
			y_float = y * scaleY;
			// Truncation picks the top-left neighbour and leaves the fractions as weights: with
			// scaleX 0.5, x 3 maps to 1.5, so p is 1 and x_diff 0.5.
			p = (int)x_float;
			q = (int)y_float;
			x_diff = x_float - p;
			y_diff = y_float - q;
			// sourceOffset is the row stride of the source, offsetX its start offset
			i = (q) * sourceOffset + offsetX + p;
			p00 = source[i];
			p01 = source[++i];
			// One stride down reads the next row, so the source must hold pixels at column p+1 and
			// row q+1 for every sampled point.
			i += sourceOffset;
			p11 = source[i];
			p10 = source[--i];
			inv_x = 1 - x_diff;
			inv_y = 1 - y_diff;
			w11 = x_diff * y_diff;
			// The weights sum to (inv_x + x_diff)(inv_y + y_diff), which is 1 apart from float
			// rounding.
			w00 = inv_x * inv_y;
			w10 = inv_x * y_diff;
			w01 = x_diff * inv_y;
			blue = (p00 & 0xFF) * w00 + (p01 & 0xFF) * w01 + (p10 & 0xFF) * w10 + (p11 & 0xFF) * w11;
			green = (ImageScaler.green(p00)) * w00 + (ImageScaler.green(p01)) * w01 + (ImageScaler.green(p10)) * w10
					+ (ImageScaler.green(p11)) * w11;
			i = i0 + targetOffset + x;
			// The unsigned shift keeps alpha 0xFF as 255 rather than -1; each blended sum is
			// truncated, so 127.9 becomes 127.
			target[i] = ImageScaler.packArgb((int) (((p00 & 0xFF000000) >>> 24) * w00
							+ ((p01 & 0xFF000000) >>> 24) * w01
							+ ((p10 & 0xFF000000) >>> 24) * w10
							+ ((p11 & 0xFF000000) >>> 24) * w11),
					(int) ((ImageScaler.red(p00)) * w00 + (ImageScaler.red(p01)) * w01
							+ (ImageScaler.red(p10)) * w10 + (ImageScaler.red(p11)) * w11),
					(int) green, (int) (blue));
		}
	}
}
