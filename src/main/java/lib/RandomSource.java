package lib;

import java.security.SecureRandom;

/**
 * Random numbers for padding, jitter and key material: random bytes through
 * {@link #nextBytes(byte[])} and random ints in a closed range.
 */
public class RandomSource extends SecureRandom {
	private static final long serialVersionUID = 1L;

	/**
	 * @return a value in min..max, both included; min when max is not above min
	 */
	public int randomInt(int min, int max) {
		// randomInt(1, 6) gives 1..6: nextInt(6) yields 0..5, plus 1.
		return max <= min ? min : min + nextInt(max - min + 1);
	}
}
