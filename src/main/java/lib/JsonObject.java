/*
 * Represents a JSON object as string keys over a pluggable Table, by default a JsonMap of type 1
 * (a HashMap). Single-entry writes funnel through setOrRemove, which rejects null keys and turns a
 * null value into a removal. Parsing reads '{' and then key, colon and value triples through
 * DataUtils, storing each with the overridable put. writeTo serializes the table back using
 * whichever iteration the table supports. Typed reads convert values with DataUtils.convertToType
 * and can store the converted form back.
 */
package lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

public class JsonObject implements Table
{
    private Table delegate;

    public JsonObject(Table table) {
        if (table == null) {
            delegate = new JsonMap(1);
        }
        else {
            delegate = table;
        }
    }

    public JsonObject() {
        this((Table) null);
    }

    private JsonObject(CharSource parser) {
        this();
        parseObject(parser);
    }

    public JsonObject(String s) {
        this(new CharSource(s));
    }

    public JsonObject(Reader reader) {
        this();
        read(reader);
    }

    // Parser flags derived from the kind of backing table.
    protected int getFlags() {
        // The result is passed to DataUtils.parseJsonValue for every key and value: 2 for an
        // insertion-ordered JsonMap (type 4), 4 for an ObjectArrayMap, and 0 otherwise.
        if (delegate instanceof JsonMap) {
            return (((JsonMap) delegate).type == 4) ? 2 : 0;
        }
        if (delegate instanceof ObjectArrayMap) {
            return 4;
        }
        return 0;
    }

    public final boolean containsKey(String key) {
        return delegate.containsKey(key);
    }

    @Override
    public final Iterable iterate() {
        return delegate.iterate();
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another JsonObject, as decided by the two tables' own equals. A plain
        // Table or Map with the same pairs compares unequal.
        if (o instanceof JsonObject) {
            return delegate.equals(((JsonObject) o).delegate);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Summed over the entries as Map.hashCode does, so tables equal in content hash alike.
        int hash = 0;
        for (Object key : delegate.iterate()) {
            Object value = delegate.get(key);
            hash += key.hashCode() ^ (value == null ? 0 : value.hashCode());
        }
        return hash;
    }

    /**
     * Returns the previous value from the table's remove or put. For example, setOrRemove("a",
     * null) deletes "a", and a null key throws IllegalArgumentException.
     */
    private Object setOrRemove(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException(key);
        }
        if (value == null) {
            return delegate.remove(key);
        }
        return delegate.put(key, value);
    }

    public JsonObject put(String key, Object value) {
        setOrRemove(key, value);
        return this;
    }

    public final JsonObject putAll2(Table entries) {
        // Keys pass through String.valueOf, so an Integer key 1 is stored as "1", and null values
        // remove keys. An IndexedTable is read by position.
        if (entries instanceof IndexedTable) {
            IndexedTable entryArray = (IndexedTable) entries;
            int i = 0, entryCount = entryArray.size();
            while (i < entryCount) {
                setOrRemove(String.valueOf(entryArray.keyAt(i)), entryArray.valueAt(i));
                ++i;
            }
        }
        else {
            for (Object key : entries.iterate()) {
                setOrRemove(String.valueOf(key), entries.get(key));
            }
        }
        return this;
    }

    public JsonObject merge(JsonObject other) {
        // Goes straight to the table's putAll, not through setOrRemove, so this object's null-key
        // check and null-removal are not applied here.
        delegate.putAll(other.delegate);
        return this;
    }

    @Override
    public final Table putAll(Table other) {
        return putAll2(other);
    }

    public final Object getValue(String key) {
        return delegate.get(key);
    }

    /**
     * Returns the value at key converted to type, or alternate when the key is absent or null.
     * With no alternate and a primitive type, an absent key is passed to convertToType as null for
     * that type instead of returning null. With no type, the alternate's class becomes the target.
     */
    public final Object get(String key, Class<?> type, Object alternate, boolean setIfModified) {
        Object value;
        if ((value = getValue(key)) == null) {
            return (alternate == null && type != null && type.isPrimitive()) ? DataUtils.convertToType(null, type, 0, null) : alternate;
        }
        Object conv;
        double defVal;
        // A Character alternate also serves as the numeric default for conversion. For example,
        // 'x' gives 120.0.
        if (alternate != null && (alternate.getClass() == char.class || alternate.getClass() == Character.class)) {
            defVal = (Character) alternate;
        }
        else {
            defVal = 0;
        }
        if (type == null && alternate != null) {
            type = alternate.getClass();
        }
        // JsonArray values become byte[], int[] or String[] by filling a new array of the
        // JsonArray's size. Other target types go through convertToType.
        if (value instanceof JsonArray) {
            if (type == byte[].class) {
                conv = ((JsonArray) value).fillBytes(new byte[((JsonArray) value).size()]);
            }
            else if (type == int[].class) {
                conv = ((JsonArray) value).fillInts(new int[((JsonArray) value).size()]);
            }
            else if (type == String[].class) {
                conv = ((JsonArray) value).fillStrings(new String[((JsonArray) value).size()]);
            }
            else {
                conv = DataUtils.convertToType(value, type, defVal, null);
            }
        }
        else {
            conv = DataUtils.convertToType(value, type, defVal, null);
        }
        // With setIfModified, a null conversion removes the key, and a result of another class
        // replaces the stored value. For example, a stored String read as an Integer is stored
        // back as that Integer. A result of the same class is not stored.
        if (setIfModified) {
            if (conv == null) {
                setOrRemove(key, null);
            }
            else if (value.getClass() != conv.getClass()) {
                setOrRemove(key, conv);
            }
        }
        return conv;
    }

    public final Object getOrDefault(String key, Object alternate) {
        return get(key, null, alternate, false);
    }

