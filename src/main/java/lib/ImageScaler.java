package lib;

public class ImageScaler extends ImageMath
{
	/**
	 * Scales a pixel region bilinearly into the target, one task per target row.
	 */
	public static void scale(boolean hasAlpha, int[] sourcePixels, int sourceX, int sourceY, int sourceWidth, int sourceHeight,
	                         int[] targetPixels, int targetX, int targetY, int targetWidth, int targetHeight)
	{
		// Dividing sourceWidth - 1 by targetWidth keeps the right neighbour inside the source: for
		// 11 source and 5 target pixels the scale is 2, and the last column reads positions 8 and
		// 9.
		float scaleX = (float)(sourceWidth - 1) / targetWidth;
		float scaleY = (float)(sourceHeight - 1) / targetHeight;
		if (hasAlpha) {
			// Rows run in parallel; each row writes only its own target span, so no locking is
			// needed.
			TaskUtil.runParallelDefault(
					0,
					targetHeight, new BilinearArgbRow(
							sourcePixels,
							sourceX,
							sourceY,
							targetPixels,
							targetX,
							targetY,
							targetWidth,
							scaleX,
							scaleY
					)
			);
		} else {
			TaskUtil.runParallelDefault(
					0,
					targetHeight, new BilinearRgbRow(
							sourcePixels,
							sourceX,
							sourceY,
							targetPixels,
							targetX,
							targetY,
							targetWidth,
							scaleX,
							scaleY
					)
			);
		}
	}


	/**
	 * Compares two byte arrays element by element, starting from the end.
	 * @param array1 A byte array.
	 * @param fromIndex1 The number of elements of <code>array1</code> to
	 *                   compare, or a negative value for its whole length.
	 * @param array2 A byte array.
	 * @param fromIndex2 The number of elements of <code>array2</code> to
	 *                   compare, or a negative value for its whole length.
	 * @return <code>0</code> if both arrays are null or all compared elements
	 *         are equal, <code>-1</code> if only <code>array1</code> is null or
	 *         the lengths differ, otherwise one more than the highest mismatching index.
	 */
	public static int mismatchRange(byte[] array1, int fromIndex1, byte[] array2, int fromIndex2)
	{
		// Only array1 is checked for null; a null array2 with a non-null array1 is not handled
		// here.
		if (array1 == null)
		{
			if (array2 == null)
				return 0;
			return -1;
		}
		// A non-negative fromIndex is used as a count from the start, not as a start index;
		// comparing 3 elements checks indices 2, 1, 0.
		int len1 = fromIndex1 < 0 ? array1.length : fromIndex1;
		int len2 = fromIndex2 < 0 ? array2.length : fromIndex2;
		if (len1 != len2)
			return -1;
		// Scanning backwards finds the highest differing index; one more than it is returned, so a
		// mismatch at index 0 gives 1 and only equality gives 0.
		for (int i = --len1; i >= 0; --i)
			if (array1[i] != array2[i])
				return i + 1;
		return 0;
	}

	/**
	 * Compares two whole byte arrays, see
	 * {@link #mismatchRange(byte[], int, byte[], int)}.
	 * @param array1 A byte array.
	 * @param array2 A byte array.
	 * @return <code>0</code> if all elements are equal, <code>-1</code> if the
	 *         lengths differ, otherwise one more than the highest mismatching index.
	 */
	public static int mismatch(byte[] array1, byte[] array2)
	{
		// Both arrays must be non-null here, since their lengths are read before the null checks.
		return mismatchRange(array1, array1.length, array2, array2.length);
	}

	/**
	 * Compares two arrays of object references with <code>equals</code>,
	 * starting from the end.
	 * @param array1 An array of object references.
	 * @param fromIndex1 The number of elements of <code>array1</code> to
	 *                   compare, or a negative value for its whole length.
	 * @param array2 An array of object references.
	 * @param fromIndex2 The number of elements of <code>array2</code> to
	 *                   compare, or a negative value for its whole length.
	 * @return <code>0</code> if both arrays are null or all compared elements
	 *         are equal, <code>-1</code> if only <code>array1</code> is null or
	 *         the lengths differ, otherwise one more than the highest mismatching index.
	 */
	public static int mismatchObjects(Object[] array1, int fromIndex1, Object[] array2, int fromIndex2)
	{
		if (array1 == null)
		{
			if (array2 == null)
				return 0;
			return -1;
		}
		int len1 = fromIndex1 < 0 ? array1.length : fromIndex1;
		int len2 = fromIndex2 < 0 ? array2.length : fromIndex2;
		if (len1 != len2)
			return -1;
		// Elements of array1 are dereferenced, so a null element in the compared range throws.
		// One more than the highest differing index is returned, so only equality gives 0.
		for (int i = --len1; i >= 0; --i)
			if (!array1[i].equals(array2[i]))
				return i + 1;
		return 0;
	}

	/**
	 * Binary search for a char in a sorted range.
	 * @return The index of the key, <code>-(insertion point + 1)</code> if it
	 *         is missing, or <code>-1</code> if the array is null.
	 */
	public static int binarySearchChar(char[] array, int fromIndex, int toIndex, char key)
	{
		if (array == null)
			return -1;
		int low = fromIndex, mid, high = toIndex - 1;
		while (low <= high)
		{
			// The unsigned shift keeps the midpoint correct even when low + high overflows int.
			mid = (low + high) >>> 1;
			long k = array[mid];
			if (k < key)
				low = mid + 1;
			else if (k > key)
				high = mid - 1;
			else
				return mid;
		}
		// The encoded insertion point is always negative, so a caller can tell a miss from any
		// found index.
		return -(low + 1);
	}

