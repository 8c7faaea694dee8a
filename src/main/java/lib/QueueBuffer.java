package lib;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * concurrent or blocking queue buffer
 */
public class QueueBuffer implements ElementQueue {
  private final Queue queue;

  private QueueBuffer(Queue queue) {
    this.queue = queue;
  }

  /**
   *
   * @param initialCapacity - capacity bound; zero or less means unbounded
   */
  public QueueBuffer(int initialCapacity) {
    // A positive capacity gives a bounded blocking queue; otherwise an unbounded one. Both are
    // blocking queues, as the blocking calls below need.
    this(initialCapacity > 0 ?
        new LinkedBlockingQueue(initialCapacity) :
        new LinkedBlockingQueue());
  }

  /**
   * Constructor, create a growing buffer
   */
  public QueueBuffer() {
    this(-1);
  }

  @Override
  public String toString() {
    return queue.toString();
  }

  @Override
  public final ElementQueue addAll(Streamable sink) {
    if (sink instanceof QueueBuffer) {
      this.queue.addAll(((QueueBuffer) sink).queue);
      return this;
    }

    return addAll(sink.iterate());
  }

  @Override
  public ElementQueue addAll(Iterable source) {
    if (source instanceof Collection) {
      queue.addAll((Collection) source);
    } else {
      Iterator iterator = source.iterator();
      while (iterator.hasNext()) {
        // A full bounded queue rejects the element, and the whole call fails with
        // IllegalStateException.
        if (!offer(iterator.next())) {
          throw new IllegalStateException();
        }
      }
    }

    return this;
  }

  @Override
  public final ElementQueue clear() {
    queue.clear();
    return this;
  }

  static boolean contentEquals(Streamable source, Object o) {
    if (o instanceof Collection) {
      // Queues compare by identity, so only a List is asked for its equals.
      if (source.iterate() instanceof List)
        return source.iterate().equals(o);

      return CollectionUtil.sameElements(source.iterate(), (Collection) o);
    }

    if (o instanceof Streamable) {
      if (source.iterate() instanceof List && ((Streamable) o).iterate() instanceof List) {
        return source.iterate().equals(((Streamable) o).iterate());
      }

      return CollectionUtil.sameElements(source.iterate(), ((Streamable) o).iterate());
    }

    return false;
  }

  @Override
  public boolean equals(Object o) {
    return contentEquals(this, o);
  }

  @Override
  public final boolean isEmpty() {
    return queue.isEmpty();
  }

  /**
   * @return the element at the head of the buffer
   */
  @Override
  public final Object peek() {
    return queue.peek();
  }

  /**
   * @return the removed element at the head of the buffer
   */
  @Override
  public final Object poll() {
    return queue.poll();
  }

  /**
   * @param timeout - milliseconds to wait, zero waits without limit
   * @return the removed element at the head of the buffer
   */
  @Override
  public final Object pollTimeout(long timeout) {
    try {
      // Zero blocks until an element arrives.
      if (timeout == 0) {
        return ((BlockingQueue) queue).take();
      }

      return ((BlockingQueue) queue).poll(timeout, TimeUnit.MILLISECONDS);
    } catch (Throwable x) {
      // Rethrows the original throwable unwrapped, including InterruptedException, though none is
      // declared.
      throw rethrow(x);
    }
  }

  /**
   * @param r -
   * @return true if the element was added
   */
  @Override
  public boolean offer(Object r) {
    return queue.offer(r);
  }

  public ElementQueue put(Object r)
      throws InterruptedException {
    // This condition is always true, so put blocks until space frees.
    if (0 == 0L)
      ((BlockingQueue) queue).put(r);
    else
      ((BlockingQueue) queue).offer(r, 0, TimeUnit.MILLISECONDS);

    return this;
  }

  @Override
  public final boolean remove(Object o) {
    return queue.remove(o);
  }

  /**
   * @return the current size of the buffer
   */
  @Override
  public final int size() {
    return queue.size();
  }

  @Override
  public final Object[] toArray(Object[] retain) {
    return queue.toArray(retain);
  }

  @Override
  public final Iterable iterate() {
    return queue;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
