/*
 * Turns each SimplePair from the wrapped iterator into its value. hasNext and remove pass straight
 * through, so remove deletes the whole pair.
 */
package lib;

import java.util.Iterator;

final class ValueIterator implements Iterator {
  private final Iterator iterator;

  ValueIterator(Iterator iterator) {
    this.iterator = iterator;
  }

  @Override
  public final boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public final Object next() {
    return ((SimplePair) iterator.next()).getValue();
  }

  @Override
  public final void remove() {
    iterator.remove();
  }
}
