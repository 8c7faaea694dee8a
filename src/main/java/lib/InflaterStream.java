/*
 * Decompresses a DEFLATE bit stream from a wrapped InputStream and serves the result through read,
 * readInto, skip and available. Each of these calls decodeBlocks when little output is buffered.
 * decodeBlocks compacts unread bytes, decodes until room, input or the final block runs out, and
 * passes each new span to the subclass's writeOutput. state moves from 0 (header due) to 1 (inside
 * a block) to 2 (final block ended) to 3 (finished after verifyChecksum). Matches copy from a 32
 * KiB circular window, and Huffman codes are decoded through trees stored in short arrays.
 */
package lib;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

abstract class InflaterStream extends ByteSource {
	InflaterStream(InputStream inputStream) {
		// Pairs of extra-bit count and base distance for distance codes 0..29.
		this.distBase = new int[] {
			0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13, 3, 17, 3, 25,
			4, 33, 4, 49, 5, 65, 5, 97, 6, 129, 6, 193, 7, 257, 7, 385,
			8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073,
			11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577
		};
		this.blockStart = 0;
		// Pairs of extra-bit count and base length for length codes 257..285.
		this.lengthBase = new int[] {
			0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10,
			1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2, 31,
			3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115,
			5, 131, 5, 163, 5, 195, 5, 227, 0, 258
		};
		this.outWritePos = 0;
		this.outReadPos = 0;
		this.windowPos = 0;
		this.readBuf = new byte[8];
		this.window = new byte[32768];
		this.input = inputStream;
		this.eof = false;
		this.state = 0;
		this.bitBuffer = new long[2];
		this.litLenTree = new short[1152];
		this.distTree = new short[128];
		this.outBuffer = new byte[4396];
	}

	private void decodeBlocks() {
		try {
			byte[] window;
			window = this.window;
			final byte[] buffer = this.outBuffer;
			// Moves unread bytes to the front, and blockStart marks where new output begins so
			// writeOutput sees only it. Example: read position 4000 and write position 4100 leave
			// 100 bytes at 0..99.
			System.arraycopy(buffer, this.outReadPos, buffer, 0, this.outWritePos - this.outReadPos);
			this.outWritePos -= this.outReadPos;
			this.outReadPos = 0;
			this.blockStart = this.outWritePos;
			// No bits are prefetched while stored bytes remain, because those bytes are read
			// straight from input and a refill would pull them into bitBuffer.
			if (this.storedLength == 0 && this.bitBuffer[1] < 15L) {
				this.refillBits();
			}
			// The 300-byte margin exceeds the longest match of 258 bytes, so one symbol never
			// overruns outBuffer; stored reads are clipped to the free space instead.
			while (buffer.length - this.outWritePos > 300 && (this.bitBuffer[1] > 0L || this.storedLength > 0) && this.state != 3) {
				if (this.state == 0) {
					this.readBlockHeader();
				}
				if (this.state == 1) {
					if (this.blockType == 0) {
						if (this.storedLength > 0) {
							final int n = (buffer.length - this.outWritePos > this.storedLength) ? this.storedLength : (buffer.length - this.outWritePos);
							// A short read is finished on later passes; a negative result means
							// the input ended mid-block.
							final int read = this.input.read(buffer, this.outWritePos, n);
							if (read < 0) {
								throw new EOFException();
							}
							this.copyToWindow(this.windowPos, read, buffer, this.outWritePos);
							this.outWritePos += read;
							this.windowPos += read;
							this.windowPos &= 0x7FFF;
							this.storedLength -= read;
						} else {
							if (this.lastBlock) {
								this.state = 2;
							} else {
								this.state = 0;
							}
							if (this.bitBuffer[1] < 15L) {
								this.refillBits();
							}
						}
					} else {
						// Keeping at least 15 bits buffered covers the longest possible code,
						// because decodeSymbol never checks the bit count itself.
						if (this.bitBuffer[1] < 15L) {
							this.refillBits();
						}
						int i;
						if ((i = decodeSymbol(this.bitBuffer, this.litLenTree)) < 256) {
							window[this.windowPos] = (byte) i;
							this.windowPos = (this.windowPos + 1 & 0x7FFF);
							buffer[this.outWritePos] = (byte) i;
							++this.outWritePos;
						} else if (i != 256) {
							if (i > 285) {
								throw new IOException("1");
							}
							// Symbol 266 maps to pair index 18, which gives 1 extra bit on base
							// 13, so the length is 13 or 14.
							final int n2 = this.readBits(this.lengthBase[i - 257 << 1]) + this.lengthBase[(i - 257 << 1) + 1];
							if (this.bitBuffer[1] < 15L) {
								this.refillBits();
							}
							final int n3 = decodeSymbol(this.bitBuffer, this.distTree);
							// Distance symbol 4 likewise gives 1 extra bit on base 5, so the
							// distance is 5 or 6.
							final int n4 = this.readBits(this.distBase[n3 << 1]) + this.distBase[(n3 << 1) + 1];
							int i2 = this.windowPos - n4;
							i2 += ((i2 < 0) ? window.length : 0);
							// Copies whole chunks of distance bytes from the same start, which
							// repeats the pattern when length exceeds distance. Example: distance
							// 2 and length 5 after "ab" give two chunks plus 1 byte, producing
							// "ababa".
							final int n5 = n2 / n4;
							final int n6 = n2 - n4 * n5;
							for (int j = 0; j < n5; ++j) {
								this.copyFromWindow(i2, n4, buffer, this.outWritePos);
								this.copyToWindow(this.windowPos, n4, buffer, this.outWritePos);
								this.outWritePos += n4;
								this.windowPos = (this.windowPos + n4 & 0x7FFF);
							}
							this.copyFromWindow(i2, n6, buffer, this.outWritePos);
							this.copyToWindow(this.windowPos, n6, buffer, this.outWritePos);
							this.outWritePos += n6;
							this.windowPos = (this.windowPos + n6 & 0x7FFF);
						} else if (this.lastBlock) {
							this.state = 2;
						} else {
							this.state = 0;
						}
						if (this.bitBuffer[1] < 15L) {
							this.refillBits();
						}
					}
				}
				if (this.state == 2) {
					this.state = 3;
					this.totalOut += this.outWritePos - this.blockStart;
					this.totalOut &= 4294967295L;
					this.writeOutput(buffer, this.blockStart, this.outWritePos - this.blockStart);
					// Drops the rest of the current byte so verifyChecksum starts byte-aligned; a
					// failed check throws.
					this.readBits(this.bitBuffer[1] & 0x7L);
					if (!this.verifyChecksum()) {
						throw new IOException("2");
					}
				}
			}
			// When the loop stops for lack of room or input, the partial output is still counted
			// and passed to writeOutput.
			if (this.state != 3) {
				this.totalOut += this.outWritePos - this.blockStart;
				this.totalOut &= 4294967295L;
				this.writeOutput(buffer, this.blockStart, this.outWritePos - this.blockStart);
			}
		} catch(final Throwable t) {
			throw rethrow(t);
		}
	}

