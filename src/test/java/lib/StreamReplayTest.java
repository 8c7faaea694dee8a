package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamReplayTest
{
  @TempDir
  Path tmp;

  @Test
  void charsetSniffingReplaysShortAndLongFiles() throws Exception
  {
    // under 4 bytes the source ends inside the sniffed mark, and reset must replay it
    File tiny = Files.write(tmp.resolve("tiny.txt"), "hi".getBytes(StandardCharsets.US_ASCII)).toFile();
    assertEquals("hi", FileUtils.readString(tiny, null, false));
    byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'c', (byte) 0xC3, (byte) 0xA9, '!' };
    File text = Files.write(tmp.resolve("bom.txt"), bom).toFile();
    assertEquals("c\u00e9!", FileUtils.readString(text, null, false));
  }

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
    assertEquals(2, queue.readInto(got, 0, 4));
    assertEquals(9, got[0]);
    assertEquals(8, got[1]);
    queue.close();
    assertEquals(-1, queue.read());
  }
}
