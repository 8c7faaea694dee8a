/*
 * Static helpers for nested tables, for lookups that return a stored sequence's first element, for
 * wrapping an iterator as an iterable, and for comparing two iterables in order.
 */
package lib;

import java.util.Iterator;

public final class CollectionUtil {

	public final ServerContext handler;

	public static Table putIntoMap(final Table outerMap, final Object location,
			final int size, final Object from, final Object to) {

		/** Add the entry to the inner map, creating it when missing */
		IndexedTable innerMap = (IndexedTable) outerMap.get(location);
		// The inner map is made on first use for a location and stored in the outer map, so later
		// calls with that location add to the same inner map.
		if (innerMap == null) {
			innerMap = new ObjectArrayMap(size);
			outerMap.set(location, innerMap);
		}

		innerMap.set(from, to);

		return outerMap;
	}

	public static Object getFromMap(final Table map, final Object key) {
		final Sequence list = (Sequence) map.get(key);
		if (list == null) {
			return null;
		}

		return list.first();
	}

	public static Iterable asIterable(final Iterator iter) {
		return new IteratorIterable(iter);
	}

	public static boolean sameElements(final Iterable left, final Iterable right) {
		final Iterator liter = left.iterator();
		final Iterator riter = right.iterator();
		while (liter.hasNext()) {
			if (riter.hasNext()) {
				if (!liter.next().equals(riter.next())) {
					return false;
				}
			} else {
				return false;
			}
		}

		// Also false when right still has elements, so both must have equal length and pairwise
		// equal elements in order.
		return riter.hasNext() ? false : true;
	}

	public CollectionUtil(final ServerContext handler) {
		this.handler = handler;
	}
}
