/*
 * Passes raw byte writes straight to the wrapped sink and builds typed values on top of them. Each
 * primitive is packed by DataUtils into the reused 8-byte scratch array and then sent as 2, 4 or 8
 * bytes. Strings and string arrays are length-prefixed, with -1 for null, and their contents go
 * out from the last index to the first, which is the order ObjectDecoder's char-array reader fills
 * in.
 */
package lib;

import java.io.IOException;

//writes primitive values, strings and string arrays to the wrapped sink
public final class DataEncoder extends ByteSink {

    public final ByteSink sink;
    public final byte scratch[] = new byte[8];

    public DataEncoder(ByteSink sink) {
        this.sink = sink;
    }

    @Override
    public final void write(int b) {
        sink.write(b);
    }

    @Override
    public final void write(byte b[]) throws IOException {
        sink.write(b);
    }

    @Override
    public final void write(byte b[], int off, int len) {
        sink.write(b, off, len);
    }

    @Override
    public final void flush() throws IOException {
        sink.flush();
    }

    @Override
    public final void close() throws IOException {
        sink.close();
    }

    public final DataEncoder writeChar(char c) {
        DataUtils.putShort(c, scratch, 0);
        write(scratch, 0, Short.BYTES);
        return this;
    }

    public final DataEncoder writeInt(int i) {
        DataUtils.putInt(i, scratch);
        write(scratch, 0, Integer.BYTES);
        return this;
    }

    public final DataEncoder writeLong(long l) {
        DataUtils.putLong(l, scratch);
        write(scratch, 0, Long.BYTES);
        return this;
    }

    //length first, then the characters in reverse order; -1 marks null
    private DataEncoder writeCharArray(char array[]) {
        if (array != null) {
            int length = array.length;
            writeInt(length);

            while (--length >= 0) {
                writeChar(array[length]);
            }
        } else {
            // An empty array writes length 0 and no chars, so null and empty stay distinct.
            writeInt(-1);
        }

        return this;
    }

    public final DataEncoder writeString(String value) {
        if (value == null) {
            writeInt(-1);
        } else {
            writeCharArray(value.toCharArray());
        }

        return this;
    }

    private DataEncoder writeStringArray(String array[], int length) {
        writeInt(length);

        // Each element goes through writeString, so a null element becomes a lone -1 length.
        while (--length >= 0) {
            writeString(array[length]);
        }

        return this;
    }

    public final DataEncoder writeStringArray(String array[]) {
        if (array == null) {
            writeInt(-1);
        } else {
            writeStringArray(array, array.length);
        }

        return this;
    }
}
