package lib;

/**
 * Ordering of keys for sorted tables and searches: negative, zero or positive as a sorts before,
 * equal to or after b.
 */
public interface KeyComparator {
  /**
   * Sorted tables and searches need the same order on every call.
   */
  int compare(Object a, Object b);
}
