/*
 * Minimal queue access: test for emptiness, look at the head, or remove and return it.
 */
package lib;

public interface QueueView {
  boolean isEmpty();

  Object peek();

  Object poll();
}
