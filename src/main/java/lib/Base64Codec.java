/*
 * Converts between bytes and Base64 text over an alphabet of A–Z, a–z, 0–9 and two configurable
 * symbol chars, with a configurable pad char. The public constructor uses '+', '/' and '=';
 * getUrlSafe returns a shared instance that uses '-', '_' and '.' instead. encode and decode each
 * build their lookup table on first use and keep it in the instance, so both tables follow that
 * instance's own symbol chars. Text must therefore be decoded by an instance with the same symbol
 * chars it was encoded with.
 */
package lib;

import java.lang.ref.SoftReference;

public final class Base64Codec
{
  /**
   * Maps a char code to its 6-bit value; filled on first use by buildDecodeTable.
   */
  private byte[] decodeTable;
  /**
   * Maps a 6-bit value to its char; filled on first use by buildEncodeTable.
   */
  private char[] encodeTable;
  private final char plusChar;
  private final char slashChar;
  private final char padChar;
  /**
   * Holds the shared URL-safe instance softly, so the garbage collector may clear it, and
   * getUrlSafe then makes and stores a new one.
   */
  private static SoftReference cache = new SoftReference(null);

  public static Base64Codec getUrlSafe() {
    Base64Codec instance;
    if ((instance = (Base64Codec)cache.get()) == null) {
      instance = new Base64Codec('.', '-', '_');
      cache = new SoftReference(instance);
    }
    return instance;
  }

  public Base64Codec()
  {
    this('=', '+', '/');
  }

  /**
   * The argument order is pad, then the two symbol chars that take table slots 62 and 63.
   */
  private Base64Codec(char pad, char plus, char slash)
  {
    this.padChar = pad;
    this.plusChar = plus;
    this.slashChar = slash;
  }

  /**
   * Decodes the first charCount chars of input, read as four-char groups; charCount must be at
   * least 2 because the last two chars are checked for padding.
   */
  public final byte[] decode(char[] input, int charCount)
  {
    // charCount times three quarters gives bytes, e.g. 8 chars give 6 bytes.
    int length = (charCount >>> 1) + (charCount >>> 2);
    int data_length;
    int pad_length;
    // Two pads: 8 chars give length 6, cut to 4 bytes; the loop fills 3 and the last group adds 1,
    // so pad_length counts the bytes the last group yields, not the pad chars.
    if (input[(charCount - 2)] == this.padChar) {
      data_length = (length -= 2) - 1;
      pad_length = 1;
    } else if (input[(charCount - 1)] == this.padChar) {
      data_length = (length -= 1) - 2;
      pad_length = 2;
    } else {
      data_length = length;
      pad_length = 0;
    }
    byte[] output = new byte[length];

    int index = 0;
    int pos = 0;
    // Chars outside the alphabet, the pad included, read as 0 from the table; char codes must not
    // exceed 'z' (122), the table's last index.
    byte[] decode2 = buildDecodeTable();
    while (pos < data_length) {
      // Four 6-bit values pack into 24 bits, which are split into three bytes from the high end.
      int decode = (decode2[input[(index++)]] << 18) + (decode2[input[(index++)]] << 12) + (decode2[input[(index++)]] << 6) + decode2[input[(index++)]];
      output[(pos++)] = (byte)(decode >>> 16);
      output[(pos++)] = (byte)(decode >>> 8);
      output[(pos++)] = (byte)decode;
    }
    if (pad_length == 0) {
      return output;
    }
    // Only three chars are read; with two pads the third is itself a pad and contributes 0.
    int decode = (decode2[input[(index++)]] << 18) + (decode2[input[(index++)]] << 12) + (decode2[input[(index++)]] << 6);
    if (pad_length > 0) {
      output[(pos++)] = (byte)(decode >>> 16);
      if (pad_length == 2) {
        output[pos] = (byte)(decode >>> 8);
      }
    }
    return output;
  }

