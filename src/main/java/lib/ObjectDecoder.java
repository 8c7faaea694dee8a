/*
 * Decodes a tagged binary value tree: readObject reads one tag byte, dispatches to a primitive or
 * container reader, and recurses for every nested element. Raw byte reads, skip and mark/reset
 * pass straight to the wrapped source. Fixed-size values are pulled into a reused 8-byte scratch
 * array through readFully, so a truncated stream raises EOFException instead of yielding partial
 * values. Count prefixes use -1 for null, and recordBound and maxStringLength cap element counts
 * and string lengths only when positive. readByte and readObject pass every failure, checked ones
 * included, through forceThrow.
 */
package lib;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

//reads values that are each preceded by a one-byte type tag
public final class ObjectDecoder extends ByteSource {

    private final ByteSource source;
    private final byte scratch[] = new byte[8];

    public ObjectDecoder(InputStream source) {
        this(new InputStreamAdapter(source, true));
    }

    public ObjectDecoder(ByteSource source) {
        this.source = source;
    }

    @Override
    public final boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public final void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public final void reset() throws IOException {
        source.reset();
    }

    @Override
    public final long skip(long n) {
        return source.skip(n);
    }

    @Override
    public final int read() {
        return source.read();
    }

    @Override
    public final int read(byte b[]) {
        return source.read(b);
    }

    @Override
    public final int readInto(byte b[], int off, int len) {
        return source.readInto(b, off, len);
    }

    @Override
    public final void close() {
        source.close();
    }

    @Override
    public final byte[] readFully(byte b[], int off, int len) {
        return source.readFully(b, off, len);
    }

    private boolean readBoolean() {
        // Any byte other than 1, 0 and 2 alike, reads as false.
        return (readByte() == 1);
    }

    public final byte readByte() {
        int value;

        try {
            // The underlying read gives -1 at end, and the byte cast maps 128–255 back to negative
            // values, so 255 comes back as byte -1.
            if ((value = read()) < 0) {
                throw new EOFException();
            }

            return (byte) value;
        } catch (Throwable thrown) {
            throw forceThrow(thrown);
        }
    }

    public final short readShort() {
        readFully(scratch, 0, Short.BYTES);
        return DataUtils.readShort(scratch);
    }

    private void fillShort() {
        readFully(scratch, 0, Short.BYTES);
    }

    public final char readChar() {
        fillShort();
        return DataUtils.readChar(scratch, 0);
    }

    private void fillInt() {
        readFully(scratch, 0, Integer.BYTES);
    }

    public final int readInt() {
        fillInt();
        return DataUtils.readIntAt(scratch, 0, Integer.BYTES);
    }

    private void fillLong() {
        readFully(scratch, 0, Long.BYTES);
    }

    public final long readLong() {
        fillLong();
        return DataUtils.readLong(scratch);
    }

    public final float readFloat() {
        readFully(scratch, 0, Float.BYTES);
        return DataUtils.readFloat(scratch);
    }

    public final double readDouble() {
        readFully(scratch, 0, Double.BYTES);
        return DataUtils.readDouble(scratch);
    }

    private char[] readCharArray(int maxLength) {
        int length;

        // -1 is tested first so that null stays apart from other negative lengths, which are
        // rejected. With maxLength 16, a length of 17 throws IndexOutOfBoundsException before any
        // array is allocated, and a maxLength of 0 or less disables the cap.
        if ((length = readInt()) == -1) {
            return null;
        } else if (length < 0) {
            throw new UnsupportedOperationException();
        } else if (maxLength > 0 && length > maxLength) {
            throw new IndexOutOfBoundsException();
        }

        char array[] = new char[length];

        // Filling from the last index down matches DataEncoder.writeCharArray, which emits
        // characters last to first.
        while (--length >= 0) {
            array[length] = readChar();
        }

        return array;
    }

    public final String readString(int maxLength) {
        char data[];
        return (data = readCharArray(maxLength)) == null ? null : new String(data);
    }

    private Anchored readAnchored() {
        // Sub-tag 1 yields a Box from two ints and 2 a Rect from four; any other value, end of
        // stream included, yields null without reading further.
        switch (read()) {
            case 1:
                return new Box(readInt(), readInt());
            case 2:
                return new Rect(readInt(), readInt(), readInt(), readInt());
        }

        return null;
    }

