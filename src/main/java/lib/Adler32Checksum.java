/*
 * Computes an Adler-32 checksum in steps: update folds bytes into two running sums, and getValue
 * packs the sums as high and low halves, so the input may be split across calls anywhere.
 */
package lib;

public final class Adler32Checksum extends Checksum {

	private int sumOfSums, sum;

	public Adler32Checksum() {
		this.sum = 1;
		this.sumOfSums = 0;
	}

	@Override
	public final int getValue() {
		int checkSum = 0;
		checkSum = sumOfSums << 16;
		checkSum |= sum;
		return checkSum;
	}

	@Override
	public final void update(final byte[] input, int offset, int length) {
		// Bytes are summed in chunks of at most 3800 before reducing modulo 65521, which keeps
		// both int sums from overflowing.
		final int LOOP_SIZE = 3800;
		int j, end;

		while (length > 0) {
			j = length > LOOP_SIZE ? LOOP_SIZE : length;
			length -= j;

			for (end = j; --end >= 0;) {
				sum += input[offset++] & 0xFF;
				sumOfSums += sum;
			}

			sum %= 65521;
			sumOfSums %= 65521;
		}
	}
}
