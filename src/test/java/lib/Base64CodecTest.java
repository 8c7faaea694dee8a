package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class Base64CodecTest
{
  @Test
  void encodesAndDecodesRfc4648Vectors()
  {
    // Inputs of 1 to 6 bytes cover two, one and no padding chars.
    String[][] vectors = { { "f", "Zg==" }, { "fo", "Zm8=" }, { "foo", "Zm9v" }, { "foob", "Zm9vYg==" },
      { "fooba", "Zm9vYmE=" }, { "foobar", "Zm9vYmFy" } };
    Base64Codec codec = new Base64Codec();
    for (String[] v : vectors) {
      byte[] data = v[0].getBytes(StandardCharsets.US_ASCII);
      char[] text = codec.encode(data);
      assertEquals(v[1], new String(text));
      assertArrayEquals(data, codec.decode(text, text.length));
    }
  }

  @Test
  void urlSafeAlphabetUsesItsOwnLastCharsAndPad()
  {
    // 0xfb 0xff encodes to chars 62 and 63, the two the url-safe alphabet replaces, plus one pad.
    byte[] data = { (byte)0xfb, (byte)0xff };
    assertEquals("+/8=", new String(new Base64Codec().encode(data)));
    char[] text = Base64Codec.getUrlSafe().encode(data);
    // The url-safe codec also pads with '.', not '='.
    assertEquals("-_8.", new String(text));
    assertArrayEquals(data, Base64Codec.getUrlSafe().decode(text, text.length));
  }
}
