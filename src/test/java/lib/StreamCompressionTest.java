package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;

class StreamCompressionTest
{
  private static byte[] sample()
  {
    // text-like data: compressible, with repeats far apart and some noise
    byte[] data = new byte[70_000];
    // The fixed seed gives the same sample on every run.
    Random r = new Random(5);
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (r.nextInt(8) == 0 ? r.nextInt(256) : 'a' + (i % 23));
    }
    return data;
  }

  private static byte[] gzip(byte[] data, int level) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GzipOutputStream gz = new GzipOutputStream(out, level);
    gz.write(data, 0, data.length);
    gz.execute();
    gz.close();
    return out.toByteArray();
  }

  @Test
  void gzipAtChosenLevelReadsBackWithJavaUtilZip() throws IOException
  {
    byte[] data = sample();
    byte[] stored = gzip(data, 0), best = gzip(data, 9);
    // Level 0 stores the data uncompressed, so the header and trailer make the output longer than
    // the input.
    assertTrue(stored.length > data.length, "level 0 stores");
    assertTrue(best.length < data.length / 2, "level 9 compresses");
    for (byte[] packed : new byte[][] { stored, best }) {
      // java.util.zip reads both back and checks the CRC and length in the gzip trailer.
      assertArrayEquals(data, StreamUtils.readAll(new GZIPInputStream(new ByteArrayInputStream(packed)), true));
    }
  }

  private static byte[] deflate(byte[] data, int level) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZlibOutputStream z = new ZlibOutputStream(out, level);
    z.write(data, 0, data.length);
    z.execute();
    // bytes after the zlib stream: the reader must end at the last block, not at the input's end
    out.write(new byte[64]);
    return out.toByteArray();
  }

  @Test
  void bufferedDataReaderInflatesToEndAndChecksTheTrailer() throws IOException
  {
    byte[] data = sample();
    for (int level : new int[] { 0, 9 }) {
      ZlibInputStream in = new ZlibInputStream(new ByteArrayInputStream(deflate(data, level)), true);
      byte[] back = new byte[data.length];
      StreamUtils.readBlock(in, back, 0, back.length, true);
      assertArrayEquals(data, back, "level " + level);
      // -1 while 64 padding bytes still follow shows the reader stops at the end of the zlib
      // stream.
      assertEquals(-1, in.read(), "end after the last block");
    }
    byte[] bad = deflate(data, 6);
    // Index length - 65 is the last byte before the 64 padding bytes. It lies in the Adler-32
    // trailer, so only the checksum breaks.
    bad[bad.length - 65] ^= 1;
    ZlibInputStream in = new ZlibInputStream(new ByteArrayInputStream(bad), true);
    assertThrows(IOException.class, () -> StreamUtils.readAll(new WrappingInputStream(in, true), true));
  }
}
