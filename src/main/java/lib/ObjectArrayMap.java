/*
 * Map kept as two parallel arrays whose first size slots hold keys in search order, located by
 * binary search through the optional comparator. A missed search gives the insertion point, where
 * insertAt shifts later entries right. Arrays grow by growth slots at a time. The key array is
 * typed to the first key's class and widened to a shared superclass when a later key does not fit.
 * trim shrinks the arrays to size, and drops them when the map is empty.
 */
package lib;

import java.lang.reflect.Array;

public class ObjectArrayMap implements ObjectMap {
  public ObjectArrayMap(int growth, KeyComparator comparator,
      Object[] keys, Object[] values, int size) {
    // A growth of zero or less falls back to 32 slots per enlargement.
    this.growth = growth > 0 ? growth : 32;

    this.comparator = comparator;

    // Keys and values must be both null or both non-null with equal lengths; size is not checked
    // against them.
    if ((keys == null ? values != null : values == null)
        || (keys != null && keys.length != values.length))
      throw new IllegalArgumentException();

    this.keys = keys;
    this.values = values;
    this.size = size;
  }

  public ObjectArrayMap(int growth, KeyComparator comparator) {
    this(growth, comparator, null, null, 0);
  }

  public ObjectArrayMap(int growth) {
    this(growth, null);
  }

  public ObjectArrayMap() {
    this(0);
  }

  @Override
  public final ObjectArrayMap set(Object lookup, Object newValue) {
    int i;

    // a negative index encodes the insertion point as -1 - index
    if ((i = indexOf(lookup)) >= 0)
      values[i] = newValue;
    else
      insertAt(lookup, newValue, -1 - i);

    return this;
  }

  @Override
  public final Object put(Object keyValue, Object newValue) {
    int i;

    // Returns the replaced value, or null for a new key; a stored null value also gives null.
    if ((i = indexOf(keyValue)) >= 0) {
      Object result;

      result = values[i];
      values[i] = newValue;
      return result;
    }

    insertAt(keyValue, newValue, -1 - i);
    return null;
  }

  @Override
  public final int indexOf(Object lookupData) {
    // Only the first size slots are searched, so leftover slots past size are never matched.
    return ImageScaler.binarySearchWith(keys, size, lookupData, comparator);
  }

  public final ObjectArrayMap trim() {
    // Dropping both arrays means the next insert reallocates them, typed to that key's class.
    if (isEmpty()) {
      keys = null;
      values = null;
    } else if (size != keys.length) {
      Object[] keys, values;

      // Keeps each array's component type. Example: size 3 in a 32-slot Integer[] gives a 3-slot
      // Integer[], and the next insert grows it by growth.
      keys = (Object[]) Array.newInstance(this.keys.getClass().getComponentType(), size);
      values = (Object[]) Array.newInstance(this.values.getClass().getComponentType(), keys.length);

      System.arraycopy(this.keys, 0, keys, 0, keys.length);
      System.arraycopy(this.values, 0, values, 0, keys.length);

      this.keys = keys;
      this.values = values;
    }

    return this;
  }

  private void insertAt(Object keyValue, Object newValue, int i) {
    for (;;) {
      if (keys == null) {
        // The first insert types keys to the new key's runtime class, e.g. Integer[] of growth
        // slots for Integer keys.
        keys = (Object[]) Array.newInstance(keyValue.getClass(), growth);
        values = new Object[keys.length];
        break;
      } else if (keys.length == size) {
        Object[] keys, values;

        keys = (Object[]) Array.newInstance(this.keys.getClass().getComponentType(), this.keys.length + growth);
        values = new Object[keys.length];

        System.arraycopy(this.keys, 0, keys, 0, size);
        System.arraycopy(this.values, 0, values, 0, size);

        this.keys = keys;
        this.values = values;
        continue;
      } else if (i != size) {
        int j, k;

        j = i + 1;
        k = size - i;
        System.arraycopy(keys, i, keys, j, k);
        System.arraycopy(values, i, values, j, k);
      }

      break;
    }

    // The value is stored first; storing the key can fail with ArrayStoreException when its class
    // does not fit the key array.
    values[i] = newValue;
    try {
      keys[i] = keyValue;
    } catch (ArrayStoreException e) {
      Object[] keys;
      Class componentType;
      Class keyClass;

      // widen the key array to a common superclass of the stored keys and the new key
      keyClass = keyValue.getClass();
      componentType = this.keys.getClass().getComponentType();
      // Climbs the superclass chain until one accepts the new key, e.g. Integer[] plus a Long key
      // widens to Number[]. If the chain ends first, the original exception is rethrown.
      while (!componentType.isAssignableFrom(keyClass))
        if ((componentType = componentType.getSuperclass()) == null)
          throw e;

      // The widened array keeps the old length, and the value slot was already filled above.
      keys = (Object[]) Array.newInstance(componentType, this.keys.length);
      System.arraycopy(this.keys, 0, keys, 0, keys.length);
      keys[i] = keyValue;
      this.keys = keys;
    }

    size++;
  }

