/*
 * Contract in which put returns the previous value while set and putAll return the table. It also
 * covers lookup, key test, removal, size and export of keys into an array.
 */
package lib;

/**
 * key-value table
 */
public interface Table extends Streamable {
  Object put(Object k, Object v);

  Table set(Object k, Object v);

  Table putAll(Table source);

  Object get(Object key);

  boolean containsKey(Object key);

  Object remove(Object key);

  int size();

  boolean isEmpty();

  Object[] keysToArray(Object[] retain);
}
