/*
 * Table whose set, putAll and clear return the table itself for chaining, and which also offers
 * entry and value views.
 */
package lib;

public interface MutableTable extends Table {
  MutableTable set(Object o, Object v);

  MutableTable putAll(Table source);

  /**
   *
   * @return this
   */
  MutableTable clear();

  Iterable entries();

  Iterable values();
}
