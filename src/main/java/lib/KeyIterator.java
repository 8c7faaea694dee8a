/*
 * Turns each SimplePair from the wrapped iterator into its key. hasNext and remove go straight
 * through, so remove deletes the whole pair.
 */
package lib;

import java.util.Iterator;

final class KeyIterator implements Iterator {
  private final Iterator iterator;

  KeyIterator(Iterator iterator) {
    this.iterator = iterator;
  }

  @Override
  public final boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public final Object next() {
    return ((SimplePair) iterator.next()).getKey();
  }

  @Override
  public final void remove() {
    iterator.remove();
  }
}