    private SealedStreamWriter readHistogram() {
        int length;

        // The item count takes no upper bound here; only -1 and other negatives are handled.
        if ((length = readInt()) == -1) {
            return null;
        } else if (length < 0) {
            throw new UnsupportedOperationException();
        }

        SealedStreamWriter map = new SealedStreamWriter();

        while (--length >= 0) {
            Anchored item = readAnchored();
            map.items.add(item);
            //widen the bounds to include the item
            map.minX = ImageMath.min(item.getAnchorX(), map.minX);
            map.maxX = ImageMath.max(item.getAnchorX(), map.maxX);
            map.minY = ImageMath.min(item.getAnchorY(), map.minY);
            map.maxY = ImageMath.max(item.getAnchorY(), map.maxY);
        }

        return map;
    }

    private JsonObject readNamedMap(JsonObject map, int maxLength, int maxStringLength) {
        int length;

        // A negative length other than -1 never enters the loop and gives an empty map, and the
        // count itself is not capped; maxLength only travels down to nested values.
        if ((length = readInt()) == -1) {
            return null;
        }

        while (--length >= 0) {
            // Each entry is a length-prefixed key string followed by a tagged value, read in that
            // order.
            map.put(readString(maxStringLength), readObject(maxLength, maxStringLength));
        }

        return map;
    }

    private JsonArray readObjectList(JsonArray list, int maxLength, int maxStringLength) {
        int length;

        // Same count handling as readNamedMap: -1 is null and other negatives give an empty list.
        if ((length = readInt()) == -1) {
            return null;
        }

        while (--length >= 0) {
            list.add(readObject(maxLength, maxStringLength));
        }

        return list;
    }

    private Sequence readCollection(Sequence list, int recordBound, int maxStringLength) {
        int length;

        // The same count checks recur in the queue and map readers below: -1 means null, other
        // negatives throw UnsupportedOperationException, and a positive recordBound caps the
        // count.
        if ((length = readInt()) == -1) {
            return null;
        } else if (length < 0) {
            throw new UnsupportedOperationException();
        } else if (recordBound > 0 && length > recordBound) {
            throw new IndexOutOfBoundsException();
        }

        while (--length >= 0) {
            list.add(readObject(recordBound, maxStringLength));
        }

        return list;
    }

    private ElementQueue readByteList(ElementQueue list, int recordBound, int maxStringLength) {
        int length;

        if ((length = readInt()) == -1) {
            return null;
        } else if (length < 0) {
            throw new UnsupportedOperationException();
        } else if (recordBound > 0 && length > recordBound) {
            throw new IndexOutOfBoundsException();
        }

        while (--length >= 0) {
            list.add(readObject(recordBound, maxStringLength));
        }

        return list;
    }

    private MutableTable readPairMap(MutableTable map, int recordBound, int maxStringLength) {
        int length;

        if ((length = readInt()) == -1) {
            return null;
        } else if (length < 0) {
            throw new UnsupportedOperationException();
        } else if (recordBound > 0 && length > recordBound) {
            throw new IndexOutOfBoundsException();
        }

        while (--length >= 0) {
            // Java evaluates the two arguments left to right, so each key is read before its
            // value.
            map.set(readObject(recordBound, maxStringLength), readObject(recordBound, maxStringLength));
        }

        return map;
    }

    public final ObjectArrayMap readKeyed(Object keyBuffer, Object valueBuffer,
                                          KeyComparator strategy, int recordBound, int stringBound) {
        int length;

        if ((length = readInt()) == -1) {
            return null;
        } else if (length < 0) {
            throw new UnsupportedOperationException();
        } else if (recordBound > 0 && length > recordBound) {
            throw new IndexOutOfBoundsException();
        }

        // Array.newInstance uses the runtime class of each sample object as the component type, so
        // new Object() samples give Object[] arrays and an Integer sample would give Integer[].
        Object keys[] = (Object[]) Array.newInstance(keyBuffer.getClass(), length),
                values[] = (Object[]) Array.newInstance(valueBuffer.getClass(), length);

        // An extra int between the count and the first pair is handed to ObjectArrayMap as its
        // capacity.
        int capacity = readInt();
        int i = length;

        // Pairs fill the arrays from the last index down, key then value for each slot.
        while (--i >= 0) {
            keys[i] = readObject(recordBound, stringBound);
            values[i] = readObject(recordBound, stringBound);
        }

        return new ObjectArrayMap(capacity, strategy, keys, values, length);
    }

