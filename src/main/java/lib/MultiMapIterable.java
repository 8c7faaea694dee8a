/*
 * Iterable over an IntKeyMultiMap's keys; each iterator() call starts a fresh walk at the first
 * table.
 */
package lib;

import java.util.Iterator;

final class MultiMapIterable implements Iterable {
  IntKeyMultiMap map;

  MultiMapIterable(IntKeyMultiMap map) {
    this.map = map;
  }

  @Override
  public final Iterator iterator() {
    return new MultiMapIterator(this);
  }
}
