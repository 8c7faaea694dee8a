package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class CollectionsMapTest {

  @Test
  void arrayMapComparesLiveEntriesAndPutAllLetsSourceWin() {
    ObjectArrayMap small = new ObjectArrayMap(4), big = new ObjectArrayMap(64);
    // Entries are set in opposite orders, so equality must not depend on order.
    small.set("b", 1).set("a", null);
    big.set("a", null).set("b", 1);
    // same pairs, different spare capacity, a null value
    assertEquals(small, big);

    ObjectArrayMap target = new ObjectArrayMap();
    target.set("a", "old");
    ObjectArrayMap source = new ObjectArrayMap();
    source.set("a", "new").set("b", 2L).set("c", 3.0);
    // The source wins for "a", and b and c are added, giving 3 entries.
    target.putAll(source);
    assertEquals(3, target.size());
    assertEquals("new", target.get("a"));
    assertEquals(2L, target.get("b"));

    ObjectArrayMap empty = new ObjectArrayMap();
    empty.putAll(source);
    // A map filled by putAll must still accept a new key.
    empty.set("d", "text");
    assertEquals("text", empty.get("d"));
  }

  @Test
  void multiMapClearLeavesItEmpty() {
    IntKeyMultiMap map = new IntKeyMultiMap(2);
    // clear after two entries must leave no size and no value.
    map.setValue(1, "a").setValue(6, "b").clear();
    assertEquals(0, map.size());
    assertEquals(null, map.lookup(1));
  }

  @Test
  void equalPairsHashAlike() {
    // Equal pairs must also hash equally to collapse into one set entry.
    assertEquals(1, new HashSet<>(List.of(new KeyValuePair("k", 1), new KeyValuePair("k", 1))).size());
  }

  /** Orders numbers of any class by value, so one map can hold Integer and Long keys. */
  private static final KeyComparator BY_VALUE =
      (a, b) -> Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());

  @Test
  void emptyArrayMapTakesInKeysOfMixedClasses() {
    // Capacity 0, and Integer and Long keys found through the value comparator.
    ObjectArrayMap source = new ObjectArrayMap(0, BY_VALUE), empty = new ObjectArrayMap(0, BY_VALUE);
    source.set(1, "a").set(2L, "b");
    empty.putAll(source);
    assertEquals("b", empty.get(2L));
  }

  @Test
  void arrayMapTakesInALargerMapWithKeysOfAnotherClass() {
    ObjectArrayMap source = new ObjectArrayMap(0, BY_VALUE), target = new ObjectArrayMap(0, BY_VALUE);
    source.set(1, "a").set(2, "b");
    // The target holds 1 entry and takes in 2, with keys of another class.
    target.set(5L, "x").putAll(source);
    assertEquals(3, target.size());
    assertEquals("x", target.get(5L));
    assertEquals("b", target.get(2));
  }

  @Test
  void historyReportIsNotBrokenByATickStoredMeanwhile() throws Exception {
    CountDownLatch ticks = new CountDownLatch(3);
    Timer timer = new Timer(true);
    HistoryCollector history = new HistoryCollector(timer, (i, samples, tag) -> ticks.countDown(), null, 0L, 1, 5, 5, 1000);
    // Waits for three ticks so that history exists before the report is built.
    assertTrue(ticks.await(5, TimeUnit.SECONDS));
    ListSequence rows = new ListSequence();
    // each row added waits while the timer goes on storing ticks
    Sequence slow = (Sequence) Proxy.newProxyInstance(Sequence.class.getClassLoader(), new Class<?>[] {Sequence.class},
        (proxy, method, args) -> {
          if (method.getName().equals("add"))
            Thread.sleep(50);
          return method.invoke(rows, args);
        });
    history.toReport(new JsonArray(slow));
    timer.cancel();
    // The report finishes, with rows, despite ticks stored while it ran.
    assertTrue(rows.size() >= 2);
  }
}
