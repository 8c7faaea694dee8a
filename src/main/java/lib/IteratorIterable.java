/*
 * Wraps one iterator as an Iterable; every iterator call wraps that same source, so it can be
 * walked only once.
 */
package lib;

import java.util.Iterator;

final class IteratorIterable implements Iterable {

	private final Iterator iterator;

	IteratorIterable(final Iterator iterator) {
		this.iterator = iterator;
	}

	@Override
	public final Iterator iterator() {
		return new EntryIterator(iterator);
	}
}