	/**
	 * Searches the first elements of a sorted array for the given key by
	 * binary search. Arrays of primitives are accepted as well.
	 * <p>
	 * If the array contains the key, its index is returned, otherwise
	 * <code>-(<i>insertion point</i> + 1)</code>.
	 * @param array A sorted array.
	 * @param fromIndex The number of leading elements to search.
	 * @param key The object to locate.
	 * @param strategy The comparison to use; if <i>null</i>, primitive and
	 *                 boxed values are compared numerically and other objects
	 *                 through {@link Comparable}.
	 * @return The index of the key, the encoded insertion point, or
	 *         <code>-1</code> if the array is null or the count is 0.
	 * @throws ClassCastException If the search key cannot be compared with
	 *                            elements in the array.
	 */
	public static int binarySearchWith(Object[] array, int fromIndex, Object key,
																KeyComparator strategy)
	{
		// A zero count returns -1, the same value as a miss with insertion point 0.
		if (array == null || fromIndex == 0)
			return -1;
		int low = 0, mid, high = fromIndex - 1;
		if (strategy == null)
		{
			// The component type selects the comparison so primitive arrays passed as Object[] are
			// searched without boxing.
			Class c = array.getClass().getComponentType();
			if (c == byte.class)
			{
				// Key must be the matching wrapper type; a different one throws ClassCastException
				// on unboxing.
				byte[] array0 = (byte[])(Object)array;
				byte key0 = (Byte)key;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					byte k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else if (c == char.class)
				return binarySearchChar((char[])(Object)array, 0, fromIndex, (Character)key);
			else if (c == short.class)
			{
				short[] array0 = (short[])(Object)array;
				short key0 = (Short)key;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					short k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else if (c == int.class)
			{
				int[] array0 = (int[])(Object)array;
				int key0 = (Integer)key;
				if (array0 == null)
					return -1;
				high = fromIndex - 1;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					// Widening to long matches the char search and cannot change the ordering of
					// int values.
					long k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else if (c == long.class)
			{
				long[] array0 = (long[])(Object)array;
				long key0 = (Long)key;
				if (array0 == null)
					return -1;
				high = fromIndex - 1;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					long k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else if (c == float.class)
			{
				float[] array0 = (float[])(Object)array;
				float key0 = (Float)key;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					// Float and double comparisons use the primitive operators, so a NaN key or
					// element never compares equal.
					float k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else if (c == double.class)
			{
				double[] array0 = (double[])(Object)array;
				double key0 = (Double)key;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					double k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else if (c == Byte.class)
			{
				Byte[] array0 = (Byte[])array;
				Byte key0 = (Byte)key;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					// Unboxing each element throws on a null element.
					byte k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else if (c == Short.class)
			{
				Short[] array0 = (Short[])array;
				Short key0 = (Short)key;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					short k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else if (c == Integer.class)
			{
				Integer[] array0 = (Integer[])array;
				Integer key0 = (Integer)key;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					int k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else if (c == Long.class)
			{
				Long[] array0 = (Long[])array;
				Long key0 = (Long)key;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					long k = array0[mid];
					if (k < key0)
						low = mid + 1;
					else if (k > key0)
						high = mid - 1;
					else
						return mid;
				}
			}
			else
			{
				Object[] array0 = (Object[])array;
				// The key is compared to elements, so the element order must agree with the key's
				// compareTo.
				Comparable<Object> key0 = (Comparable<Object>)key;
				while (low <= high)
				{
					mid = (low + high) >>> 1;
					int cmp = key0.compareTo(array0[mid]);
					if (cmp > 0)
						low = mid + 1;
					else if (cmp < 0)
						high = mid - 1;
					else
						return mid;
				}
			}
		}
		else
		{
			Object[] array0 = (Object[])array;
			while (low <= high)
			{
				mid = (low + high) >>> 1;
				Object k = array0[mid];
				// The strategy receives the element first and the key second, the reverse of the
				// Comparable branch.
				int cmp = strategy.compare(k, key);
				if (cmp < 0)
					low = mid + 1;
				else if (cmp > 0)
					high = mid - 1;
				else
					return mid;
			}
		}
		return -(low + 1);
	}
	/**
	 * Returns the index of the first occurrence of an object in an array.
	 * @param array An array of <i>not null</i> objects.
	 * @param object An object to find in <code>array</code>.
	 * @param strategy The comparison to use, an element matches when it
	 *                 returns <code>0</code>. <b>May be <i>null</i>, in which case
	 *                 <code>array[x].equals(object)</code> will be used.</b>
	 * @return The index of the first occurrence, or <code>-1</code>
	 *         if the array does not contain <code>object</code>.
	 */
	public static int indexOfWith(Object[] array, Object object,
																	 KeyComparator strategy)
	{
		// Without a strategy, elements must be non-null, as equals is called on each one.
		int len = array.length;
		if (strategy == null)
		{
			for (int i = 0; i < len; ++i)
				if (array[i].equals(object))
					return i;
			return -1;
		}
		for (int i = 0; i < len; ++i)
			if (strategy.compare(array[i], object) == 0)
				return i;
		return -1;
	}
}
