package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CollectionsMapTest {

  @Test
  void arrayMapComparesLiveEntriesAndPutAllLetsSourceWin() {
    ObjectArrayMap small = new ObjectArrayMap(4), big = new ObjectArrayMap(64);
    small.set("b", 1).set("a", null);
    big.set("a", null).set("b", 1);
    // same pairs, different spare capacity, a null value
    assertEquals(small, big);

    ObjectArrayMap target = new ObjectArrayMap();
    target.set("a", "old");
    ObjectArrayMap source = new ObjectArrayMap();
    source.set("a", "new").set("b", 2L).set("c", 3.0);
    target.putAll(source);
    assertEquals(3, target.size());
    assertEquals("new", target.get("a"));
    assertEquals(2L, target.get("b"));

    ObjectArrayMap empty = new ObjectArrayMap();
    empty.putAll(source);
    empty.set("d", "text");
    assertEquals("text", empty.get("d"));
  }
}
