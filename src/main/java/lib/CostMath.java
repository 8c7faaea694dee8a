package lib;

public final class CostMath {

	/** Weights a by 1.4 and adds b */
	public static int scale(final int a, final int b) {
		// Result truncates toward zero, e.g. 3 and 1 give 5.
		return (int) (a * 1.4F + b);
	}
}
