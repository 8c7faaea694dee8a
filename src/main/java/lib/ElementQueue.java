package lib;

/**
 * Queue of elements: offered at the tail, polled from the head.
 */
public interface ElementQueue extends Streamable, SizedQueueView {
  /**
   * @return true if the element was added
   */
  boolean offer(Object o);

  /**
   * Adds the element, failing with IllegalStateException when the buffer refuses it.
   *
   * @return this
   */
  default ElementQueue add(Object o) {
    // A false from offer becomes an exception, so add never reports refusal by return.
    if (!offer(o))
      throw new IllegalStateException();

    return this;
  }

  /**
   * @param timeout - milliseconds to wait, zero waits without limit
   * @return the removed head, or null on expiry
   */
  Object pollTimeout(long timeout);

  ElementQueue addAll(Streamable source);

  ElementQueue addAll(Iterable source);

  boolean remove(Object o);

  Object[] toArray(Object[] retain);

  /**
   * @return this
   */
  ElementQueue clear();
}