	private void readBlockHeader() throws IOException {
		final int n = 30;
		final int n2 = 30;
		final int[] array = new int[n];
		final int[] array2 = new int[n2];
		final byte[] array3 = new byte[n2];
		final int n3 = 286;
		final int n4 = 286;
		final int[] array4 = new int[n3];
		final int[] array5 = new int[n4];
		final byte[] array6 = new byte[n4];
		// The header is 1 final-block bit, then 2 type bits: 0 means stored, 1 fixed codes, 2
		// dynamic codes, and 3 is rejected.
		this.lastBlock = (this.readBits(1L) == 1);
		this.blockType = this.readBits(2L);
		if (this.blockType == 3) {
			throw new IllegalArgumentException();
		}
		if (this.blockType == 1) {
			buildFixedTables(array4, array6, array, array3);
			for (int i = 0; i < n4; ++i) {
				array5[i] = i;
			}
			for (int j = 0; j < n2; ++j) {
				array2[j] = j;
			}
			buildHuffmanTable(array4, array6, array5, this.litLenTree);
			buildHuffmanTable(array, array3, array2, this.distTree);
		} else if (this.blockType == 2) {
			// There are bits+257 literal/length lengths, bits2+1 distance lengths and
			// codeLengthCount+4 code-length lengths, the last read 3 bits each in array10's order.
			final int bits = this.readBits(5L);
			final int bits2 = this.readBits(5L);
			final int codeLengthCount = this.readBits(4L);
			final int n6 = 19;
			// Order in which code length code lengths are stored.
			final int[] array10 = new int[n6];
			array10[0] = 16;
			array10[1] = 17;
			array10[2] = 18;
			array10[4] = 8;
			array10[5] = 7;
			array10[6] = 9;
			array10[7] = 6;
			array10[8] = 10;
			array10[9] = 5;
			array10[10] = 11;
			array10[11] = 4;
			array10[12] = 12;
			array10[13] = 3;
			array10[14] = 13;
			array10[15] = 2;
			array10[16] = 14;
			array10[17] = 1;
			array10[18] = 15;
			final int[] array11 = array10;
			final int n7 = 19;
			final int[] array12 = new int[n7];
			array12[1] = 1;
			array12[2] = 2;
			array12[3] = 3;
			array12[4] = 4;
			array12[5] = 5;
			array12[6] = 6;
			array12[7] = 7;
			array12[8] = 8;
			array12[9] = 9;
			array12[10] = 10;
			array12[11] = 11;
			array12[12] = 12;
			array12[13] = 13;
			array12[14] = 14;
			array12[15] = 15;
			array12[16] = 16;
			array12[17] = 17;
			array12[18] = 18;
			final int[] array13 = array12;
			final byte[] array14 = new byte[n6];
			final int[] array15 = new int[19];
			for (int k = 0; k < codeLengthCount + 4; ++k) {
				array14[array11[k]] = (byte) this.readBits(3L);
			}
			assignCodes(array15, array14);
			reverseCodes(array15, array14);
			final short[] array16 = new short[array15.length << 2];
			buildHuffmanTable(array15, array14, array13, array16);
			for (int l = 0; l < n3; ++l) {
				array6[l] = 0;
			}
			for (int n8 = 0; n8 < n2; ++n8) {
				array3[n8] = 0;
			}
			byte b = 0;
			int n9 = 0;
			while (n9 < bits + 257 + bits2 + 1) {
				if (this.bitBuffer[1] < 15L) {
					this.refillBits();
				}
				int n10;
				// A value below 16 is a literal length, kept for symbol 16, which repeats it 3-6
				// times; 17 writes 3-10 zeros and 18 writes 11-138 zeros.
				if ((n10 = decodeSymbol(this.bitBuffer, array16)) < 16) {
					b = (byte) n10;
					n10 = 1;
				} else if (n10 == 16) {
					n10 = this.readBits(2L) + 3;
				} else if (n10 == 17) {
					b = 0;
					n10 = this.readBits(3L) + 3;
				} else if (n10 == 18) {
					b = 0;
					n10 = this.readBits(7L) + 11;
				}
				for (int n11 = 0; n11 < n10; ++n11) {
					// A run may cross from the literal/length lengths into the distance lengths,
					// so each entry picks its array by the running index.
					if (n9 < bits + 257) {
						array6[n9] = b;
					} else {
						array3[n9 - (bits + 257)] = b;
					}
					++n9;
				}
			}
			assignCodes(array4, array6);
			for (int index = 0; index < n3; ++index) {
				array5[index] = index;
			}
			reverseCodes(array4, array6);
			buildHuffmanTable(array4, array6, array5, this.litLenTree);
			for (int index2 = 0; index2 < n2; ++index2) {
				array2[index2] = index2;
			}
			assignCodes(array, array3);
			reverseCodes(array, array3);
			buildHuffmanTable(array, array3, array2, this.distTree);
		} else {
			// For a stored block, skip to a byte boundary, then require LEN plus its complement
			// NLEN to equal 65535.
			this.readBits(this.bitBuffer[1] & 0x7L);
			this.storedLength = (this.readBits(8L) | this.readBits(8L) << 8);
			if (this.bitBuffer[1] < 15L) {
				this.refillBits();
			}
			if (this.storedLength + (this.readBits(8L) | this.readBits(8L) << 8) != 65535) {
				throw new IOException("3");
			}
			// Whole bytes already in bitBuffer belong to the stored data, so they go out first and
			// decodeBlocks reads the rest straight from input.
			while (this.bitBuffer[1] != 0L && this.storedLength > 0) {
				final int bits3 = this.readBits(8L);
				this.window[this.windowPos] = (byte) bits3;
				this.windowPos = (this.windowPos + 1 & 0x7FFF);
				this.outBuffer[this.outWritePos] = (byte) bits3;
				++this.outWritePos;
				--this.storedLength;
			}
		}
		this.state = 1;
	}

