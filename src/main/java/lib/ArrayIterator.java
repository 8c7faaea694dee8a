/*
 * Walks array slots from zero up to a limit that shrinks whenever remove has the remover compact
 * the array.
 */
package lib;

import java.util.Iterator;

final class ArrayIterator implements Iterator {

	final private Object[] elementData;
	final private BinaryOp remover;
	private int cursor;
	private int end;

	ArrayIterator(final int size, final Object[] elementData,
			final BinaryOp remover) {
		this.elementData = elementData;
		this.remover = remover;
		this.cursor = 0;
		this.end = size;
	}

	@Override
	public final boolean hasNext() {
		return cursor < end;
	}

	@Override
	public final Object next() {
		return elementData[cursor++];
	}

	@Override
	public final void remove() {
		// Steps the cursor back onto the removed slot, so the next call reads that index again,
		// and takes the new limit from the remover's Integer result.
		end = (Integer) remover.apply(--cursor, elementData);
	}
}
