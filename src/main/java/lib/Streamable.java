/*
 * Anything that can hand out an Iterable over its contents.
 */
package lib;

public interface Streamable {
  Iterable iterate();
}
