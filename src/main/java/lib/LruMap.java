/*
 * LinkedHashMap capped at the given size. After an insert pushes size past maxSize, the eldest
 * entry is removed and its value and key go to the listener when one is set. With accessOrder set,
 * reads refresh an entry's age, so the least recently used entry goes first.
 */
package lib;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruMap extends LinkedHashMap {
    private final int maxSize;
    private SpanVisitor evictionListener;

    public LruMap(int size, boolean accessOrder, SpanVisitor listener) {
        super(size, 0.75F, accessOrder);
        this.maxSize = size;
        this.evictionListener = listener;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry eldest) {
        if (size() > this.maxSize) {
            if (this.evictionListener != null) {
                this.evictionListener.accept(0, eldest.getValue(),
                        eldest.getKey());
            }
            return true;
        }
        return false;
    }
}
