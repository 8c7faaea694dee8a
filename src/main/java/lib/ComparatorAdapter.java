package lib;

import java.util.Comparator;

/**
 * Lets a KeyComparator order elements wherever a java.util.Comparator is required.
 */
final class ComparatorAdapter implements Comparator {
  private final KeyComparator delegate;

  public ComparatorAdapter(KeyComparator delegate) {
    this.delegate = delegate;
  }

  @Override
  public final int compare(Object first, Object second) {
    return this.delegate.compare(first, second);
  }
}
