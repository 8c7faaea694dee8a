package lib;

/**
 * Element queue that also exposes its first and last elements and a membership test.
 */
public interface Sink extends Sequential, ElementQueue {
  boolean contains(Object target);
}