  public final char[] encode(byte[] data)
  {
    return encode(data, data.length);
  }

  /**
   * Encodes the first length bytes of data, so length must not exceed data.length. Output is four
   * chars per three bytes, rounded up to a whole group: 4 bytes give 8 chars, the last two of them
   * pads.
   */
  public final char[] encode(byte[] data, int length)
  {
    // pad_length is the count of leftover bytes (0, 1 or 2), not of pad chars; length then becomes
    // the number of full groups.
    int pad_length = length % 3;
    length /= 3;
    char[] output;
    if (pad_length == 0) {
      output = new char[length * 4];
    } else {
      output = new char[length * 4 + 4];
    }
    char[] encode = buildEncodeTable();
    int input_ptr = 0;
    int output_ptr = 0;
    for (; length > 0; length--) {
      // Masking with 0xFF keeps a negative byte's sign extension out of the upper bits.
      int node = (data[(input_ptr++)] & 0xFF) << 16;
      node |= (data[(input_ptr++)] & 0xFF) << 8;
      node |= data[(input_ptr++)] & 0xFF;
      output[(output_ptr++)] = encode[(0x3F & node >>> 18)];
      output[(output_ptr++)] = encode[(0x3F & node >>> 12)];
      output[(output_ptr++)] = encode[(0x3F & node >>> 6)];
      output[(output_ptr++)] = encode[(0x3F & node)];
    }
    switch (pad_length) {
    case 0:
      return output;
    default:
      if (pad_length == 1) {
        // One leftover byte gives two chars and two pads.
        int node = (data[input_ptr] & 0xFF) << 16;
        output[(output_ptr++)] = encode[(0x3F & node >>> 18)];
        output[(output_ptr++)] = encode[(0x3F & node >>> 12)];
        output[(output_ptr++)] = this.padChar;
        output[output_ptr] = this.padChar;
      } else if (pad_length == 2) {
        // Two leftover bytes give three chars and one pad.
        int node = (data[(input_ptr++)] & 0xFF) << 16;
        node |= (data[(input_ptr++)] & 0xFF) << 8;
        output[(output_ptr++)] = encode[(0x3F & node >>> 18)];
        output[(output_ptr++)] = encode[(0x3F & node >>> 12)];
        output[(output_ptr++)] = encode[(0x3F & node >>> 6)];
        output[output_ptr] = this.padChar;
      }
    }

    return output;
  }

  private byte[] buildDecodeTable()
  {
    if (this.decodeTable == null) {
      // Sized 123 so 'z', the highest alphabet code, is the last index; codes not listed stay 0.
      byte[] dtable = new byte['{'];
      byte index = 0;
      int i = 65;
      while (i <= 90) {
        dtable[i] = (index++);
        i++;
      }

      for (i = 97; i <= 122; i++) {
        dtable[i] = (index++);
      }

      i = 48;
      while (i <= 57) {
        dtable[i] = (index++);
        i++;
      }
      // The symbol chars take values 62 and 63, after the 62 letters and digits.
      dtable[this.plusChar] = (index++);
      dtable[this.slashChar] = index;

      this.decodeTable = dtable;
    }
    return this.decodeTable;
  }

  /**
   * Uses the same order as the decode table, A–Z, a–z, 0–9, then the two symbol chars, to fill 64
   * slots.
   */
  private char[] buildEncodeTable() {
    if (this.encodeTable == null) {
      int i = 0;
      char[] table = new char[64];
      int aci = 65;
      while (aci <= 90) {
        table[(i++)] = (char)aci;
        aci++;
      }

      for (aci = 97; aci <= 122; aci++) {
        table[(i++)] = (char)aci;
      }

      aci = 48;
      while (aci <= 57) {
        table[(i++)] = (char)aci;
        aci++;
      }
      table[(i++)] = this.plusChar;
      table[i] = this.slashChar;

      this.encodeTable = table;
    }
    return this.encodeTable;
  }
}
