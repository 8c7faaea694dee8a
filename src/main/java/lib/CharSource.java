/*
 * Reader over a fixed char array with one cursor shared by read, peek, indexOf and the bulk read;
 * the CharBuilder constructor copies only the builder's first length characters.
 */
package lib;

import java.io.IOException;
import java.io.Reader;

public class CharSource extends Reader {

    private final char[] chars;
    private int position = 0;

    public CharSource(char[] chars) {
        this.chars = chars;
    }

    public CharSource(CharSequence string) {
        this(string.toString().toCharArray());
    }

    public CharSource(CharBuilder buffer) {
        this(new char[buffer.length]);
        System.arraycopy(buffer.buffer, 0, chars, 0, buffer.length);
    }

    public int peek() {
        return position < chars.length ? chars[position] : -1;
    }

    /**
     * Consumes characters through the first match and returns how many came before it, so "abc"
     * and 'c' give 2; with no match the source is left exhausted and -1 is returned.
     */
    public final int indexOf(char target) {
        int i = 0, c;

        while ((c = read()) >= 0) {
            if (c == target) {
                return i;
            }

            i++;
        }

        return c;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public int read() {
        if (position == chars.length) {
            return -1;
        }

        return chars[position++];
    }

    @Override
    public int read(char cbuf[], int off, int len) throws IOException {
        if (position == chars.length) {
            return -1;
        }
        len = Math.min(len, chars.length - position);

        System.arraycopy(chars, position, cbuf, off, len);
        position += len;
        return len;
    }
}
