/*
 * Per-element callback for array formatting: each element goes through LogFormatter.appendValue
 * with the array as parent, so an element that is the array itself prints as text.
 */
package lib;

final class ArrayFormatCallback
  implements IndexVisitor
{
  private final CharBuilder out;
  private final Object source;
  private final int depth;

  ArrayFormatCallback(CharBuilder out, Object source, int depth)
  {
    this.out = out;
    this.source = source;
    this.depth = depth;
  }

  @Override
  public final void accept(int index, Object array, Object element) {
    LogFormatter.appendValue(element, this.out, this.source, this.depth);
  }
}
