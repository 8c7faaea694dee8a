package lib;

public final class Crc32 extends Checksum {
    private final int[] table = new int[256];
    public int crc = -1;

    @Override
    public final int getValue() {
        // crc starts at -1 and is inverted on read, so set crc back to -1 to start a new sum.
        return crc ^ -1;
    }

    @Override
    public final void update(byte[] data, int offset, int end) {
        int[] t = this.table;
        // the lookup table is built lazily on first use
        if (this.table[2] == 0) {
            int i;
            int c;
            for (int n = 0; n < 256; n++) {
                for (c = n, i = 0; i < 8; i++) {
                    c = (c & 1) == 1 ? -306674912 ^ (c >>> 1)
                            : c >>> 1;
                }
                this.table[n] = c;
            }
        }
        // The third argument is a length; from here on end is the exclusive end index.
        end += offset;
        while (offset < end) {
            // Only the low 8 bits index the table; a negative byte's sign bits are masked off.
            this.crc = t[(this.crc ^ data[offset]) & 255] ^ (this.crc >>> 8);
            offset++;
        }
    }
}
