/*
 * Callback that reads its key argument as an integer position, removes the entry there from an
 * ObjectArrayMap and returns the map's new size.
 */
package lib;

final class KeyRemover implements BinaryOp {
  private ObjectArrayMap map;

  KeyRemover(ObjectArrayMap map) {
    this.map = map;
  }

  @Override
  public final Object apply(Object key, Object value) {
    map.removeAt(((Integer) key).intValue());
    return map.size;
  }
}
