/*
 * Ordered, indexed collection that can also be streamed and read as a sized queue. Adding and
 * resetting methods return the sequence, while removeAt and setAt return an element.
 */
package lib;

public interface Sequence extends Streamable, Sequential, SizedQueueView {
  Sequence add(Object o);

  Sequence insert(int i, Object o);

  Sequence addAll(Object... os);

  Sequence concat(Streamable s);

  Object removeAt(int i);

  Object setAt(int i, Object o);

  Object get(int i);

  /**
   * Removes every element.
   *
   * @return this
   */
  Sequence reset();

  Object[] toArray(Object[] retain);

  Sequence trim();
}
