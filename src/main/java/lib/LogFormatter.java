/*
 * Turns a level and a list of objects into one log line: level digit, space, local time as
 * HH:MM:SS, each object formatted, then a newline. appendValue unwraps maps, tables, entries,
 * iterables and arrays into key=value and element text, ending each scalar with a space. It tracks
 * a parent reference, so a container that holds itself prints as String.valueOf text instead of
 * recursing. Small integers go through appendInt, which writes digits without building strings.
 */
package lib;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public final class LogFormatter
{
  /**
   * Scratch for two-digit fields, shared by every call, so calls must not overlap; Log.log reaches
   * this code while holding its class lock.
   */
  private static final char[] digits = new char[2];

  private static void appendTime(CharBuilder out) {
    Calendar now = Calendar.getInstance();
    DataUtils.intToDecimalChars(now.get(Calendar.HOUR_OF_DAY), digits);
    out.appendChars(digits);
    out.appendRepeated(':', 1);
    DataUtils.intToDecimalChars(now.get(Calendar.MINUTE), digits);
    out.appendChars(digits);
    out.appendRepeated(':', 1);
    DataUtils.intToDecimalChars(now.get(Calendar.SECOND), digits);
    out.appendChars(digits);
    out.appendRepeated(' ', 1);
  }

  /**
   * Fallback for Table types without their own branch: walks the keys and looks each value up
   * again with get.
   */
  private static void appendEntries(Table table, CharBuilder out, Object parent, int maxTrace) {
    for (Object key : table.iterate()) {
      appendValue(key, out, parent, maxTrace);
      out.appendRepeated('=', 1);
      appendValue(table.get(key), out, parent, maxTrace);
    }
  }

  /**
   * Writes an int in the range -65535 to 65535 as decimal. Values 0 to 9 take one char, 10 to 99
   * use the shared two-char buffer, and larger values fill a right-to-left digit loop.
   */
  private static void appendInt(int number, CharBuilder out)
  {
    if (number < 0) {
      out.appendRepeated('-', 1);
      number = ImageMath.abs(number);
    }

    if (number <= 9) {
      out.appendRepeated((char)(number + 48), 1);
      return;
    }
    if (number <= 99) {
      DataUtils.intToDecimalChars(number, digits);
      out.appendChars(digits);
      return;
    }
    // The bound keeps rest * 52429 within 32 unsigned bits: 65535 * 52429 = 3,435,934,515
    // overflows int, but >>> 19 reads it unsigned and gives 6553.
    if ((number < 0) || (number > 65535)) {
      throw new IllegalArgumentException();
    }
    char[] chars;
    if (number == 0)
      chars = new char[] { '0' };
    else if (number <= 9)
      chars = new char[] { (char)(number + 48) };
    else {
      int length;
      if (number <= 99) length = 2; else
        length = number <= 999 ? 3 : number <= 9999 ? 4 : 5;
      int quotient;
      chars = new char[length];
      int rest = number;
      do {
        // division by 10 through multiplication
        quotient = rest * 52429 >>> 19;
        // quotient*8 + quotient*2 is quotient*10, so digit is the remainder. For 1234: 1234*52429
        // = 64,697,386, and >>>19 gives 123, so digit 4 fills the last slot; then 12, 1 and 0
        // yield 3, 2 and 1.
        int digit = rest - ((quotient << 3) + (quotient << 1));
        chars[(--length)] = (char)(digit + 48);
        rest = quotient;
      } while (quotient != 0);
    }
    out.appendChars(chars);
  }

  /**
   * Formats one value into out. For null, self-references, entries, mutable tables and maps, the
   * loop replaces value (and parent) and continues instead of recursing. Anything that is not a
   * Map falls out to the stack-frame, throwable, iterable, array and scalar cases below. parent is
   * the container being walked.
   */
  static void appendValue(Object value, CharBuilder out, Object parent, int maxTrace)
  {
    while (true) {
      // null becomes the text null, and parent is dropped so the text cannot match it.
      if (value == null) {
        parent = null;
        value = "null";
        continue;
      }
      // An object met inside itself prints as its String.valueOf text rather than being walked
      // again, which stops endless recursion.
      if (value == parent) {
        String text = String.valueOf(value);
        parent = null;
        value = text;
        continue;
      }
      // The key is written now and the value becomes the next value of the loop, giving key=value.
      // A key or value that is the entry itself prints as text.
      if ((value instanceof Map.Entry)) {
        Map.Entry entry = (Map.Entry)value;
        if (entry.getKey() == value) {
          appendValue(String.valueOf(entry.getKey()), out, null, maxTrace);
        }
        else appendValue(entry.getKey(), out, parent, maxTrace);

        out.appendRepeated('=', 1);

        if (entry.getValue() == value) {
          parent = null;
          value = String.valueOf(entry.getValue());
        } else {
          value = entry.getValue();
        }
        continue;
      }
      if ((value instanceof KeyValuePair)) {
        KeyValuePair pair = (KeyValuePair)value;
        if (pair.getKey() == value) {
          appendValue(String.valueOf(pair.getKey()), out, null, maxTrace);
        }
        else appendValue(pair.getKey(), out, parent, maxTrace);

        out.appendRepeated('=', 1);

        if (pair.getValue() == value) {
          parent = null;
          value = String.valueOf(pair.getValue());
        } else {
          value = pair.getValue();
        }
        continue;
      }
      // EntryMap rows are formatted one by one with the table as parent; other mutable tables are
      // walked through their entries Iterable.
      if ((value instanceof MutableTable)) {
        if ((value instanceof EntryMap)) {
          for (KeyValuePair rawEntry : (Iterable<KeyValuePair>) ((EntryMap)value).rawEntries()) {
            appendValue(rawEntry, out, value, maxTrace);
          }
          return;
        }
        Iterable entries = ((MutableTable)value).entries();
        parent = value;
        value = entries;
        continue;
      }
      if ((value instanceof Table)) {
        // Walked by position, pairing keyAt(j) with valueAt(j).
        if ((value instanceof IndexedTable)) {
          IndexedTable indexed = (IndexedTable)value;
          int size = indexed.size();
          for (int j = 0; j < size; j++) {
            appendValue(indexed.keyAt(j), out, parent, maxTrace);
            out.appendRepeated('=', 1);
            appendValue(indexed.valueAt(j), out, parent, maxTrace);
          }
          return;
        }
        // Each inner table i holds sizeAt(i) rows; int keys are boxed so they take the Integer
        // path.
        if ((value instanceof IntKeyMultiMap)) {
          IntKeyMultiMap multiMap = (IntKeyMultiMap)value;
          int tableCount = multiMap.tables.length;
          for (int i = 0; i < tableCount; i++) {
            int k = multiMap.sizeAt(i);
            for (int j = 0; j < k; j++) {
              appendValue(Integer.valueOf(multiMap.keyAt(i, j)), out, parent, maxTrace);
              out.appendRepeated('=', 1);
              appendValue(multiMap.valueAt(i, j), out, parent, maxTrace);
            }
          }
          return;
        }
        appendEntries((Table)value, out, parent, maxTrace);
        return;
      }
      // A plain Map is swapped for its entry set, which the Iterable case then walks entry by
      // entry.
      if (!(value instanceof Map)) {
        break;
      }
      Set entrySet = ((Map)value).entrySet();
      parent = value;
      value = entrySet;
    }
    // A stack frame prints as a tab-indented at Class.method(File:line) line; a null file name
    // shows as null.
    if ((value instanceof StackTraceElement)) {
      StackTraceElement element = (StackTraceElement)value;
      out.appendString("\tat ").appendString(element.getClassName())
        .appendRepeated('.', 1).appendString(element.getMethodName())
        .appendRepeated('(', 1).appendString(String.valueOf(element.getFileName()))
        .appendRepeated(':', 1).appendString(String.valueOf(element.getLineNumber()))
        .appendRepeated(')', 1).appendRepeated('\n', 1);

      return;
    }
    // Only the deepest cause is written, as its class name and message.
    if ((value instanceof Throwable)) {
      Throwable rootCause = (Throwable)value;
      while (rootCause.getCause() != null) {
        rootCause = rootCause.getCause();
      }

      out.appendString("Caused by: ").appendString(rootCause.getClass().getName())
        .appendString(": ")
        .appendString(String.valueOf(rootCause.getMessage()));
      rootCause.getStackTrace();
      return;
    }
    // Items that are the iterable itself print as text; others keep the outer parent, which is the
    // map or table when its entries are being walked.
    if ((value instanceof Iterable)) {
      Iterable items = (Iterable)value;
      for (Object item : items) {
        if (item == value) {
          appendValue(String.valueOf(value), out, null, maxTrace);
        }
        else appendValue(item, out, parent, maxTrace);
      }
      return;
    }
    // char arrays are appended as raw characters, other arrays element by element through
    // ArrayFormatCallback, all between [ and ] and followed by a space.
    Class type = value.getClass();
    if (type.isArray()) {
      out.appendRepeated('[', 1);
      if (type.getComponentType() == Character.TYPE) out.appendChars((char[])value); else {
        ImageScaler.forEachElement(value, -1, new ArrayFormatCallback(out, value, maxTrace));
      }
      out.appendRepeated(']', 1);
      out.appendRepeated(' ', 1);
      return;
    }
    // Values outside ±65535 use Integer.toString; inside that range appendInt avoids building a
    // string, so 70000 takes the first path and 123 the second.
    if ((type == Byte.TYPE) || (type == Short.TYPE) || (type == Integer.TYPE) || (type == Integer.class)) {
      int intValue = ((Integer)value).intValue();
      if ((intValue < -65535) || (intValue > 65535))
        out.appendString(Integer.toString(intValue));
      else {
        appendInt(intValue, out);
      }
      out.appendRepeated(' ', 1);
      return;
    }

    // The int cast loses nothing because the check has already limited l to ±65535.
    if ((type == Long.TYPE) || (type == Long.class)) {
      long l = ((Long)value).longValue();
      if ((l < -65535L) || (l > 65535L))
        out.appendString(Long.toString(l));
      else {
        appendInt((int)l, out);
      }
      out.appendRepeated(' ', 1);
      return;
    }

    if ((type == Character.TYPE) || (type == Character.class)) {
      out.appendRepeated(((Character)value).charValue(), 1);
      out.appendRepeated(' ', 1);
      return;
    }

    if (type == String.class) {
      out.appendString((String)value);
      out.appendRepeated(' ', 1);
    }
    else
    {
      out.appendString(String.valueOf(value));
      out.appendRepeated(' ', 1);
    }
  }

  /**
   * Resets out and builds one line. level + 48 is the digit character, so only levels 0 to 9 map
   * to one char: level 4 at 13:45:29 with objects "x" and 7 gives "4 13:45:29 x 7 " and a newline.
   */
  static CharBuilder appendLine(CharBuilder out, byte level, int maxTrace, Object... objects)
  {
    out.setLength(0);
    out.appendRepeated((char)(level + 48), 1).appendRepeated(' ', 1);
    appendTime(out);
    for (Object object : objects) {
      appendValue(object, out, null, maxTrace);
    }
    out.appendRepeated('\n', 1);
    return out;
  }
}
