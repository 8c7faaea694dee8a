/*
 * Implements MutableTable over a java.util.Map whose kind is picked by an integer type code at
 * construction, and forwards reads and writes to that map. Two static helpers work across all
 * Table kinds. equalsContent compares entries with a Map or another Table, and copyEntries copies
 * entries by the most direct route each source kind offers. equals and putAll use Map operations
 * directly when the other side is a JsonMap or Map, and fall back to these helpers otherwise.
 */
package lib;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class JsonMap implements MutableTable
{
    /**
     * Public and final, so callers may read or change the backing map directly, bypassing this
     * class.
     */
    public final Map map;
    /**
     * Holds the code passed at construction. Reassigning it rebuilds nothing, but it changes what
     * JsonObject.getFlags reports, since that method tests for 4.
     */
    public int type;

    /**
     * Sizes are compared first, so a one-way walk over obj1's keys is enough: with equal sizes, if
     * every obj1 key is in obj2 with an equal value, the contents match. A key must be present in
     * obj2 even when obj1 maps it to null, so a null value does not equal a missing key. Anything
     * other than a Map or Table gives false.
     */
    static boolean equalsContent(Table obj1, Object obj2) {
        if (obj2 instanceof Map) {
            Table m1 = obj1;
            Map m2 = (Map) obj2;
            if (obj1.size() != m2.size()) {
                return false;
            }
            // IndexedTables are walked by position instead of by key iterator.
            if (m1 instanceof IndexedTable) {
                IndexedTable m3 = (IndexedTable) m1;
                int i = 0, n = m3.size();
                while (i < n) {
                    Object key;
                    if (!m2.containsKey(key = m3.keyAt(i))) {
                        return false;
                    }
                    Object value1 = m3.get(m3.keyAt(i)), value2 = m2.get(m3.keyAt(i));
                    // These two checks make value comparison null-aware: null equals only null,
                    // and otherwise value1.equals decides.
                    if (value1 == null && value2 != null) {
                        return false;
                    }
                    if (value1 != null && !value1.equals(value2)) {
                        return false;
                    }
                    ++i;
                }
            }
            else {
                Object value1, value2;
                for (Object key : m1.iterate()) {
                    if (!m2.containsKey(key)) {
                        return false;
                    }
                    value1 = m1.get(key);
                    value2 = m2.get(key);
                    if (value1 == null && value2 != null) {
                        return false;
                    }
                    if (value1 != null && !value1.equals(value2)) {
                        return false;
                    }
                }
            }
            return true;
        }
        else if (obj2 instanceof Table) {
            Table m1 = obj1;
            Table m2 = (Table) obj2;
            if (obj1.size() != m2.size()) {
                return false;
            }
            {
                if (m1 instanceof IndexedTable) {
                    IndexedTable m3 = (IndexedTable) m1;
                    // Two IndexedTables compare position by position, so the same pairs in another
                    // order are unequal here.
                    if (m2 instanceof IndexedTable) {
                        IndexedTable other = (IndexedTable) m2;
                        int i = 0, n = m3.size();
                        while (i < n) {
                            if (!m3.keyAt(i).equals(other.keyAt(i))) {
                                return false;
                            }
                            if (m3.valueAt(i) == null && other.valueAt(i) != null) {
                                return false;
                            }
                            if (m3.valueAt(i) != null && !m3.valueAt(i).equals(other.valueAt(i))) {
                                return false;
                            }
                            ++i;
                        }
                    }
                    else {
                        // Against a non-indexed Table, keys are looked up, so entry order does not
                        // matter.
                        int i = 0, n = m3.size();
                        while (i < n) {
                            if (!m2.containsKey(m3.keyAt(i))) {
                                return false;
                            }
                            Object value1 = m3.get(m3.keyAt(i)), value2 = m2.get(m3.keyAt(i));
                            if (value1 == null && value2 != null) {
                                return false;
                            }
                            if (value1 != null && !value1.equals(value2)) {
                                return false;
                            }
                            ++i;
                        }
                    }
                }
                else {
                    for (Object key : m1.iterate()) {
                        if (!m2.containsKey(key)) {
                            return false;
                        }
                        Object value1 = m1.get(key), value2 = m2.get(key);
                        if (value1 == null && value2 != null) {
                            return false;
                        }
                        if (value1 != null && !value1.equals(value2)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Copies every entry of source into target. EntryMap entries go through put and all other
     * kinds through set, so target's rules for those methods apply. For an IntKeyMultiMap, the
     * tables and each table's slots are walked from the highest index down, so a target that keeps
     * order receives them in that reverse order.
     */
    public static void copyEntries(Table target, Table source) {
        if (source instanceof IndexedTable) {
            IndexedTable indexed = (IndexedTable) source;
            int i = 0, len = indexed.size();
            while (i < len) {
                target.set(indexed.keyAt(i), indexed.valueAt(i));
                ++i;
            }
        }
        else if (source instanceof EntryMap) {
            for (KeyValuePair e : (Iterable<KeyValuePair>) ((EntryMap) source).rawEntries()) {
                target.put(e.getKey(), e.getValue());
            }
        }
        else if (source instanceof IntKeyMultiMap) {
            IntKeyMultiMap multiMap = (IntKeyMultiMap) source;
            int i = multiMap.tables.length;
            while (--i >= 0) {
                int j = multiMap.sizeAt(i);
                while (--j >= 0) {
                    target.set(multiMap.keyAt(i, j), multiMap.valueAt(i, j));
                }
            }
        }
        else {
            for (Object key : source.iterate()) {
                target.set(key, source.get(key));
            }
        }
    }

    public JsonMap() {
        this(-1);
    }

    public JsonMap(int type) {
        this(type, -1);
    }

    public JsonMap(int type, int hint) {
        this(type, hint, null);
    }

    public JsonMap(int type, int hint, SpanVisitor callback) {
        this(type, hint, callback, null);
    }

    /**
     * A hint of zero or less becomes 16. The hint sizes the hash-based maps and LruMap, while the
     * TreeMap and ConcurrentSkipListMap cases ignore it. The callback reaches only LruMap.
     */
    private JsonMap(int type, int hint, SpanVisitor callback, KeyComparator strategy) {
        this.type = type;
        if (hint <= 0) {
            hint = 16;
        }
        // The type code selects the backing map implementation.
        switch (type) {
            // Type 4 keeps insertion order, and JsonObject reports flag 2 for this type when
            // parsing.
            case 4:
                map = new LinkedHashMap(hint);
                break;
            case 5:
            case 7:
                // Types 5 and 7 share LruMap and differ only by its boolean argument, true
                // for 7.
                map = new LruMap(hint, type == 7, callback);
                break;
            // Access order: a get moves the key to the end of iteration order.
            case 6:
                map = new LinkedHashMap(hint, 0.75f, true);
                break;
            case 8:
                // Types 8 and 9 sort keys, by natural order unless a key comparator supplies the
                // comparator.
                if (strategy == null) {
                    map = new TreeMap();
                }
                else {
                    map = new TreeMap(new ComparatorAdapter(strategy));
                }
                break;
            case 9:
                if (strategy == null) {
                    map = new ConcurrentSkipListMap();
                }
                else {
                    map = new ConcurrentSkipListMap(new ComparatorAdapter(strategy));
                }
                break;
            case 11:
                map = new ConcurrentHashMap(hint);
                break;
            // Any other code, including the default -1 and the 1 that JsonObject uses, gives a
            // HashMap with no defined order.
            default:
                map = new HashMap(hint);
                break;
        }
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public JsonMap clear2() {
        map.clear();
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Map.equals compares entry sets regardless of the backing kind, so a TreeMap-backed and a
        // HashMap-backed map with the same pairs are equal.
        if (o instanceof JsonMap) {
            return map.equals(((JsonMap) o).map);
        }
        if (o instanceof Map) {
            return map.equals(o);
        }
        return equalsContent(this, o);
    }

    @Override
    public final Iterable entries() {
        return map.entrySet();
    }

    @Override
    public final boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public final JsonMap set(Object key, Object value) {
        put(key, value);
        return this;
    }

    @Override
    public final Object put(Object key, Object value) {
        return map.put(key, value);
    }

    private JsonMap putAllFrom(Table entries) {
        if (entries instanceof JsonMap) {
            map.putAll(((JsonMap) entries).map);
        }
        else {
            copyEntries(this, entries);
        }
        return this;
    }

    @Override
    public final Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public final int size() {
        return map.size();
    }

    @Override
    public final boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public final Iterable iterate() {
        return map.keySet();
    }

    @Override
    public final Iterable values() {
        return map.values();
    }

    @Override
    public final Object[] keysToArray(Object[] array) {
        return map.keySet().toArray(array);
    }

    @Override
    public final MutableTable putAll(Table entries) {
        return putAllFrom(entries);
    }

    @Override
    public MutableTable clear() {
        return clear2();
    }
}
