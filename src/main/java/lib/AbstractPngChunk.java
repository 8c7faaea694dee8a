/*
 * Models a chunk as separate type, data and four-byte CRC arrays, and keeps the stored CRC in step
 * with a value computed over the type followed by the data. Set the data, then call updateCrc
 * before writing, or call isCrcValid after reading. registerProviders is an unrelated static hook
 * that hands audio providers to SampleWriter and AudioInputLine.
 */
package lib;

import java.io.IOException;

public abstract class AbstractPngChunk {
    public static void registerProviders() {
        SampleWriter.register(new AudioSystemProvider());
        AudioInputLine.register(new MixerService());
    }

    public AbstractPngChunk() {
    }

    /**
     * Copies into a fresh 4-byte array, so array may hold at most 4 bytes; a shorter one leaves
     * trailing zeros.
     */
    public AbstractPngChunk(final byte[] array) {
        super();
        this.crc = new byte[4];
        this.type = new byte[4];
        System.arraycopy(array, 0, this.type, 0, array.length);
    }

    public AbstractPngChunk updateCrc() throws IOException {
        DataUtils.putInt(this.computeCrc(), this.getCrc());
        return this;
    }

    public byte[] getType() {
        return this.type;
    }

    public byte[] getCrc() {
        return this.crc;
    }

    public byte[] getData() {
        return this.data;
    }

    public AbstractPngChunk setData(final byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        return new String(this.getType(), 0, this.getType().length);
    }

    public boolean isCrcValid() throws IOException {
        if (this.computeCrc() == DataUtils.readIntAt(this.getCrc(), 0, 4)) {
            return true;
        }
        return false;
    }

    public int computeCrc() throws IOException {
        final Crc32 checksum;
        (checksum = new Crc32()).update(this.getType());
        checksum.update(this.getData());
        // Returns the bitwise complement of the checksum's crc field after feeding it the type,
        // then the data.
        return ~checksum.crc;
    }

    private byte[] crc;
    private byte[] type;
    private byte[] data;
}
