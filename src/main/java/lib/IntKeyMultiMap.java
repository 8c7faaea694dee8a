package lib;

/**
 * IntKeyMultiMap: integer-keyed table split into several tables,
 * selected by the low bits of each key
 */
public final class IntKeyMultiMap implements Table {
  /**
   * create new IntKeyMultiMap
   *
   * @param k - number of low key bits used to select a table
   */
  public IntKeyMultiMap(int k) {
    // The mask is k one-bits, e.g. k=3 gives 7 and so 8 tables.
    mask = Integer.parseInt(TextScanner.repeat('1', k), 2);
    ObjectArrayMap[] tables;

    tables = new ObjectArrayMap[mask + 1];

    for (k = tables.length; --k >= 0;)
      tables[k] = new ObjectArrayMap(32);

    this.tables = tables;
  }

  /**
   * create new IntKeyMultiMap
   */
  public IntKeyMultiMap() {
    this(3);
  }

  private ObjectArrayMap tableAt(int i) {
    // Low bits pick the table, so negative keys also land in 0..mask.
    return tables[i & mask];
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof IntKeyMultiMap) {
      IntKeyMultiMap map;

      map = (IntKeyMultiMap) o;
      if (tables.length != map.tables.length)
        return false;

      for (int i = tables.length; --i >= 0;) {
        int j;

        if ((j = sizeAt(i)) != map.sizeAt(i))
          return false;

        while (--j >= 0) {
          Object value, other;

          // Entries are compared position by position within each table: keys as ints, values by
          // equals.
          if (keyAt(i, j) != map.keyAt(i, j))
            return false;

          value = valueAt(i, j);
          other = map.valueAt(i, j);
          if (value == null ? other != null : !value.equals(other))
            return false;
        }
      }

      return true;
    }

    return JsonMap.equalsContent(this, o);
  }

  /**
   * put key and value in vacant position or replace existing value matching key, then return replaced or dropped value
   *
   * @param key -
   * @param value -
   * @return previous value for key
   */
  public final Object putValue(Integer key, Object value) {
    return tableAt(key.intValue()).put(key, value);
  }

  /**
   * put key and value in vacant position or replace existing value matching key, then return this instance
   *
   * @param key -
   * @param value -
   * @return this
   */
  public final IntKeyMultiMap setValue(Integer key, Object value) {
    tableAt(key.intValue()).set(key, value);
    return this;
  }

  @Override
  public final IntKeyMultiMap putAll(Table source) {
    if (source instanceof IntKeyMultiMap) {
      IntKeyMultiMap map;

      map = (IntKeyMultiMap) source;
      for (int i = map.tables.length; --i >= 0;)
        for (int j = map.sizeAt(i); --j >= 0; ) {
          setValue(map.keyAt(i, j), map.valueAt(i, j));
        }

      return this;
    }

    JsonMap.copyEntries(this, source);

    return this;
  }

  /**
   * lookup key and return found value, else null
   *
   * @param key -
   * @return
   */
  public final Object lookup(Integer key) {
    return tableAt(key.intValue()).get(key);
  }

  /**
   * determine if key present
   *
   * @param key -
   * @return
   */
  public final boolean hasKey(Integer key) {
    return tableAt(key.intValue()).containsKey(key);
  }

  /**
   * remove and return dropped value
   *
   * @param key -
   * @return
   */
  public final Object removeKey(Integer key) {
    return tableAt(key.intValue()).remove(key);
  }

  @Override
  public final int size() {
    int count;

    count = 0;
    for (int i = tables.length; --i >= 0; )
      count += sizeAt(i);

    return count;
  }

  @Override
  public final boolean isEmpty() {
    for (int i = tables.length; --i >= 0; )
      if (!tables[i].isEmpty())
        return false;

    return true;
  }

  public final ObjectArrayMap[] tables;
  private final int mask;

  @Override
  public final Iterable iterate() {
    return new MultiMapIterable(this);
  }

  /**
   * remove every entry and drop each table's arrays
   *
   * @return this
   */
  public final IntKeyMultiMap clear() {
    // An emptied table drops its arrays when trimmed.
    for (int i = tables.length; --i >= 0; ) {
      tables[i].size = 0;
      tables[i].trim();
    }

    return this;
  }

  /**
   * retrieve number of stored associations at index i in tables array
   *
   * @param i -
   * @return
   */
  public final int sizeAt(int i) {
    return tables[i].size;
  }

  /**
   * retrieve key i.j
   *
   * @param i -  index
   * @param j -  index
   * @return
   */
  public final int keyAt(int i, int j) {
    return ((Integer)tables[i].keys[j]).intValue();
  }

  /**
   * retrieve value i.j
   *
   * @param i -  index
   * @param j -  index
   * @return
   */
  public final Object valueAt(int i, int j) {
    return tables[i].values[j];
  }

  private Integer[] keysInto(int i, Integer[] keys) {
    return (Integer[]) tables[i].keysToArray(keys);
  }

  /**
   * shift all keys in tables upward or downward
   *
   * @param shift -
   * @return this
   */
  public final IntKeyMultiMap shiftKeys(int shift) {
    Integer[] keys;

    // A shift whose low bits are zero keeps every key in its table and keeps the order, e.g. mask
    // 7 and shift 16, so keys are rewritten in place.
    if (shift != 0)
      if ((shift & mask) == 0)
        for (int i = tables.length; --i >= 0; ) {
          // With null, this returns the table's own key array, so the writes change the map
          // directly.
          keys = keysInto(i, null);
          for (int c = sizeAt(i); --c >= 0; )
            keys[c] = keys[c].intValue() + shift;
        }
      else {
        ObjectArrayMap[] tables;

        // copy & insert
        tables = new ObjectArrayMap[this.tables.length];
        for (int i = tables.length; --i >= 0;) {
          tables[i] = new ObjectArrayMap(this.tables[i].growth);
          tables[i].putAll(this.tables[i]);
          this.tables[i].size = 0;
        }
        for (int i = tables.length; --i >= 0; )
          for (int j = tables[i].size; --j >= 0; )
            putValue(Integer.valueOf(((Integer) tables[i].keys[j]).intValue() + shift), tables[i].values[j]);
      }

    return this;
  }

  @Override
  public final boolean containsKey(Object lookup) {
    return hasKey((Integer) lookup);
  }

  @Override
  public final Object get(Object lookup) {
    return lookup((Integer) lookup);
  }

  @Override
  public final Object[] keysToArray(Object[] retain) {
    retain = (Integer[]) retain;
    // retain must be an Integer array. Keys come out grouped by table, in ascending table index.
    if (retain.length < size())
      retain = new Integer[size()];

    // copy each table's keys after the keys of the tables before it
    for (int offset = 0, i = 0, count = tables.length; i < count; i++) {
      int n = sizeAt(i);
      if (n > 0)
        System.arraycopy(tables[i].keys, 0, retain, offset, n);
      offset += n;
    }

    return retain;
  }

  @Override
  public final Table set(Object key, Object value) {
    return setValue((Integer) key, value);
  }

  @Override
  public final Object remove(Object key) {
    return removeKey((Integer) key);
  }

  @Override
  public final Object put(Object key, Object overwrite) {
    return putValue((Integer) key, overwrite);
  }
}
