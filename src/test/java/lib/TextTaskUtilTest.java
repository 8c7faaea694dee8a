package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicIntegerArray;
import org.junit.jupiter.api.Test;

class TextTaskUtilTest
{
  @Test
  void runParallelVisitsEveryIndexOnce()
  {
    // With no pool and with a pool, each of the 1000 indices must be hit exactly once.
    for (WorkerPool pool : new WorkerPool[] { null, new WorkerPool(3, "test", true, 0, 0, false, null) }) {
      AtomicIntegerArray hits = new AtomicIntegerArray(1000);
      assertTrue(TaskUtil.runParallel(0, 1000, pool, (i, a, b) -> hits.incrementAndGet(i)));
      for (int i = 0; i < hits.length(); i++) {
        assertEquals(1, hits.get(i), "index " + i);
      }
    }
  }

  @Test
  void aFailingChunkIsRethrownToTheCaller()
  {
    WorkerPool pool = new WorkerPool(4, "fail", true, 0, 0, false, null);
    assertThrows(IllegalStateException.class, () -> TaskUtil.runParallel(0, 100, pool, (i, a, b) -> {
      if (i == 3) {
        throw new IllegalStateException();
      }
    }));
  }

  @Test
  void aCoreClassIsLoadedByAPlatformLoader()
  {
    assertTrue(TaskUtil.isTrustedLoader(String.class, null));
    assertFalse(TaskUtil.isTrustedLoader(String.class, "lib."));
  }

  @Test
  void theEntryClassNameMatchesByContent()
  {
    StackTraceElement[] ste = Thread.currentThread().getStackTrace();
    // new String gives an equal but distinct object, so a reference comparison would fail here.
    assertTrue(TaskUtil.isCalledFrom(new String(ste[ste.length - 1].getClassName()), null));
  }
}
