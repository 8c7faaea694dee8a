/*
 * Collects static string helpers (ASCII case comparison and conversion, URL encoding and decoding,
 * quoted-text reading, splitting and pattern matching) and, as an instance, a cursor over a char
 * array copy of a string. The cursor methods share position: indexOf, readUntil, readIdentifier
 * and nextChar move it forward and never back, and isAtEnd tests it against the buffer length.
 */
package lib;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public final class TextScanner extends FileOps
{
  /**
   * Next index to read, from 0 to buffer.length; being public, callers may move it directly.
   */
  public int position;
  public final char[] buffer;

  /**
   * Compares lengths, then chars from the end after ASCII lower-casing both; s may be null only
   * when other is too, else s.length() throws.
   */
  public static boolean equalsIgnoreCase(String s, String other)
  {
    if (s == other) {
      return true;
    }

    if ((other == null) || (s.length() != other.length())) {
      return false;
    }

    for (int i = s.length(); --i >= 0;) {
      if (DataUtils.toLowerAscii(s.charAt(i)) != DataUtils.toLowerAscii(other.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only other is lower-cased, so chars must already be lower case: chars abc against ABC match,
   * ABC against abc do not.
   */
  public static boolean equalsIgnoreCaseChars(char[] chars, int length, char[] other, int otherLength)
  {
    if (length != otherLength) {
      return false;
    }

    for (int i = 0; i < length; i++) {
      if (chars[i] != DataUtils.toLowerAscii(other[i])) {
        return false;
      }
    }

    return true;
  }

  /**
   * start and length are the two strings' lengths and must be equal. Only other is case-converted:
   * the true branch compares s with other upper-cased, the false branch with other lower-cased, so
   * s must already be in that case.
   */
  private static boolean regionMatches(String s, int start, String other, int length, boolean caseSensitive)
  {
    if (start != length) {
      return false;
    }
    if (caseSensitive)
    {
      while (--start >= 0) {
        if (s.charAt(start) != DataUtils.toUpperAscii(other.charAt(start))) {
          return false;
        }
      }
    } else {
      while (--start >= 0) {
        if (s.charAt(start) != DataUtils.toLowerAscii(other.charAt(start))) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean regionMatchesIgnoreCase(String a, int aLen, String b, int bLen)
  {
    return regionMatches(a, aLen, b, bLen, false);
  }

  /**
   * a must be lower case to match: (abc, ABC) is true, (ABC, abc) is false.
   */
  public static boolean equalsIgnoreCaseNonNull(String a, String b)
  {
    if (a == null) {
      throw new NullPointerException();
    }

    if (b == null) {
      return false;
    }

    return (a == b) || (regionMatchesIgnoreCase(a, a.length(), b, b.length()));
  }

  private static boolean regionMatchesCaseSensitive(String a, int aLen, String b, int bLen)
  {
    return regionMatches(a, aLen, b, bLen, true);
  }

  /**
   * a must be upper case to match; a null a with a non-null b throws from a.length().
   */
  public static boolean equalsUpperCase(String a, String b)
  {
    if (b == null) {
      return false;
    }

    return (a == b) || (regionMatchesCaseSensitive(a, a.length(), b, b.length()));
  }

  /**
   * An empty prefix gives false. Only the first prefix.length() chars of s are lower-cased and
   * compared, so prefix must be lower case: (ab, ABC) is true.
   */
  public static boolean startsWithIgnoreCase(String prefix, String s)
  {
    if (s == null) {
      return false;
    }

    int i;
    return ((i = prefix.length()) != 0) && (s.length() >= i) && (regionMatches(prefix, prefix.length(), s, prefix.length(), false));
  }

  public static boolean endsWithChar(String s, char ch)
  {
    if (!isEmpty(s)) {
      if (s.charAt(s.length() - 1) == ch)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Converts the first length chars in place and returns the same array.
   */
  private static char[] toLowerCaseInPlace(char[] array, int length)
  {
    while (--length >= 0) {
      array[length] = DataUtils.toLowerAscii(array[length]);
    }
    return array;
  }

  public static char[] toLowerCase(char[] array)
  {
    if (array == null) {
      return null;
    }
    return toLowerCaseInPlace(array, array.length);
  }

  /**
   * Returns null, not s, when isEmpty(s) holds; toCharArray supplies a copy, so s itself is
   * untouched.
   */
  public static String toLowerCase(String s)
  {
    if (isEmpty(s)) {
      return null;
    }
    return new String(toLowerCase(s.toCharArray()));
  }

  private static char[] toUpperCaseInPlace(char[] array, int length)
  {
    while (--length >= 0) {
      array[length] = DataUtils.toUpperAscii(array[length]);
    }
    return array;
  }

  /**
   * Changes the caller's array in place.
   */
  public static char[] toUpperCase(char[] array, int length)
  {
    return toUpperCaseInPlace(array, length);
  }

  private static char[] toUpperCaseCopy(char[] array)
  {
    if (array == null) {
      return null;
    }
    return toUpperCaseInPlace(array, array.length);
  }

  public static String toUpperCase(String s)
  {
    if (isEmpty(s)) {
      return null;
    }
    return new String(toUpperCaseCopy(s.toCharArray()));
  }

  public static boolean equalsNullSafe(String a, String b)
  {
    if (a == null) {
      return b == null;
    }
    return (b != null) && (a.equals(b));
  }

  /**
   * Writes the URL-encoded form of input into builder, creating one when null; an empty charset
   * means UTF-8. With keepAscii every char from '!' to '~' passes through; otherwise other ASCII
   * chars are escaped with lower-case hex, so a space becomes %20 and a newline %0a.
   */
  public static CharBuilder encodeUrl(char[] input, String charset, boolean keepAscii, CharBuilder builder)
    throws UnsupportedEncodingException
  {
    if (input == null) {
      return null;
    }

    if (isEmpty(charset)) {
      charset = "UTF-8";
    }
    if (builder == null) {
      builder = new CharBuilder();
    }
    char[] hex = new char[2];
    for (int i = 0; i < input.length; i++) {
      char ch = input[i];
      if ((keepAscii) && (ch > ' ') && (ch <= '~')) {
        builder.appendRepeated(ch, 1);
      } else if (((ch >= '0') && (ch <= '9')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')) || (ch == '.') || (ch == '-') || (ch == '*') || (ch == '_'))
      {
        builder.appendRepeated(ch, 1);
      } else if (ch < 128) {
        // escapes always carry two hex digits
        builder.appendString(ch < 16 ? "%0" : "%").appendString(Integer.toHexString(ch));
      } else {
        // Chars from 128 up are encoded in the charset and each byte is written as %XX.
        hex[0] = ch;
        // hex doubles as the one-char input here and as the two-digit output of byteToHex below.
        byte[] bytes = new String(hex, 0, 1).getBytes(charset);
        for (int j = 0; j < bytes.length; j++) {
          builder.appendChar('%');
          DataUtils.byteToHex(bytes[j], hex, 0);
          builder.appendChars(hex);
        }
      }
    }
    return builder;
  }

  /**
   * '+' becomes a space, and each run of %XX escapes is collected as bytes and decoded together in
   * charset, so a multi-byte UTF-8 sequence rejoins into one char. Input with no '%' or '+' is
   * returned as the same String object.
   */
  public static String decodeUrl(String input, String charset, CharBuilder builder)
    throws UnsupportedEncodingException
  {
    if (input == null) {
      return null;
    }

    if (isEmpty(charset)) {
      charset = "UTF-8";
    }
    boolean hasEncoded = false;
    int length = input.length();
    if (builder == null) {
      builder = new CharBuilder();
    }
    int index = 0;
    byte[] buffer = null;
    while (index < length) {
      char ch = input.charAt(index);
      switch (ch) {
      case '%':
        try {
          if (buffer == null) {
            // Allocated once at the first '%': (length - index) / 3 bounds the escapes left, and
            // later runs start further on, so it fits them too; for %41%42, index 0 and length 6
            // give 2.
            buffer = new byte[(length - index) / 3];
          }
          int read = 0;
          // Trace %41%42x: bytes 0x41 and 0x42 are read, index reaches 6 and ch becomes 'x',
          // ending the run.
          while ((index + 2 < length) && (ch == '%')) {
            buffer[(read++)] = (byte)Integer.parseInt(input.substring(index + 1, index + 3), 16);
            if ((index += 3) < length) {
              ch = input.charAt(index);
            }
          }
          // A '%' too close to the end to hold two digits stops the loop with index still on it,
          // as in a%4; after a final full escape ch stays '%' but index equals length, so no
          // error.
          if ((index < length) && (ch == '%')) {
            throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
          }
          builder.appendString(new String(buffer, 0, read, charset));
          hasEncoded = true;
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
        }
        break;
      case '+':
        builder.appendRepeated(' ', 1);
        index++;
        hasEncoded = true;
        break;
      default:
        builder.appendChar(ch);
        index++;
      }
    }
    return hasEncoded ? builder.toString() : input;
  }

  /**
   * Pads with '0' on the left up to width, e.g. (42, 5) gives 00042; longer strings come back
   * unchanged, not cut.
   */
  public static String padLeftZeros(String s, int width)
  {
    if (s.length() >= width) {
      return s;
    }
    return repeat('0', width - s.length()) + s;
  }

  /**
   * Returns -1 when s is empty or not a decimal int.
   */
  public static int parseIntSafe(String s)
  {
    if (isEmpty(s)) {
      return -1;
    }
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
    }
    return -1;
  }

  public static String defaultIfEmpty(String s, String defaultValue)
  {
    return isEmpty(s) ? defaultValue : s;
  }

  /**
   * A negative count throws NegativeArraySizeException from the array allocation.
   */
  public static String repeat(char ch, int count)
  {
    return new String(fillChars(ch, count, new char[count]));
  }

  /**
   * Fills indexes start-1 down to 0 with ch.
   */
  private static char[] fillChars(char ch, int start, char[] buffer)
  {
    while (--start >= 0) {
      buffer[start] = ch;
    }
    return buffer;
  }

  public static String replaceAllWrapped(String s, String target, String replacement, String prefix)
  {
    // Each match of target is replaced by prefix followed by replacement; matching resumes after
    // the match. An empty target matches nothing, so s is returned unchanged.
    int index = s.indexOf(target);
    if (index != -1 && target.length() != 0) {
      // E.g. (a-b-c, -, +, #) gives a#+b#+c.
      CharBuilder builder = new CharBuilder();
      int cursor = 0;
      do {
        builder.appendString(s.substring(cursor, index));
        builder.appendString(prefix);
        builder.appendString(replacement);
        cursor = index + target.length();
      }
      while (-1 != (index = s.indexOf(target, cursor)));
      builder.appendString(s.substring(cursor));
      s = builder.toString();
    }
    return s;
  }

  /**
   * Reads the char after a backslash: f, n, r, t and b map to their control chars, and any other
   * char, such as a quote or backslash, is returned as is; end of stream reads -1, which casts to
   * 65535. tempBuffer needs four slots for the hex digits.
   */
  public static char readEscapedChar(Reader reader, char[] tempBuffer)
    throws IOException
  {
    int code;
    switch (code = reader.read()) {
    case 'f':
      return '\f';
    case 'n':
      return '\n';
    case 'r':
      return '\r';
    case 't':
      return '\t';
    case 'b':
      return '\b';
    // The letter 'u' reads four hex chars; input that ends before all four gives 65535.
    case 'u':
      if (UnsupportedReader.readChars(reader, tempBuffer, 0, 4) < 4) {
        return 65535;
      }
      return (char)DataUtils.hexToLong(tempBuffer, 0, 4);
    }
    return (char)code;
  }

  /**
   * Reads up to closeQuote into builder, returning null at end of stream. A nested openQuote
   * recurses with delimiters kept, so with '(' and ')' the input a(b)c) yields a(b)c; when both
   * quotes are the same char the close test runs first and nothing nests. consumeDelimiters also
   * writes the outer quotes around the text.
   */
  public static CharBuilder readQuoted(Reader reader, int openQuote, int closeQuote, CharBuilder builder, char[] tempBuffer, boolean consumeDelimiters, boolean unescape)
  {
    try
    {
      if (builder == null) {
        builder = new CharBuilder();
      }
      if (consumeDelimiters) {
        builder.appendRepeated((char)openQuote, 1);
      }
      while (true)
      {
        int code;
        if ((code = reader.read()) == closeQuote) {
          break;
        }
        if (code == openQuote) {
          readQuoted(reader, openQuote, closeQuote, builder, tempBuffer, true, unescape);
        } else {
          if (code < 0) {
            return null;
          }
          if ((unescape) && (code == '\\')) {
            builder.appendRepeated(readEscapedChar(reader, tempBuffer), 1);
          } else {
            // read() gives a single UTF-16 unit, so toChars writes one char into tempBuffer.
            builder.appendRange(tempBuffer, 0, Character.toChars(code, tempBuffer, 0));
          }
        }
      }
      if (consumeDelimiters) {
        builder.appendRepeated((char)closeQuote, 1);
      }
      return builder;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * maxTokens both sizes the list and caps the tokens; the last token keeps the rest of s,
   * delimiters included.
   */
  public static String[] split(String s, char delimiter, int maxTokens)
  {
    return (String[])splitInto(s, delimiter, new ListSequence(maxTokens), maxTokens).toArray(new String[0]);
  }

  /**
   * A maxTokens of 0 or less turns negative after the decrement and never equals the size, so
   * there is no cap. Trace (a,b,c with ',' and 2): the cap becomes 1, a is added, the size hits 1,
   * and b,c is added as the last token. Empty tokens are kept, so a,,b gives a, an empty string
   * and b.
   */
  private static Sequence splitIntoRange(String s, int length, char delimiter, Sequence list, int maxTokens)
  {
    if (s == null) {
      return list;
    }

    if (maxTokens == 1) {
      list.add(s);
      return list;
    }

    int mark = 0;
    int i = 0;
    maxTokens--;

    for (; i < length; i++) {
      if (s.charAt(i) == delimiter) {
        list.add(s.substring(mark, i));
        mark = i + 1;
        // The cap is checked against list.size(), so items already in a list passed to splitInto
        // count toward it.
        if (list.size() == maxTokens) {
          list.add(s.substring(mark, length));
          break;
        }
      }
    }
    // i equals length only when the loop ran out without hitting the cap, so the tail after the
    // last delimiter is added here; a trailing delimiter adds an empty token.
    if (i == length) {
      list.add(s.substring(mark, length));
    }
    return list;
  }

  public static Sequence splitInto(String s, char delimiter, Sequence list, int maxTokens)
  {
    return splitIntoRange(s, s.length(), delimiter, list, maxTokens);
  }

  /**
   * A null or empty pattern fails every mode. Mode 0 is true when value lacks pattern, 1 when it
   * contains it, 2 when it starts with it, 3 when it ends with it; any other mode needs exact
   * equality.
   */
  public static boolean matchMode(String value, String pattern, int mode)
  {
    if ((pattern == null) || (pattern.isEmpty())) {
      return false;
    }

    switch (mode) {
    case 0:
      if (value.contains(pattern)) {
        return false;
      }
      return true;
    case 1:
      return value.contains(pattern);
    case 3:
      return value.endsWith(pattern);
    case 2:
      return value.startsWith(pattern);
    }

    return value.equals(pattern);
  }

  public TextScanner(String s)
  {
    if (s == null) {throw new NullPointerException();}
    this.buffer = s.toCharArray();
    this.position = 0;
  }

  public final boolean isAtEnd()
  {
    return this.position == this.buffer.length;
  }

  /**
   * On a hit, position moves past the match and that new position is returned, one more than the
   * match index; e.g. key=val scanned for '=' from 0 returns 4. A miss moves position to the end
   * and returns -1.
   */
  public final int indexOf(char target)
  {
    for (int i = this.position; i < this.buffer.length; i++) {
      if (this.buffer[i] == target) {
        this.position = (i + 1);
        return this.position;
      }
    }
    this.position = this.buffer.length;
    return -1;
  }

  public final TextScanner skipToPrintable()
  {
    while (this.position < this.buffer.length) {
      if (DataUtils.isPrintable(this.buffer[this.position])) {
        break;
      }
      this.position += 1;
    }
    return this;
  }

  /**
   * Returns the text from position up to but not including delimiter and consumes the delimiter;
   * without one it returns the rest. E.g. a=b gives a, then b, then null; a delimiter right at
   * position gives an empty string.
   */
  public final String readUntil(char delimiter)
  {
    if (isAtEnd()) {
      return null;
    }
    int startIndex;
    int end;
    if ((startIndex = this.position) < (end = indexOf(delimiter))) {
      return new String(this.buffer, startIndex, end - startIndex - 1);
    }
    return new String(this.buffer, startIndex, this.buffer.length - startIndex);
  }

  /**
   * Skips non-printable chars, then consumes '_' and word chars; if the first printable char is
   * neither, it returns an empty string without moving, so a loop calling it must step past that
   * char itself.
   */
  public final String readIdentifier()
  {
    skipToPrintable();
    if (isAtEnd()) {
      return null;
    }
    int startIndex = this.position;
    int length = this.buffer.length;
    while (this.position < length) {
      char ch = this.buffer[(this.position)];
      if ((ch != '_') && (!DataUtils.isWordChar(ch))) {
        break;
      }
      this.position += 1;
    }
    return new String(this.buffer, startIndex, this.position - startIndex);
  }

  /**
   * Skips to the next printable char and consumes it; 0 at the end of the text.
   */
  public final char nextChar()
  {
    skipToPrintable();
    return isAtEnd() ? 0 : this.buffer[this.position++];
  }

  /**
   * The cast to the inferred T lets a checked throwable pass the compiler unchecked; it never
   * returns, and the RuntimeException return type lets callers write throw sneakyThrow(t).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex)
    throws T
  {
    throw (T) ex;
  }
}
