/*
 * Walks an IntKeyMultiMap's keys table by table in index order, and within each table in stored
 * order. hasNext moves past exhausted tables, so next relies on a preceding true hasNext.
 */
package lib;

import java.util.Iterator;

final class MultiMapIterator implements Iterator {
  MultiMapIterator(MultiMapIterable multiMapIterable) {
    this.multiMapIterable = multiMapIterable;
    this.tableIndex = 0;
    this.entryIndex = 0;
  }

  @Override
  public final boolean hasNext() {
    while (tableIndex < multiMapIterable.map.tables.length) {
      // Sizes are read live on each check. Example: table sizes 0 and 2 move the walk to table 1
      // with entryIndex 0.
      if (entryIndex < multiMapIterable.map.sizeAt(tableIndex)) {
        return true;
      }

      tableIndex++;
      entryIndex = 0;
    }

    return false;
  }

  @Override
  public final Object next() {
    // The int key from keyAt is boxed to an Integer here.
    return multiMapIterable.map.keyAt(
        tableIndex, entryIndex++);
  }

  private int tableIndex;
  private int entryIndex;
  private MultiMapIterable multiMapIterable;
}