    public final Object get(String key, Class<?> type) {
        return get(key, type, null, false);
    }

    public final Object remove(String key) {
        return delegate.remove(key);
    }

    @Override
    public final boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public final int size() {
        return delegate.size();
    }

    public final Writer write(Writer output) {
        return writeTo(output, false, -1);
    }

    public final Writer writeTo(Writer output, boolean pretty, int indentLevel) {
        try {
            // Incremented first, so a top-level call with -1 works at level 0 and writes no
            // indent. At level n, entries are indented with n tabs.
            ++indentLevel;
            String indent = TextScanner.repeat('\t', indentLevel);
            output.write('{');
            if (pretty) {
                output.write("\r\n");
            }
            // There are three ways to walk the table: by position for an IndexedTable, by entry
            // for a MutableTable so each value needs no second lookup, and otherwise by key with
            // get. Each writes a comma only between entries, never after the last one.
            if (delegate instanceof IndexedTable) {
                IndexedTable indexed;
                Object value;
                int last, count;
                indexed = (IndexedTable) delegate;
                count = indexed.size();
                last = count - 1;
                int i;
                for (i = 0; i < count; ++i) {
                    if (indentLevel > 0) {
                        output.write(indent);
                    }
                    value = indexed.keyAt(i);
                    DataUtils.writeJson(value, output, pretty, indentLevel);
                    output.write(':');
                    value = indexed.valueAt(i);
                    DataUtils.writeJson(value, output, pretty, indentLevel);
                    if (i < last) {
                        output.write(',');
                    }
                    if (pretty) {
                        output.write("\r\n");
                    }
                }
            }
            else {
                if (delegate instanceof MutableTable) {
                    MutableTable mutable = (MutableTable) delegate;
                    Iterator<Map.Entry<Object, Object>> entries = mutable.entries().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<Object, Object> entry = entries.next();
                        if (indentLevel > 0) {
                            output.write(indent);
                        }
                        DataUtils.writeJson(entry.getKey(), output, pretty, indentLevel);
                        output.write(':');
                        DataUtils.writeJson(entry.getValue(), output, pretty, indentLevel);
                        if (entries.hasNext()) {
                            output.write(',');
                        }
                        if (pretty) {
                            output.write("\r\n");
                        }
                    }
                }
                else {
                    String key;
                    Iterator<String> it = delegate.iterate().iterator();
                    while (it.hasNext()) {
                        key = it.next();
                        if (indentLevel > 0) {
                            output.write(indent);
                        }
                        DataUtils.writeJson(key, output, pretty, indentLevel);
                        output.write(':');
                        DataUtils.writeJson(delegate.get(key), output, pretty, indentLevel);
                        if (it.hasNext()) {
                            output.write(',');
                        }
                        if (pretty) {
                            output.write("\r\n");
                        }
                    }
                }
            }
            // The closing brace gets one tab fewer than the entries, which lines it up with the
            // enclosing level. For example, at level 2 one tab is written.
            if (indentLevel > 0) {
                output.write(indent, 0, indentLevel - 1);
            }
            output.write('}');
            return output;
        }
        catch (IOException err) {
            throw sneakyThrow(err);
        }
    }

    public final JsonObject read(Reader reader) {
        // A reader without mark support is wrapped in a BufferedReader first. Either way, the
        // PushbackReader is the CharSource that parseObject reads.
        if (reader.markSupported()) {
            return parseObject(new PushbackReader(reader));
        }
        return parseObject(new PushbackReader(new BufferedReader(reader)));
    }

    public final JsonObject parseObject(CharSource source) {
        DataUtils.skipWhitespace(source);
        if (DataUtils.nextToken(source) != '{') {
            throw new IllegalArgumentException();
        }
        // One builder and one four-char buffer are reused by every parseJsonValue call for this
        // object.
        CharBuilder sb = new CharBuilder();
        char[] codePoint = new char[4];
        String key;
        int i;
        while (true) {
            DataUtils.skipWhitespace(source);
            if ((i = source.peek()) == '/') {
                DataUtils.skipComment(source);
            }
            else if (i == '}') {
                source.read();
                break;
            }
            else if (i == ',') {
                source.read();
            }
            else {
                // The key is cast to String, so a non-string key fails with ClassCastException.
                key = (String) DataUtils.parseJsonValue(source, sb, codePoint, getFlags());
                DataUtils.skipWhitespace(source);
                if (source.read() != ':') {
                    throw new IllegalArgumentException();
                }
                DataUtils.skipWhitespace(source);
                // Stored through put, so a subclass override such as key lowercasing applies, and
                // a null result leaves the key out.
                put(key, DataUtils.parseJsonValue(source, sb, codePoint, getFlags()));
            }
        }
        return this;
    }

    @Override
    public String toString() {
        try {
            // The writer works in memory, so the IOException catch is not expected to run. null
            // would be returned only in that case.
            Writer writer = new StringBuilderWriter();
            writeTo(writer, false, -1);
            writer.close();
            return writer.toString();
        }
        catch (IOException notReached) {}
        return null;
    }

    @Override
    public final boolean containsKey(Object key) {
        // The Object-keyed Table methods below cast keys to String, so a non-String key throws
        // ClassCastException.
        return containsKey((String) key);
    }

    @Override
    public final Object get(Object key) {
        return getValue((String) key);
    }

    @Override
    public final Object[] keysToArray(Object[] array) {
        // The array is cast to String[], so the caller must pass one.
        return delegate.keysToArray((String[]) array);
    }

    @Override
    public Table set(Object key, Object value) {
        return put((String) key, value);
    }

    @Override
    public final Object remove(Object key) {
        return remove((String) key);
    }

    @Override
    public final Object put(Object key, Object value) {
        return setOrRemove((String) key, value);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
