/*
 * Adds one character of lookahead to a Reader: peek reads ahead and holds the value in peeked, and
 * the next single or bulk read hands it out before reading further. With a non-null reader every
 * read goes to it; the inherited CharSource paths are used only when reader is null.
 */
package lib;

import java.io.IOException;
import java.io.Reader;

public final class PushbackReader extends CharSource {
    private Reader reader;
    /**
     * -1 means nothing is held, so a peek at end of stream holds nothing and the next peek reads
     * the reader again.
     */
    private int peeked = -1; //consumable

    public PushbackReader(Reader reader) {
        // The cast picks the char[] constructor; a bare null would match the CharSequence and
        // CharBuilder overloads as well and not compile.
        super((char[]) null);
        this.reader = reader;
    }

    @Override
    public final int peek() {
        if (reader == null) {
            return super.peek();
        } else if (peeked >= 0) {
            return peeked;
        } else {
            try {
                peeked = reader.read();
            } catch (Throwable thrown) {
                throw forceThrow(thrown);
            }
            return peeked;
        }
    }

    @Override
    public final int read() {
        if (peeked >= 0) { //consume it!
            int c = this.peeked;
            this.peeked = -1;
            return c;
        } else if (reader == null) {
            return super.read();
        } else {
            try {
                return reader.read();
            } catch (Throwable thrown) {
                throw forceThrow(thrown);
            }
        }
    }

    @Override
    public final void close() throws IOException {
        if (reader != null) {
            reader.close();
        }

        super.close();
    }

    @Override
    public final int read(char[] cbuf, int off, int len) throws IOException {
        if (reader == null) {
            return super.read(cbuf, off, len);
        } else {
            if (peeked >= 0) {
                cbuf[off] = (char) peeked;
                peeked = -1;

                //the pushed-back character counts as read
                int count = reader.read(cbuf, off + 1, len - 1);
                // Adding 1 counts the held char: with len 5 and 3 chars from the reader this
                // returns 4, and if the reader is at end (-1) it still returns 1.
                return count < 0 ? 1 : count + 1;
            } else {
                return reader.read(cbuf, off, len);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException forceThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
