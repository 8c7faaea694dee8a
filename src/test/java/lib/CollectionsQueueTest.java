package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.Test;

class CollectionsQueueTest {

  @Test
  void boundedQueueKeepsNewestWithinCapacity() {
    List<Object> evicted = new ArrayList<>();
    // Capacity 3; the callback gets each item pushed out.
    Sink window = new BoundedBlockingQueue(3, (i, item, none) -> evicted.add(item));
    for (int i = 1; i <= 5; i++) {
      // Five adds keep 3, 4, 5 and push out 1 then 2.
      window.add(i);
    }
    assertEquals(3, window.size());
    assertEquals(3, window.first());
    assertEquals(5, window.last());
    assertEquals(List.of(1, 2), evicted);
  }

  @Test
  void queueSizeFollowsIteratorRemoval() {
    ElementQueue queue = new QueueBuffer();
    queue.add("a").add("b");
    Iterator it = queue.iterate().iterator();
    it.next();
    // Removal through the iterator must lower size.
    it.remove();
    assertEquals(1, queue.size());
    assertEquals("b", queue.poll());
    assertEquals(0, queue.size());
  }

  @Test
  void growingQueueWaitsForAnElement() {
    ElementQueue queue = new QueueBuffer();
    queue.add("a");
    // The element is already there, so it comes back without waiting out the 10.
    assertEquals("a", queue.pollTimeout(10));
  }

  @Test
  void queueEqualsACollectionWithTheSameElements() {
    ElementQueue queue = new QueueBuffer();
    queue.add("a").add("b");
    // A queue equals any list holding the same elements in the same order.
    assertTrue(queue.equals(List.of("a", "b")));
  }
}