	@Override
	public int available() {
		// Decodes more only when fewer than 4096 bytes (outBuffer length minus the margin) are
		// buffered.
		if (this.outWritePos - this.outReadPos < this.outBuffer.length - 300) {
			this.decodeBlocks();
		}
		return this.outWritePos - this.outReadPos;
	}

	@Override
	public void close() {
		try {
			this.input.close();
		} catch(final Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public int read() {
		if (this.outWritePos - this.outReadPos == 0) {
			this.decodeBlocks();
		}
		// End of stream is reported only when nothing is buffered and the input has hit end of
		// file or the final block has finished.
		if (this.outWritePos - this.outReadPos == 0 && (this.eof || this.state == 3)) {
			return -1;
		}
		return (this.outBuffer[this.outReadPos++] + 256 & 0xFF);
	}

	/**
	 * Clips the count to the buffered bytes, copies them only when b is set, and reports zero
	 * bytes, including a zero-length request, as -1.
	 */
	private int readInternal(final byte[] array, final int n, final long n2, final boolean b) {
		if (this.outWritePos - this.outReadPos < this.outBuffer.length - 300) {
			this.decodeBlocks();
		}
		final int available = this.available();
		final int n3 = (int) ((n2 > available) ? available : n2);
		if (b) {
			System.arraycopy(this.outBuffer, this.outReadPos, array, n, n3);
		}
		this.outReadPos += n3;
		if (n3 != 0) {
			return n3;
		}
		return -1;
	}

	@Override
	public int readInto(final byte[] array, final int n, final int n2) {
		return this.readInternal(array, n, n2, true);
	}

	@Override
	public long skip(final long n) {
		return this.readInternal(null, 0, n, false);
	}
	protected final int readBits(final long lng) throws IOException {
		// A zero bit count returns 0 without touching the buffer.
		if (lng == 0L) {
			return 0;
		}
		if (this.bitBuffer[1] < lng) {
			this.refillBits();
		}
		// Bits come from the low end: the low lng bits are returned, then shifted out and
		// subtracted from the count.
		final int n = (int) (this.bitBuffer[0] & (1 << (int) lng) - 1);
		final long[] bitBuffer = this.bitBuffer;
		final int n2 = 0;
		bitBuffer[n2] >>>= (int) lng;
		final long[] bitBuffer2 = this.bitBuffer;
		final int n3 = 1;
		bitBuffer2[n3] -= lng;
		return n;
	}
	private void refillBits() throws IOException {
		if (!this.eof) {
			// Asks only for bytes that fit below 64 bits. Example: with 15 bits held, 8 - 1 - 1 =
			// 6 bytes are requested, for at most 63 bits.
			final int n = (int) (8L - this.bitBuffer[1] / 8L - 1L);
			int read;
			if ((read = this.input.read(this.readBuf, 0, n)) == -1) {
				this.eof = true;
			}
			for (int i = 0; i < read; ++i) {
				// Clears the byte's 8-bit slot, then ORs in the byte as an unsigned value above
				// the bits already held.
				this.bitBuffer[0] &= ~(255L << (int) this.bitBuffer[1]);
				if (this.readBuf[i] < 0) {
					this.bitBuffer[0] |= (long) (this.readBuf[i] + 256) << (int) this.bitBuffer[1];
				} else {
					this.bitBuffer[0] |= (long) this.readBuf[i] << (int) this.bitBuffer[1];
				}
				this.bitBuffer[1] += 8L;
			}
		}
	}
	// Walks the tree one bit at a time until a leaf (marked by -1) is reached.
	private static int decodeSymbol(final long[] array, final short[] array2) throws IOException {
		short n = 0;
		do {
			// Node n uses entries 2n and 2n+1: the children for bits 0 and 1, or -1 and the symbol
			// at a leaf. Returning to node 0 means the bits match no code.
			if (array2[n << 1] == -1) {
				return array2[(n << 1) + 1];
			}
			n = array2[(n << 1) + (int) (array[0] & 0x1L)];
			array[0] >>>= 1;
			array[1] -= 1L;
		} while (n != 0);
		throw new IOException("5");
	}


	/**
	 * DEFLATE packs codes top bit first but bits are read from the low end, so each code's low
	 * length bits are reversed. Example: 6 (110) of length 3 becomes 3 (011).
	 */
	private static void reverseCodes(final int[] array, final byte[] array2) {
		for (int i = 0; i < array.length; ++i) {
			int n = 0;
			for (int j = 0; j < array2[i]; ++j) {
				n |= (array[i] >>> j & 0x1);
				n = n << 1;
			}
			array[i] = (n >>> 1);
		}
	}
	/**
	 * Symbols 0-143 get 8-bit codes from 48, 144-255 get 9-bit codes from 400, 256-279 get 7-bit
	 * codes from 0 and 280-285 get 8-bit codes from 192. All 30 distances get 5-bit codes equal to
	 * their index.
	 */
	private static void buildFixedTables(final int[] array, final byte[] array2, final int[] array3, final byte[] array4) {
		for (int i = 0; i <= 143; ++i) {
			array[i] = 48 + i;
			array2[i] = 8;
		}
		for (int j = 144; j <= 255; ++j) {
			array[j] = 256 + (j - 144) + 144;
			array2[j] = 9;
		}
		for (int k = 256; k <= 279; ++k) {
			array[k] = k - 256;
			array2[k] = 7;
		}
		for (int l = 280; l < 286; ++l) {
			array[l] = 192 + (l - 280);
			array2[l] = 8;
		}
		reverseCodes(array, array2);
		for (int n = 0; n < 30; ++n) {
			array3[n] = n;
			array4[n] = 5;
		}
		reverseCodes(array3, array4);
	}
	// Assigns canonical Huffman codes from the code lengths.
	private static void assignCodes(final int[] array, final byte[] array2) {
		int i = 0;
		for (int j = 0; j < array2.length; ++j) {
			final byte b = array2[j];
			i = ((i > b) ? i : b);
		}
		++i;
		final short[] array3 = new short[i];
		for (int l = 0; l < array2.length; ++l) {
			final int n = array2[l];
			++array3[n];
		}
		int n2 = 0;
		final int[] array4 = new int[i];
		array3[0] = 0;
		// Each length's first code is the previous first code plus the previous length's count,
		// shifted left once. Example: lengths {2,1,3,3} give codes 10, 0, 110, 111.
		for (int n3 = 1; n3 < i; ++n3) {
			n2 = n2 + array3[n3 - 1] << 1;
			array4[n3] = n2;
		}
		for (int n4 = 0; n4 < array.length; ++n4) {
			byte b2;
			if ((b2 = array2[n4]) != 0) {
				array[n4] = array4[b2];
				array4[b2] = array4[b2] + 1;
			}
		}
	}


	private void copyToWindow(final int n, final int n2, final byte[] array, final int n3) {
		// Splits the write at the window's end. Example: position 32760 and 10 bytes put 8 bytes
		// at the end and 2 at the start.
		if (n2 + n < this.window.length) {
			System.arraycopy(array, n3, this.window, n, n2);
		} else {
			System.arraycopy(array, n3, this.window, n, this.window.length - n);
			System.arraycopy(array, n3 + this.window.length - n, this.window, 0, n2 - (this.window.length - n));
		}
	}

	private void copyFromWindow(final int n, final int n2, final byte[] array, final int n3) {
		if (n + n2 < this.window.length) {
			System.arraycopy(this.window, n, array, n3, n2);
		} else {
			System.arraycopy(this.window, n, array, n3, this.window.length - n);
			System.arraycopy(this.window, 0, array, this.window.length - n + n3, n2 - (this.window.length - n));
		}
	}


	/**
	 * Walks each reversed code from its low bit, creating two child nodes the first time a node is
	 * passed, and makes the final node a leaf holding array3's symbol. Since k codes need 2k-1
	 * nodes, 286 codes fit the 576 nodes of litLenTree, 30 fit distTree's 64, and 19 fit the
	 * code-length tree's 38.
	 */
	private static void buildHuffmanTable(final int[] array, final byte[] array2, final int[] array3, final short[] array4) {
		for (int i = 0; i < array4.length; ++i) {
			array4[i] = 0;
		}
		short n = 1;
		for (short n2 = 0; n2 < array.length; ++n2) {
			if (array2[n2] != 0) {
				short n3 = 0;
				for (short n4 = 0; n4 < array2[n2]; ++n4) {
					if (array4[n3 << 1] == 0) {
						final short n5 = (short) (n + 1);
						array4[n3 << 1] = n;
						n = (short) (n5 + 1);
						array4[(n3 << 1) + 1] = n5;
					}
					n3 = array4[(n3 << 1) + (array[n2] >>> n4 & 0x1)];
				}
				array4[n3 << 1] = -1;
				array4[(n3 << 1) + 1] = (short) array3[n2];
			}
		}
	}


	protected abstract void writeOutput(final byte[] p0, final int p1, final int p2);

	protected abstract boolean verifyChecksum() throws IOException;

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

	private final int[] lengthBase;
	private final int[] distBase;
	private final byte[] window;
	private byte state;
	private int blockStart;
	private final byte[] readBuf;
	private boolean lastBlock;
	private boolean eof;
	private long totalOut = 0L;
	/**
	 * Bytes of the current stored block not yet copied out.
	 */
	private int storedLength;
	private final InputStream input;
	/**
	 * 4396 bytes: a 4096-byte target plus the 300-byte margin that decodeBlocks keeps free.
	 */
	private final byte[] outBuffer;
	// [0] holds the pending bits, [1] how many of them are valid.
	private final long[] bitBuffer;
	private final short[] litLenTree;
	private final short[] distTree;
	private int blockType;
	private int outWritePos;
	private int outReadPos;
	private int windowPos;
    
}
