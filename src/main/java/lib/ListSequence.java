/*
 * Implements Sequence over a java.util.List, which both public constructors make an ArrayList, and
 * forwards index operations to it. It adds queue-style access at both ends that returns null on an
 * empty list instead of throwing.
 */
package lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListSequence implements Sequence
{
    public final List v;

    private ListSequence(List vec) {
        v = vec;
    }

    public ListSequence() {
        this(new ArrayList());
    }

    public ListSequence(int capacity) {
        this(new ArrayList(capacity));
    }

    @Override
    public final String toString() {
        return v.toString();
    }

    @Override
    public final ListSequence add(Object value) {
        v.add(value);
        return this;
    }

    @Override
    public final Sequence insert(int index, Object value) {
        v.add(index, value);
        return this;
    }

    @Override
    public final Iterable iterate() {
        return v;
    }

    @Override
    public final Sequence addAll(Object... values) {
        if (v instanceof ArrayList) {
            ((ArrayList) v).ensureCapacity(values.length);
        }
        for (Object value : values) {
            v.add(value);
        }
        return this;
    }

    @Override
    public final Sequence concat(Streamable other) {
        if (other instanceof ListSequence) {
            // Another ListSequence is copied in with one List.addAll call.
            v.addAll(((ListSequence) other).v);
            return this;
        }
        // Non-ListSequence sources are copied element by element through their iterable.
        return addAll(other.iterate());
    }

    public final Sequence addAll(Iterable items) {
        if (items instanceof Collection) {
            v.addAll((Collection) items);
        }
        else {
            for (Object x : items) {
                add(x);
            }
        }
        return this;
    }

    public final ListSequence clear() {
        v.clear();
        return this;
    }

    public final boolean contains(Object value) {
        return v.contains(value);
    }

    @Override
    public final boolean equals(Object other) {
        return QueueBuffer.contentEquals(this, other);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size-1, as do removeAt and setAt.
     */
    @Override
    public final Object get(int i) {
        return v.get(i);
    }

    @Override
    public final boolean isEmpty() {
        return v.isEmpty();
    }

    @Override
    public final int size() {
        return v.size();
    }

    @Override
    public final Object removeAt(int i) {
        // i is an int, so List.remove(int) is chosen, not remove(Object). Returns the removed
        // element, and later elements move down one index.
        return v.remove(i);
    }

    @Override
    public final Object[] toArray(Object[] array) {
        return v.toArray(array);
    }

    @Override
    public final Object setAt(int i, Object value) {
        return v.set(i, value);
    }

    /**
     * Only an ArrayList is trimmed, and the list's contents stay the same.
     */
    @Override
    public final Sequence trim() {
        if (v instanceof ArrayList) {
            ((ArrayList) v).trimToSize();
        }
        return this;
    }

    @Override
    public final Object peek() {
        return (isEmpty() ? null : get(0));
    }

    /**
     * Removes from index 0, which shifts every remaining element of an ArrayList down one place.
     */
    @Override
    public final Object poll() {
        return (isEmpty() ? null : removeAt(0));
    }

    @Override
    public final Object first() {
        return peek();
    }

    @Override
    public final Object last() {
        return (isEmpty() ? null : get(size() - 1));
    }

    /**
     * Removes from index size-1, so no elements shift. For example, on [a, b, c] it returns c and
     * leaves [a, b].
     */
    public final Object pollLast() {
        return (isEmpty() ? null : removeAt(size() - 1));
    }

    @Override
    public final Sequence reset() {
        // Resetting empties the list but keeps its capacity, since trim is not called.
        return clear();
    }
}
