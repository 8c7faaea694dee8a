package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class StreamSealedTest
{
  private static final byte[] KEY = "shared secret key".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] BODY = "a sealed message, read back whole".getBytes(StandardCharsets.US_ASCII);

  private static byte[] seal(byte[] key) throws IOException
  {
    ByteArrayBuilder out = new ByteArrayBuilder();
    ByteSink sealed = FilteredTokenReader.seal(out, key, key.length);
    sealed.write(BODY);
    sealed.flush();
    return out.toByteArray();
  }

  private static ByteSource open(byte[] sealed, byte[] key, long maxAgeMillis)
  {
    return ImageMath.openVerified(new ByteArraySource(sealed), maxAgeMillis, key, key.length);
  }

  @Test
  void readsBackWholeWithTheRightKey() throws IOException
  {
    ByteSource in = open(seal(KEY), KEY, 60_000);
    ByteArrayBuilder back = new ByteArrayBuilder();
    StreamUtils.copyFixed(in, back, new byte[BODY.length], BODY.length);
    assertArrayEquals(BODY, back.toByteArray());
    // the stream ends there: a fixed copy past the end fails instead of waiting for more
    assertTimeoutPreemptively(Duration.ofSeconds(5),
      () -> assertThrows(EOFException.class, () -> StreamUtils.copyFixed(in, back, new byte[8], 1)));
  }

  @Test
  void refusesAWrongKeyOrAStaleTime() throws Exception
  {
    byte[] sealed = seal(KEY);
    // This key differs from KEY only in its last letter, so a one-byte change must be refused.
    byte[] wrong = "shared secret kez".getBytes(StandardCharsets.US_ASCII);
    assertThrows(IOException.class, () -> open(sealed, wrong, 60_000));
    // After 30 ms the seal is older than the 10 ms limit, while the 60 000 ms used above leaves
    // ample time.
    Thread.sleep(30);
    assertThrows(IOException.class, () -> open(sealed, KEY, 10));
  }
}
