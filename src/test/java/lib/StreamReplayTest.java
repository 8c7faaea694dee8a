package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamReplayTest
{
  @Test
  void chunkQueueDropsTheHalfReadChunkOnFlushAndEndsOnClose()
  {
    ChunkQueueInputStream queue = new ChunkQueueInputStream();
    BytePipe pipe = queue;
    pipe.writeBytes(new byte[] { 1, 2, 3, 4 }, 4);
    assertEquals(1, queue.read());
    pipe.flushAll();
    pipe.writeBytes(new byte[] { 9, 8, 0 }, 2);
    byte[] got = new byte[4];
    // Four bytes are asked for but two come back. The 2, 3 and 4 left of the first chunk were
    // dropped, and the third byte was never queued.
    assertEquals(2, queue.readInto(got, 0, 4));
    assertEquals(9, got[0]);
    assertEquals(8, got[1]);
    queue.close();
    assertEquals(-1, queue.read());
  }

  private static final byte[] FIVE = { 1, 2, 3, 4, 5 };

  @Test
  void copierRunsFromAByteSource()
  {
    ByteArrayBuilder out = new ByteArrayBuilder();
    new StreamUtils(new ByteArraySource(FIVE), out, new byte[2], null, null).run();
    assertArrayEquals(FIVE, out.toByteArray());
  }

  @Test
  void fixedCopyFromAByteSourceReadsNoMoreThanTheBufferHolds()
  {
    ByteArrayBuilder out = new ByteArrayBuilder();
    // The 2-byte buffer is smaller than the 5 bytes copied, so the copy must go in chunks.
    StreamUtils.copyFixed(new ByteArraySource(FIVE), out, new byte[2], 5);
    assertArrayEquals(FIVE, out.toByteArray());
  }

  @Test
  void limitedStreamSkipsNothingPastItsLimit() throws IOException
  {
    LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(FIVE), 2);
    // skip(4) stops at the limit of 2 although the stream holds 5 bytes.
    assertEquals(2, in.skip(4));
    assertEquals(0, in.skip(1));
  }

  @Test
  void fileSourceResetsToAMarkSetInsideItsBuffer(@TempDir Path dir) throws IOException
  {
    Path file = Files.write(dir.resolve("five"), FIVE);
    RandomAccessFileInputStream in = new RandomAccessFileInputStream(new RandomAccessFile(file.toFile(), "r"));
    // Loading the first 4 bytes puts the mark and reset below inside that buffer.
    in.fillBuffer(4);
    assertEquals(1, in.read());
    in.mark(4);
    assertEquals(2, in.read());
    in.reset();
    assertEquals(2, in.read());
    in.close();
  }

  @Test
  void throttledWriteFailsWhenInterruptedAndKeepsTheInterrupt() throws IOException
  {
    ThrottledOutputStream out = new ThrottledOutputStream(new ByteArrayOutputStream());
    out.allowedBytes = 1;
    out.write(FIVE, 0, 5);
    Thread.currentThread().interrupt();
    assertThrows(InterruptedIOException.class, () -> out.write(FIVE, 0, 5));
    // Thread.interrupted also clears the flag, so later tests run uninterrupted.
    assertTrue(Thread.interrupted());
  }
}
