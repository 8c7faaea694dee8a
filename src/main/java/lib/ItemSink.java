/*
 * Visitor that appends each visited value to the wrapped JsonArray, ignoring index and key.
 */
package lib;

public final class ItemSink
  implements IndexVisitor
{
  private JsonArray array;

  public ItemSink(JsonArray array)
  {
    this.array = array;
  }

  @Override
  public final void accept(int index, Object key, Object value)
  {
    this.array.list.add(value);
  }
}
