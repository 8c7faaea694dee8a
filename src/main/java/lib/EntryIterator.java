/*
 * Adapts an iterator of SimplePair items so that next returns an entry whose value reads and
 * writes the underlying pair; remove goes straight to the source.
 */
package lib;

import java.util.Iterator;

final class EntryIterator implements Iterator {

	private final Iterator iterator;
	private final boolean readOnly;

	EntryIterator(final Iterator iterator) {
		this.iterator = iterator;
		this.readOnly = false;
	}

	@Override
	public final boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public final void remove() {
		iterator.remove();
	}

	@Override
	public final Object next() {
		final SimplePair next = (SimplePair) iterator.next();
		return new WrappedEntry(next.getKey(), null, next);
	}
}
