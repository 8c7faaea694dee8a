/*
 * Wraps an ordered Sequence as a JSON array: it parses the bracketed text form, hands out elements
 * with optional type conversion and defaults, and writes itself back as JSON text. All reads and
 * writes go straight to the public list field, so changes made through that field show up here.
 * Parsing and value conversion are delegated to DataUtils, one element at a time.
 */
package lib;

import java.io.IOException;
import java.io.Writer;

public class JsonArray
  implements Streamable
{
  public final Sequence list;

  public JsonArray(Sequence list)
  {
    this.list = list;
  }

  public JsonArray()
  {
    this(new ListSequence());
  }

  /**
   * Reads one array from input: after leading whitespace a '[' is required, else
   * IllegalArgumentException is thrown. Commas are consumed but not required between values, so
   * [1,,2] gives two elements; a '/' starts a comment that is skipped.
   */
  JsonArray(CharSource input)
  {
    this();

    DataUtils.skipWhitespace(input);
    if (DataUtils.nextToken(input) != '[') {
      throw new IllegalArgumentException();
    }
    
    // The builder and the four-char buffer are reused for every value parsed in this array.
    CharBuilder builder = new CharBuilder();
    char[] readBuffer = new char[4];
    while (true) {
      DataUtils.skipWhitespace(input);

      int ch;
      if ((ch = input.peek()) == '/') {
        DataUtils.skipComment(input);
      }
      else if (ch == ']')
      {
        input.read();
        break;
      }
      else if (ch == ',') {
        input.read();
      }
      else {
        Object value = DataUtils.parseJsonValue(input, builder, readBuffer, 0);
        add(value);
      }
    }
  }

  public JsonArray(String source)
  {
    this(new CharSource(source));
  }

  @Override
  public final Iterable iterate()
  {
    return this.list.iterate();
  }

  @Override
  public boolean equals(Object other)
  {
    if ((other instanceof JsonArray))
    {
      return this.list.equals(((JsonArray)other).list);
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // The elements in order give the hash, as they give equals.
    return this.list.iterate().hashCode();
  }

  public final JsonArray add(Object value)
  {
    this.list.add(value);
    return this;
  }

  public final JsonArray addAll(JsonArray array)
  {
    this.list.concat(array.list);
    return this;
  }

  public final JsonArray addAll(Object[] array)
  {
    this.list.addAll(array);
    return this;
  }

  public final JsonArray addAll(Streamable stream)
  {
    this.list.concat(stream);
    return this;
  }

  public final Object get(int index)
  {
    return this.list.get(index);
  }

  /**
   * Gives defaultValue for an index outside 0..size-1 or a stored null, so a bad index does not
   * throw here.
   */
  public final Object getOrDefault(int index, Object defaultValue)
  {
    Object value;
    if (index < 0 || index >= size() || (value = get(index)) == null) {
      return defaultValue;
    }
    return value;
  }

  public final JsonArray set(int index, Object value)
  {
    this.list.setAt(index, value);
    return this;
  }

  /**
   * The default's class picks the target type; a null default means String.
   */
  public final Object getAsTypeOf(int index, Object defaultValue)
  {
    if (defaultValue == null) {
      return getAs(index, String.class, defaultValue);
    }
    return getAs(index, defaultValue.getClass(), defaultValue);
  }

  public final Object getAs(int index, Class type)
  {
    return getAs(index, type, null);
  }

  /**
   * Null and empty-string elements give defaultValue; a non-null default overrides type, so
   * getAs(i, Long.class, 0) converts to Integer.
   */
  public final Object getAs(int index, Class type, Object defaultValue)
  {
    Object value;
    if ((value = get(index)) == null) {
      return defaultValue;
    }
    if ((value instanceof String) && (((String)value).length() == 0)) {
      return defaultValue;
    }
    if (defaultValue != null) {
      type = defaultValue.getClass();
    }
    return DataUtils.convertToType(value, type, 0.0D, null);
  }

  /**
   * Fills dest from the last slot down, reading as many elements as dest holds; each must be a
   * Number or the cast throws ClassCastException.
   */
  public final byte[] fillBytes(byte[] dest)
  {
    int i = dest.length;
    while (--i >= 0) {
      dest[i] = ((Number)get(i)).byteValue();
    }
    return dest;
  }

  public final int[] fillInts(int[] dest)
  {
    int i = dest.length;
    while (--i >= 0) {
      dest[i] = ((Number)get(i)).intValue();
    }
    return dest;
  }

  /**
   * Each element goes through getAsTypeOf with a null default, so it is converted to String, and
   * null or empty elements stay null.
   */
  public final String[] fillStrings(String[] dest)
  {
    int i = dest.length;
    while (--i >= 0) {
      dest[i] = ((String)getAsTypeOf(i, null));
    }
    return dest;
  }

  private boolean isEmpty()
  {
    return this.list.isEmpty();
  }

  public final int size()
  {
    return this.list.size();
  }

  /**
   * indentLevel is raised first, so toString's -1 becomes 0 and writes no indent. In compact mode
   * lineLength reaches 16 at the comma before element 16, a line break is written and the count
   * resets, so the next break comes before element 32.
   */
  public final Writer writeJson(Writer writer, boolean compact, int indentLevel)
    throws IOException
  {
    indentLevel++;
    String indent = TextScanner.repeat('\t', indentLevel);
    writer.write('[');
    if (!isEmpty()) {
      DataUtils.writeJson(get(0), writer, compact, indentLevel);
      int size = size();
      int lineLength = 0;
      for (int i = 1; i < size; i++) {
        writer.write(',');
        if ((compact) && 
          (15 < ++lineLength))
        {
          lineLength = 0;
          writer.write("\r\n");
          if (indentLevel > 0) {
            writer.write(indent);
          }
        }
        DataUtils.writeJson(get(i), writer, compact, indentLevel);
      }
    }
    writer.write(']');
    return writer;
  }

  @Override
  public String toString()
  {
    try
    {
      StringBuilderWriter writer = new StringBuilderWriter();
      // Non-compact mode writes no line breaks or indent at this array's own level.
      writeJson(writer, false, -1);
      return writer.toString();
    }
    catch (IOException localIOException) {
    }
    return null;
  }
}
