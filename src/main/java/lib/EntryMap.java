/*
 * Keeps key-value pairs as SimplePair entries in an ElementQueue, in insertion order, and answers
 * every lookup by a linear scan. Because put only appends, a repeated key adds a second pair, and
 * get, containsKey and remove act on the earliest match. The same store also serves as a queue, so
 * poll and peek hand out whole pairs, oldest first.
 */
package lib;

import java.lang.reflect.Array;
import java.util.Iterator;

public final class EntryMap implements MutableTable, SizedQueueView {
  private EntryMap(ElementQueue store) {
    this.store = store;
  }

  /**
   * Create new EntryMap backed by an unbounded queue buffer
   */
  public EntryMap() {
    this(new QueueBuffer(0));
  }

  public final void putEntry(Object key, Object value) {
    // No check for an existing key is made here, so the store's size counts duplicate keys too.
    store.offer(new SimplePair(key, value));
  }

  @Override
  public final Object put(Object key, Object value) {
    putEntry(key, value);
    // Returns null even if the key was already present, since no earlier value is replaced.
    return null;
  }

  @Override
  public final Object get(Object key) {
    for (SimplePair pair : (Iterable<SimplePair>) rawEntries()) {
      if (pair.getKey().equals(key)) {
        return pair.getValue();
      }
    }

    return null;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof EntryMap) {
      return store.equals(((EntryMap) o).store);
    }

    // Against any other type, equality is decided by comparing content.
    return JsonMap.equalsContent(this, o);
  }

  @Override
  public final Iterable entries() {
    return CollectionUtil.asIterable(rawEntries().iterator());
  }

  @Override
  public final Iterable iterate() {
    // The Iterable wraps the single iterator created here, so it can be walked only once.
    return new KeyIterable(rawEntries().iterator());
  }

  @Override
  public final Iterable values() {
    return new ValueIterable(rawEntries().iterator());
  }

  @Override
  public final Object[] keysToArray(Object[] retain) {
    int idx = 0;
    // A too-short array is replaced by a new one of the same component type. Otherwise keys fill
    // the array from index 0. Example: a length-0 String[] with size 3 yields a new String[3].
    Object[] retain1 = retain.length < size() ? (Object[]) Array.newInstance(retain.getClass().getComponentType(), size()) : retain;
    for (SimplePair pair : (Iterable<SimplePair>) rawEntries()) {
      retain1[idx++] = pair.getKey();
    }
    return retain1;
  }

  @Override
  public final boolean containsKey(Object lookup) {
    for (SimplePair pair : (Iterable<SimplePair>) rawEntries()) {
      if (pair.getKey().equals(lookup)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public final Object remove(Object key) {
    Iterator iterator = rawEntries().iterator();
    while (iterator.hasNext()) {
      SimplePair pair = (SimplePair) iterator.next();
      if (pair.getKey().equals(key)) {
        Object value = pair.getValue();
        // Removing through the store's iterator drops only this first matching pair.
        iterator.remove();
        return value;
      }
    }

    return null;
  }

  @Override
  public final int size() {
    return store.size();
  }

  @Override
  public final EntryMap clear() {
    store.clear();
    return this;
  }

  @Override
  public final boolean isEmpty() {
    return store.isEmpty();
  }

  public final Iterable rawEntries() {
    return store.iterate();
  }

  @Override
  public final Object poll() {
    // Returns the oldest SimplePair, not a value, and removes it from the map.
    return store.poll();
  }

  @Override
  public final MutableTable putAll(Table source) {
    JsonMap.copyEntries(this, source);
    return this;
  }

  @Override
  public final Object peek() {
    return store.peek();
  }

  @Override
  public final MutableTable set(Object key, Object value) {
    putEntry(key, value);
    return this;
  }

  private final ElementQueue store;
}
