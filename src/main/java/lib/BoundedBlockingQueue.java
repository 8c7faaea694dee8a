/*
 * Turns the bounded deque into a drop-oldest buffer. When it is full, elements are evicted until
 * the new one fits instead of the call refusing or blocking, and each evicted element goes to an
 * optional callback.
 */
package lib;

public final class BoundedBlockingQueue extends BlockingDequeQueue
{
    private final SpanVisitor evictor;

    public BoundedBlockingQueue() {
        this(128, null);
    }

    public BoundedBlockingQueue(int maxSize, SpanVisitor callback) {
        super(true, maxSize);
        evictor = callback;
    }

    @Override
    public final ElementQueue put(Object v) {
        if (evictor == null) {
            // super.offer is used because this class's offer calls put and would recurse. For
            // example, with capacity 2 holding [a, b], put(c) evicts a and leaves [b, c].
            while (!super.offer(v)) {
                super.poll();
            }
        }
        else {
            while (!super.offer(v)) {
                evictor.accept(0, super.poll(), null);
            }
        }
        return this;
    }

    @Override
    public final boolean offer(Object o) {
        put(o);
        return true;
    }

    @Override
    public final ElementQueue addAll(Iterable items) {
        for (Object event : items) {
            put(event);
        }
        return this;
    }

    @Override
    public final boolean offerFirst(Object v) {
        if (evictor == null) {
            // Inserting at the front evicts from the tail instead.
            while (!super.offerFirst(v)) {
                super.pollLast();
            }
        }
        else {
            while (!super.offerFirst(v)) {
                evictor.accept(0, super.pollLast(), null);
            }
        }
        return true;
    }
}
