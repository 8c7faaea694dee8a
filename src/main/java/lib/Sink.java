package lib;

/**
 * Buffer that also exposes its ends and membership.
 */
public interface Sink extends Sequential, Buffer2 {
  boolean contains(Object target);
}
