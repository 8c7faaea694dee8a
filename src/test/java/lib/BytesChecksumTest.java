package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Adler32;
import org.junit.jupiter.api.Test;

class BytesChecksumTest
{
  @Test
  void crc32OfKnownInputs()
  {
    Crc32 crc = new Crc32();
    crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
    // The CRC-32 check value for the input "123456789".
    assertEquals(0xCBF43926, crc.getValue());
  }

  @Test
  void adler32OfKnownInputsAndLongRuns()
  {
    Adler32Checksum adler = new Adler32Checksum();
    adler.update("Wikipedia".getBytes(StandardCharsets.US_ASCII));
    assertEquals(0x11E60398, adler.getValue());
    // a long run of 0xFF pushes the sums to their largest values between reductions
    byte[] ff = new byte[100_000];
    // Every byte is 255, the largest value the sums can take.
    Arrays.fill(ff, (byte) 0xFF);
    Adler32Checksum big = new Adler32Checksum();
    // Two uneven updates check that state carries across calls; the reference takes the whole
    // buffer at once.
    big.update(ff, 0, 40_000);
    big.update(ff, 40_000, 60_000);
    Adler32 ref = new Adler32();
    ref.update(ff);
    // The library returns a long, so it is narrowed to compare with the int.
    assertEquals((int) ref.getValue(), big.getValue());
  }
}
