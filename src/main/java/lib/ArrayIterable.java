/*
 * Hands out iterators over the first size slots of a shared array; each iterator starts at index
 * zero and shares one remover.
 */
package lib;

import java.util.Iterator;

public final class ArrayIterable implements Iterable {

	final private Object[] elementData;
	final private BinaryOp remover;
	final private int end;

	public ArrayIterable(final Object[] elementData, final int size,
			final BinaryOp remover) {
		this.elementData = elementData;
		this.remover = remover;
		this.end = size;
	}

	@Override
	public final Iterator iterator() {
		return new ArrayIterator(end, elementData, remover);
	}
}
