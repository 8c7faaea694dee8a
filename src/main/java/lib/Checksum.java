/*
 * Base for running checksums: bytes are fed through update and read back with getValue.
 */
package lib;

public abstract class Checksum {

    public abstract int getValue();

    public final void update(byte[] data) {
        update(data, 0, data.length);
    }

    public abstract void update(byte[] data, int offset, int length);
}
