package lib;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;

public class ImageMath {

	public static ByteSource openVerified(ByteSource input, long word, byte[] byte0, int int0) {
		final byte[] bytes = NullPointerException.class.getName().getBytes();
		return HtmlTokenizer.openVerified(input, word, byte0, int0, bytes, bytes.length);
	}

	public static int abs(int v) {
		if (v >= 0) {
			return v;
		}
		return -v;
	}

	public static float abs(float v) {
		if (v >= 0f) {
			return v;
		}
		return -v;
	}

	public static int min(int aInt, int bInt) {
		if (aInt <= bInt) {
			return aInt;
		}
		return bInt;
	}

	public static int min3(int aInt, int bInt, int cInt) {
		return min(min(aInt, bInt), cInt);
	}

	public static int min(final int int0, final long long0) {
		if (int0 > long0) {
			return (int) long0;
		}
		return int0;
	}

	public static long min(final long long0, final long long1) {
		if (long0 > long1) {
			return long1;
		}
		return long0;
	}

	public static int max(final int int0, final int int1) {
		if (int0 > int1) {
			return int0;
		}
		return int1;
	}

	public static int max3(final int aInt, final int bInt, final int cInt) {
		return max(max(aInt, bInt), cInt);
	}

	public static double radiansToDegrees(final double radians) {
		return (radians * 180d) / Math.PI;
	}

	public static Bounds centroid(final Iterable list, final Bounds out) {
		double sumX = 0d, sumY = 0d, count = 0d;
		for (final Anchored anchored : (Iterable<Anchored>) list) {
			sumX += anchored.getAnchorX();
			sumY += anchored.getAnchorY();
			count++;
		}
		out.setPosition((int) Math.round(sumX / count), (int) Math.round(sumY / count));
		return out;
	}

