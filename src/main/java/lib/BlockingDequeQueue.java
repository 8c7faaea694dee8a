/*
 * Wraps a single Deque behind the Sink interface and forwards nearly every operation to it. The
 * constructor chooses between a plain LinkedList and a LinkedBlockingDeque. The blocking calls
 * pollTimeout and put cast the deque to BlockingDeque, so they need the LinkedBlockingDeque form.
 * Bulk additions take a fast path for another instance or a Collection, and otherwise go through
 * offer, which subclasses may override.
 */
package lib;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class BlockingDequeQueue implements Sink
{
    private final Deque v;

    /**
     * Only a non-sync queue with no positive capacity gets a LinkedList. For example, (false, 0)
     * gives a LinkedList, (true, 0) an unbounded LinkedBlockingDeque, and (false, 10) a
     * LinkedBlockingDeque holding at most 10 elements.
     */
    public BlockingDequeQueue(boolean isSync, int capacity) {
        if (capacity <= 0 && !isSync) {
            v = new LinkedList();
        }
        else {
            v = capacity > 0 ? new LinkedBlockingDeque(capacity) : new LinkedBlockingDeque();
        }
    }

    public BlockingDequeQueue() {
        this(false, -1);
    }

    @Override
    public String toString() {
        return v.toString();
    }

    @Override
    public final ElementQueue addAll(Streamable o) {
        // Another instance's deque is copied straight in, without calling offer.
        if (o instanceof BlockingDequeQueue) {
            v.addAll(((BlockingDequeQueue) o).v);
            return this;
        }
        return addAll(o.iterate());
    }

    @Override
    public ElementQueue addAll(Iterable items) {
        // A Collection is added with the deque's own addAll, which throws IllegalStateException on
        // a full bounded LinkedBlockingDeque. The element-by-element path below throws the same
        // exception when an offer is refused.
        if (items instanceof Collection) {
            v.addAll((Collection) items);
        }
        else {
            for (Object o : items) {
                if (!offer(o)) {
                    throw new IllegalStateException();
                }
            }
        }
        return this;
    }

    @Override
    public final ElementQueue clear() {
        v.clear();
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return QueueBuffer.contentEquals(this, other);
    }

    @Override
    public final boolean isEmpty() {
        return v.isEmpty();
    }

    @Override
    public final Object peek() {
        return v.peek();
    }

    @Override
    public final Object poll() {
        return v.poll();
    }

    @Override
    public final Object pollTimeout(long timeout) {
        try {
            // A timeout of zero blocks until an element arrives. Any other value is a wait in
            // milliseconds, after which null is returned if the deque is still empty.
            return (timeout == 0 ? ((BlockingDeque<?>) v).takeFirst() : ((BlockingDeque<?>) v).poll(timeout, TimeUnit.MILLISECONDS));
        }
        catch (InterruptedException err) {
            // sneakyThrow never returns. The throw keyword only satisfies the compiler, and the
            // InterruptedException reaches the caller undeclared.
            throw sneakyThrow(err);
        }
    }

    @Override
    public final Object first() {
        return v.peekFirst();
    }

    @Override
    public final Object last() {
        return v.peekLast();
    }

    @Override
    public final boolean contains(Object o) {
        return v.contains(o);
    }

    public final Object pollLast() {
        return v.pollLast();
    }

    @Override
    public boolean offer(Object o) {
        return v.offer(o);
    }

    /**
     * Blocks while the deque is full, then inserts at the front rather than at the tail, where
     * offer adds.
     */
    public ElementQueue put(Object o) throws InterruptedException {
        if (0 == 0) {
            ((BlockingDeque) v).putFirst(o);
        }
        else {
            ((BlockingDeque) v).offer(o, 0, TimeUnit.MILLISECONDS);
        }
        return this;
    }

    public boolean offerFirst(Object o) {
        return v.offerFirst(o);
    }

    @Override
    public final boolean remove(Object o) {
        return v.remove(o);
    }

    @Override
    public final int size() {
        return v.size();
    }

    @Override
    public final Object[] toArray(Object[] array) {
        return v.toArray(array);
    }

    @Override
    public final Iterable iterate() {
        return v;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
