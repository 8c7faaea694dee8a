package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class StreamBitsTest
{
  @Test
  void bitsWrittenMsbFirstReadBackAndStayByteAligned()
  {
    boolean[] bits = new boolean[13];
    for (int i = 0; i < bits.length; i++) bits[i] = i % 3 == 0 || i == 12;
    ByteArrayBuilder out = new ByteArrayBuilder();
    BitOutputStream sink = new BitOutputStream(out);
    for (boolean b : bits) sink.writeBit(b);
    sink.finish();
    out.write(0x5A);
    // Finishing pads the 13 bits out to two bytes, and the 0x5A written after makes three.
    assertEquals(3, out.count);
    // Bits 0 to 7 are 1,0,0,1,0,0,1,0, with the first bit in the high position.
    assertEquals(0b10010010, out.bytes[0] & 0xFF);

    ByteArraySource src = new ByteArraySource(out.toByteArray());
    BitInputStream in = new BitInputStream(src);
    for (int i = 0; i < bits.length; i++) assertEquals(bits[i], in.readBoolean(), "bit " + i);
    assertEquals(0x5A, src.read());
    assertFalse(in.readBoolean(), "end of stream reads as false");
  }
}