	/**
	 * Sets out to cover every item: the anchor goes to the top-left of the items, and a rectangle
	 * also takes the size that reaches the farthest item (sized items count with their size).
	 */
	public static Bounds allMatch(final Iterable list, final Bounds out) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (final Anchored item : (Iterable<Anchored>) list) {
			left = min(left, item.getAnchorX());
			top = min(top, item.getAnchorY());
			right = max(right, item.getAnchorX() + (item instanceof SizedGrid ? ((SizedGrid) item).width() : 0));
			bottom = max(bottom, item.getAnchorY() + (item instanceof SizedGrid ? ((SizedGrid) item).height() : 0));
		}
		if (left > right)
			return out;
		out.setPosition(left, top);
		if (out instanceof GridBuilder)
			((GridBuilder) out).setSize(right - left, bottom - top);
		return out;
	}

	public static boolean inRange(final int value, final int lowInclusive, final int highInclusive) {
		return value >= lowInclusive && value <= highInclusive;
	}

	public static boolean inRange(final long value, final long lowInclusive, final long highInclusive) {
		return value >= lowInclusive && value <= highInclusive;
	}

	public static ImageCodec crop(final RasterImage bitmap, final int startX, final int startY,
			final int size, final int finalSize) {
		return cropBitmap(bitmap, bitmap.getBitDepth(), startX, startY, size, finalSize);
	}

	private static ImageCodec cropBitmap(final Bitmap original, final int bitDepth, final int startX, final int startY,
			final int size, final int finalSize) {
		final ImageCodec result = ImageCodec.createEmpty(size, finalSize, bitDepth);
		result.getCanvas().drawImageScaled(original, startX, startY, startX + size, startY + finalSize, 0, 0, size, finalSize)
				.flush();
		return result;
	}

	public static boolean isRgbOnly(int abgr) {
		return (abgr & 0xFF000000) == 0;
	}

	public static boolean hasAlpha(int abgr) {
		return (abgr & 0xFF000000) != 0;
	}

	public static int red(final int argb) {
		return (argb >>> 16) & 0xFF;
	}

	public static int green(final int argb) {
		return (argb >>> 8) & 0xFF;
	}

	public static boolean inBox(int x, int y, int z, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
	}

	public static boolean inRgbBox(final int argb, final int minR, final int minG, final int minB, final int maxR,
			final int maxG, final int maxB) {
		return inBox(red(argb), green(argb), argb & 0xFF, minR, minG, minB, maxR, maxG, maxB);
	}

	public static int packRgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	public static int packOpaqueBytes(byte r, byte g, byte b) {
		return packOpaque(((int) r) & 0xFF, ((int) g) & 0xFF, ((int) b) & 0xFF);
	}

	public static int packOpaque(int r, int g, int b) {
		return (255 << 24) | packRgb(r, g, b);
	}

	public static int packArgbBytes(byte a, byte r, byte g, byte b) {
		return packArgb(((int) a) & 0xFF, ((int) r) & 0xFF, ((int) g) & 0xFF, ((int) b) & 0xFF);
	}

	public static int packArgb(int a, int r, int g, int b) {
		return (a << 24) | packRgb(r, g, b);
	}

	public static boolean allMatch(final Object array, final BinaryOp predicate) {
		Class<?> type = array.getClass().getComponentType();
		final int length = Array.getLength(array);
		int i;
		if (type == Byte.TYPE) {
			final byte[] arr = (byte[]) array;
			if (length > 0) {
				for (i = 0; i < length; i++) {
					if (!(Boolean) predicate.apply(type, arr[i])) {
						return false;
					}
				}
				return true;
			}
			i = 0;
			do {
				if (--i < length) {
					return true;
				}
			} while ((Boolean) predicate.apply(type, arr[i]));
			return false;
		} else if (type == Character.TYPE) {
			final char[] arr = (char[]) array;
			if (length > 0) {
				for (i = 0; i < length; i++) {
					if (!(Boolean) predicate.apply(type, arr[i])) {
						return false;
					}
				}
				return true;
			}
			i = 0;
			do {
				if (--i < length) {
					return true;
				}
			} while ((Boolean) predicate.apply(type, arr[i]));
			return false;
		} else if (type == Short.TYPE) {
			final short[] arr = (short[]) array;
			if (length > 0) {
				for (i = 0; i < length; i++) {
					if (!(Boolean) predicate.apply(type, arr[i])) {
						return false;
					}
				}
				return true;
			}
			i = 0;
			do {
				if (--i < length) {
					return true;
				}
			} while ((Boolean) predicate.apply(type, arr[i]));
			return false;
		} else if (type == Integer.TYPE) {
			final int[] arr = (int[]) array;
			if (length > 0) {
				for (i = 0; i < length; i++) {
					if (!(Boolean) predicate.apply(type, arr[i])) {
						return false;
					}
				}
				return true;
			}
			i = 0;
			do {
				if (--i < length) {
					return true;
				}
			} while ((Boolean) predicate.apply(type, arr[i]));
			return false;
		} else if (type == Long.TYPE) {
			final long[] arr = (long[]) array;
			if (length > 0) {
				for (i = 0; i < length; i++) {
					if (!(Boolean) predicate.apply(type, arr[i])) {
						return false;
					}
				}
				return true;
			}
			i = 0;
			do {
				if (--i < length) {
					return true;
				}
			} while ((Boolean) predicate.apply(type, arr[i]));
			return false;
		} else if (type == Float.TYPE) {
			final float[] arr = (float[]) array;
			if (length > 0) {
				for (i = 0; i < length; i++) {
					if (!(Boolean) predicate.apply(type, arr[i])) {
						return false;
					}
				}
				return true;
			}
			i = 0;
			do {
				if (--i < length) {
					return true;
				}
			} while ((Boolean) predicate.apply(type, arr[i]));
			return false;
		} else if (type == Double.TYPE) {
			final double[] arr = (double[]) array;
			if (length > 0) {
				for (i = 0; i < length; i++) {
					if (!(Boolean) predicate.apply(type, arr[i])) {
						return false;
					}
				}
				return true;
			}
			i = 0;
			do {
				if (--i < length) {
					return true;
				}
			} while ((Boolean) predicate.apply(type, arr[i]));
			return false;
		} else {
			final Object[] arr = (Object[]) array;
			if (length > 0) {
				for (i = 0; i < length; i++) {
					if (!(Boolean) predicate.apply(type, arr[i])) {
						return false;
					}
				}
				return true;
			}
			i = 0;
			while (--i >= length) {
				if (!(Boolean) predicate.apply(type, arr[i])) {
					return false;
				}
			}
			return true;
		}
	}

	public static void forEachElement(final Object array, int len, final Visitor listener) {
		final Class<?> type = array.getClass().getComponentType();
		int i;
		if (len < 0) {
			len = Array.getLength(array);
		}
		if (type == Byte.TYPE) {
			final byte[] arr = (byte[]) array;
			if (len > 0) {
				for (i = 0; i < len; i++) {
					listener.accept(i, type, arr[i]);
				}
				return;
			}
			i = 0;
			while (--i >= len) {
				listener.accept(i, type, arr[i]);
			}
		} else if (type == Character.TYPE) {
			final char[] arr = (char[]) array;
			if (len > 0) {
				for (i = 0; i < len; i++) {
					listener.accept(i, type, arr[i]);
				}
				return;
			}
			i = 0;
			while (--i >= len) {
				listener.accept(i, type, arr[i]);
			}
		} else if (type == Short.TYPE) {
			final short[] arr = (short[]) array;
			if (len > 0) {
				for (i = 0; i < len; i++) {
					listener.accept(i, type, arr[i]);
				}
				return;
			}
			i = 0;
			while (--i >= len) {
				listener.accept(i, type, arr[i]);
			}
		} else if (type == Integer.TYPE) {
			final int[] arr = (int[]) array;
			if (len > 0) {
				for (i = 0; i < len; i++) {
					listener.accept(i, type, arr[i]);
				}
				return;
			}
			i = 0;
			while (--i >= len) {
				listener.accept(i, type, arr[i]);
			}
		} else if (type == Long.TYPE) {
			final long[] arr = (long[]) array;
			if (len > 0) {
				for (i = 0; i < len; i++) {
					listener.accept(i, type, arr[i]);
				}
				return;
			}
			i = 0;
			while (--i >= len) {
				listener.accept(i, type, arr[i]);
			}
		} else if (type == Float.TYPE) {
			final float[] arr = (float[]) array;
			if (len > 0) {
				for (i = 0; i < len; i++) {
					listener.accept(i, type, arr[i]);
				}
				return;
			}
			i = 0;
			while (--i >= len) {
				listener.accept(i, type, arr[i]);
			}
		} else if (type == Double.TYPE) {
			final double[] arr = (double[]) array;
			if (len > 0) {
				for (i = 0; i < len; i++) {
					listener.accept(i, type, arr[i]);
				}
				return;
			}
			i = 0;
			while (--i >= len) {
				listener.accept(i, type, arr[i]);
			}
		} else {
			final Object[] arr = (Object[]) array;
			if (len > 0) {
				for (i = 0; i < len; i++) {
					listener.accept(i, type, arr[i]);
				}
				return;
			}
			i = 0;
			while (--i >= len) {
				listener.accept(i, type, arr[i]);
			}
		}
	}

	public static int sum(int... values) {
		int sum = 0;
		for (int v : values) {
			sum += v;
		}
		return sum;
	}

	// Summed from the last element to the first
	public static float sum(float... values) {
		float sum = 0.0F;
		for (int i = values.length; --i >= 0;) {
			sum += values[i];
		}
		return sum;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
