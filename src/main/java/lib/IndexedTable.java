package lib;

/**
 * Table whose entries are also reached by position.
 */
public interface IndexedTable extends Table {
  /**
   * @return the index of the key, or -1 minus its insertion point when absent
   */
  int indexOf(Object key);

  /**
   * indexOf gives -3 for an absent key that belongs at position 2; -(r + 1) recovers that point.
   */
  Object keyAt(int index);

  Object valueAt(int index);
}
