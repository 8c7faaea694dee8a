/*
 * Subinterface of IndexedTable that adds no members of its own.
 */
package lib;

public interface ObjectMap extends IndexedTable {
}