  @Override
  public final ObjectArrayMap putAll(Table source) {
    if (source instanceof ObjectArrayMap) {
      ObjectArrayMap map = (ObjectArrayMap) source;

      // Example: this map holds 1 entry and the source 3. The source's 3 are copied in, then the 1
      // old key is added only if absent, giving 3 or 4 entries.
      if (size < map.size) {
        Object[] prevKeys, prevValues;
        int prevSize;

        // take over the larger map's arrays, then re-insert the previous entries
        prevKeys = keys;
        prevValues = values;
        prevSize = size;
        if (keys == null) {
          // An empty receiver types its key array as the other map's, which holds all its keys.
          keys = (Object[]) Array.newInstance(map.keys.getClass().getComponentType(), map.size);
        } else {
          // A key class that cannot hold the other map's keys gives way to theirs; re-inserting
          // this map's keys below then widens it as insertAt does.
          Object[] typed = keys.getClass().getComponentType().isAssignableFrom(
              map.keys.getClass().getComponentType()) ? keys : map.keys;
          keys = (Object[]) Array.newInstance(typed.getClass().getComponentType(), map.size);
        }
        // The new arrays have exactly the source's size, so the first re-insertion grows them by
        // this map's growth.
        values = new Object[map.size];

        // size must be set before the re-insert loop, since indexOf and set search only the first
        // size slots.
        size = map.size;
        System.arraycopy(map.keys, 0, keys, 0, map.size);
        System.arraycopy(map.values, 0, values, 0, map.size);
        // The source's values win, as in the other branch: only keys it lacks are re-inserted.
        for (int i = prevSize; --i >= 0;) {
          if (indexOf(prevKeys[i]) < 0)
            set(prevKeys[i], prevValues[i]);
        }
      } else
        for (int i = map.size; --i >= 0;)
          set(map.keys[i], map.values[i]);
    } else
      JsonMap.copyEntries(this, source);

    return this;
  }

  @Override
  public final Object get(Object lookupData) {
    int i;

    if ((i = indexOf(lookupData)) >= 0)
      return values[i];

    return null;
  }

  @Override
  public boolean equals(Object o) {
    // Two IndexedTables are compared pair by pair over their live entries only.
    return JsonMap.equalsContent(this, o);
  }

  /**
   * Number of slots added each time the arrays fill.
   */
  int growth;

  private final KeyComparator comparator;

  /**
   * The first size slots must stay in search order, because binary search depends on it; slots
   * past size may hold leftovers.
   */
  public Object[] keys;

  public Object[] values;

  /**
   * Count of live entries at the front of keys and values.
   */
  public int size;

  @Override
  public final Iterable iterate() {
    // The remover is made on first use and reused for later iterations.
    return new ArrayIterable(keys, size, keyRemover == null ?
        keyRemover = new KeyRemover(this) : keyRemover);
  }

  private BinaryOp keyRemover;

  @Override
  public final Object[] keysToArray(Object[] retain) {
    // A large enough array gets the live keys from index 0. Otherwise the internal keys array
    // itself is returned, and it may be longer than size or null when empty.
    if (retain != null && retain.length >= size) {
      System.arraycopy(keys, 0, retain, 0, size);
      return retain;
    }

    return keys;
  }

  @Override
  public final boolean containsKey(Object lookupData) {
    return indexOf(lookupData) >= 0;
  }

  @Override
  public final Object remove(Object lookupData) {
    int i;

    if ((i = indexOf(lookupData)) >= 0)
      return removeAt(i);

    return null;
  }

  /**
   *
   * @param index
   * @return dropped value
   */
  public final Object removeAt(int index) {
    Object returnValue;

    returnValue = values[index];
    int j;
    // Moves every later slot of the full array, not only the live ones, one place left. Example:
    // index 1 in a length-4 array copies slots 2 and 3 into 1 and 2.
    System.arraycopy(keys, j = index + 1, keys, index, keys.length - j);
    System.arraycopy(values, j, values, index, keys.length - j);
    size--;
    return returnValue;
  }

  @Override
  public final int size() {
    return size;
  }

  @Override
  public final boolean isEmpty() {
    return size == 0;
  }

  @Override
  public final Object keyAt(int index) {
    return keys[index];
  }

  @Override
  public final Object valueAt(int index) {
    return values[index];
  }
}
