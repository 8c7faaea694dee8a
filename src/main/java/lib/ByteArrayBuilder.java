/*
 * Collects written bytes in a growable array whose bytes and count fields are public for direct
 * access, while toByteArray returns a copy trimmed to count. Every write reserves space through
 * ensureCapacity first, which keeps remaining equal to bytes.length minus count once the write
 * completes. clear rewinds count and remaining without shrinking or zeroing the array.
 */
package lib;

import java.io.OutputStream;
import java.util.Arrays;

public final class ByteArrayBuilder extends ByteSink {

    private final int initialCapacity;
    public byte bytes[];
    public int count = 0;
    private int remaining = 0;

    public ByteArrayBuilder(int capacity) {
        if (capacity <= 0) {
            // Zero or negative capacity, including the -1 passed by the no-argument constructor,
            // falls back to 1024.
            capacity = 1024;
        }

        this.initialCapacity = capacity;
        this.bytes = new byte[capacity];
        remaining = capacity;
    }

    public ByteArrayBuilder() {
        this(-1);
    }

    public final OutputStream asOutputStream() {
        return new ByteSinkOutputStream(this);
    }

    public final ByteArrayBuilder clear() {
        count = 0;
        remaining = bytes.length;
        return this;
    }

    public final byte[] toByteArray() {
        return Arrays.copyOf(bytes, count);
    }

    private void ensureCapacity(int amount) {
        //grow by at least the initial capacity
        if (remaining <= amount) {
            // Growth also happens when the request exactly fills the free space: with a 1024-byte
            // array holding 1000 bytes and amount 24, the array becomes 1024 + max(24, 1024) =
            // 2048, and remaining ends at 1024.
            byte newBytes[] = bytes;
            bytes = new byte[newBytes.length + ImageMath.max(amount, initialCapacity)];

            System.arraycopy(newBytes, 0, this.bytes, 0, this.count);
            remaining = bytes.length - count;
        }

        remaining -= amount;
    }

    @Override
    public final void write(int b) {
        ensureCapacity(1);
        this.bytes[count] = (byte) b;
        count++;
    }

    @Override
    public final void write(byte b[]) {
        write(b, 0, b.length);
    }

    @Override
    public final void write(byte b[], int off, int len) {
        ensureCapacity(len);
        System.arraycopy(b, off, this.bytes, this.count, len);
        count += len;
    }

    @Override
    public final void flush() {

    }

    @Override
    public final void close() {

    }
}
