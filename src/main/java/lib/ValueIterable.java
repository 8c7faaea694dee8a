/*
 * Yields the values of a SimplePair iterator. Every iterator() call wraps the same underlying
 * iterator, so one walk uses it up.
 */
package lib;

import java.util.Iterator;

final class ValueIterable implements Iterable {
  private final Iterator iterator;

  ValueIterable(Iterator iterator) {
    this.iterator = iterator;
  }

  @Override
  public final Iterator iterator() {
    return new ValueIterator(iterator);
  }
}
