/*
 * Access to the first and last elements of an ordered container.
 */
package lib;

public interface Sequential {
  Object first();

  Object last();
}
