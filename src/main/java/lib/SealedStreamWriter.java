package lib;

import java.io.IOException;

public final class SealedStreamWriter {

	public static ByteSink seal(final ByteSink peer, final byte[] byte0, final int int0, final byte[] array2, final int int1) throws IOException {
		final RandomSource rng = new RandomSource();
		final byte[] aesKeyByteCount = new byte[rng.randomInt(16, 32)];
		rng.nextBytes(aesKeyByteCount);
		peer.write(aesKeyByteCount.length);
		peer.write(aesKeyByteCount);
		final byte[] lib = PatternMatcher.scramble(byte0, int0);
		final byte[] aesKey = PatternMatcher.process(aesKeyByteCount, aesKeyByteCount.length, lib, lib.length);
		final ByteSink encryptedPeer = new KeyedOutputStream(new ByteTransformOutputStream(peer), aesKey, aesKey.length);
		encryptedPeer.write(0x17);
		// Current time, mixed with array2, lets the reader reject stale streams
		final byte[] prefix64 = new byte[8];
		DataUtils.putLong(System.currentTimeMillis(), prefix64);
		PatternMatcher.process(prefix64, 8, array2, int1);
		encryptedPeer.write(prefix64, 0, 8);
		return encryptedPeer;
	}

	public final Sequence items;
	public int minX, maxX, minY, maxY;

	public SealedStreamWriter() {
		this.minX = Integer.MAX_VALUE;
		this.maxX = 0;
		this.minY = Integer.MAX_VALUE;
		this.maxY = 0;
		this.items = new ListSequence();
	}

	@Override
	public final String toString() {
		final CharBuilder buffer = new CharBuilder();
		for (final Anchored anchored : (Iterable<Anchored>) this.items.iterate()) {
			buffer.appendObject(anchored);
			buffer.appendRepeated(';', 1);
		}
		return buffer.toString();
	}

	
}