    private Map readMap(Map map, int recordBound, int maxStringLength) {
        int length;

        if ((length = readInt()) == -1) {
            return null;
        } else if (length < 0) {
            throw new UnsupportedOperationException();
        } else if (recordBound > 0 && length > recordBound) {
            throw new IndexOutOfBoundsException();
        }

        while (--length >= 0) {
            map.put(readObject(recordBound, maxStringLength), readObject(recordBound, maxStringLength));
        }

        return map;
    }

    private Object readObject(int recordBound, int maxStringLength) {
        try {
            // Tags 17 to 20, 25 to 30, anything above 35 and the -1 returned at end of stream all
            // reach the default branch and throw UnsupportedOperationException.
            switch (read()) {
                case 0:
                    return null;

                case 1: {
                    // A second byte picks the form: 1 means a Java-serialized object, and anything
                    // else means a tagged Object[] with an int count.
                    if (read() == 1) {
                        //Java-serialized object: only the JDK's plain value types (numbers, strings, ...) and their arrays
                        try (ObjectInputStream stream = new ObjectInputStream(new WrappingInputStream(source, false))) {
                            stream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;!*"));
                            return stream.readObject();
                        }
                    } else {
                        // Only a positive recordBound caps this count, and elements are decoded
                        // into the array from the last index down.
                        int length = readInt();

                        if (recordBound > 0 && length > recordBound) {
                            throw new IndexOutOfBoundsException();
                        }

                        Object elements[] = new Object[length];

                        for (int i = elements.length; --i >= 0; ) {
                            elements[i] = readObject(recordBound, maxStringLength);
                        }

                        return elements;
                    }
                }
                case 2:
                    return readByte();

                case 3:
                    return readShort();

                case 4:
                    return readChar();

                case 5:
                    return readInt();

                case 6:
                    return readLong();

                case 7:
                    return readFloat();

                case 8:
                    return readDouble();

                case 9:
                    return readString(maxStringLength);

                case 10:
                    return readAnchored();

                case 11:
                    // A leading flag byte of 1 is followed by two ints passed to Point in stream
                    // order; any other flag means null, and no coordinates are read.
                    return readBoolean() ? new Point(readInt(), readInt()) : null;

                case 12:
                    return readHistogram();

                case 13:
                    return readBoolean();

                case 14:
                    // Components are decoded recursively in argument order, so the stream holds
                    // them first to last.
                    return new KeyValuePair(readObject(recordBound, maxStringLength), readObject(recordBound, maxStringLength));

                case 15:
                    return new SimplePair(readObject(recordBound, maxStringLength), readObject(recordBound, maxStringLength));

                case 16:
                    return new TaggedPair(readObject(recordBound, maxStringLength), readObject(recordBound, maxStringLength),
                                          readObject(recordBound, maxStringLength));

                case 21:
                    return readCollection(new ListSequence(), recordBound, maxStringLength);

                case 22:
                    return readByteList(new QueueBuffer(), recordBound, maxStringLength);

                case 23:
                    return readNamedMap(new JsonObject(), recordBound, maxStringLength);

                case 24:
                    return readObjectList(new JsonArray(), recordBound, maxStringLength);

                case 31:
                    // read() runs before readPairMap, so one raw byte after the tag goes to the
                    // JsonMap constructor ahead of the count.
                    return readPairMap(new JsonMap(read()), recordBound, maxStringLength);

                case 32:
                    // Plain Object samples give Object[] key and value arrays, and a null
                    // comparator is passed through to ObjectArrayMap.
                    return readKeyed(new Object(), new Object(), null, recordBound, maxStringLength);

                case 33:
                    return readPairMap(new EntryMap(), recordBound, maxStringLength);

                case 34:
                    return readMap(new HashMap(), recordBound, maxStringLength);

                case 35:
                    // A string encoded as null makes the File constructor throw
                    // NullPointerException, which leaves like any other failure.
                    return new File(readString(maxStringLength));

                default:
                    throw new UnsupportedOperationException();
            }
        } catch (Throwable thrown) {
            // IOException from the stream and ClassNotFoundException from deserialization are
            // rethrown unchanged, though the method declares neither.
            throw forceThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException forceThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
