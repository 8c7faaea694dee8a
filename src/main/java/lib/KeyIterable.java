/*
 * Yields the keys of a SimplePair iterator. Each iterator() call wraps the same underlying
 * iterator, so the keys can be walked once.
 */
package lib;

import java.util.Iterator;

final class KeyIterable implements Iterable {
  private final Iterator iterator;

  KeyIterable(Iterator entryIterator) {
    this.iterator = entryIterator;
  }

  @Override
  public final Iterator iterator() {
    return new KeyIterator(iterator);
  }
}
