/*
 * Callback taking an index and two objects; the fill, match and mask workers read only the index.
 */
package lib;

public interface Visitor {
    void accept(int index, Object first, Object second);
}
