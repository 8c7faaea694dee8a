package lib;

/**
 * Writes single bits to a byte sink, most significant bit first, the mirror of BitInputStream.
 */
public final class BitOutputStream {

	public final ByteSink sink;

	/**
	 * bitIndex counts the free bits left in currentByte, so 8 means the byte is empty.
	 */
	private int currentByte, bitIndex = 8;

	public BitOutputStream(final ByteSink sink) {
		this.sink = sink;
	}

	public final void writeBit(final boolean bit) {
		if (bit) {
			// The first bit of a byte lands in bit 7 (0x80).
			this.currentByte |= 1 << (this.bitIndex - 1);
		}
		if (--this.bitIndex == 0) {
			this.sink.write(this.currentByte);
			this.currentByte = 0;
			this.bitIndex = 8;
		}
	}

	/** Writes the last partial byte, padded with zero bits, so the sink is byte aligned again. */
	public final void finish() {
		// When already aligned nothing is written. The bits 1,0,1 followed by finish write 0xA0.
		if (this.bitIndex < 8) {
			this.sink.write(this.currentByte);
			this.currentByte = 0;
			this.bitIndex = 8;
		}
	}
}
