package lib;

/**
 * A growable char buffer with chainable appends. The fields are public: readers such as
 * CharSource copy straight out of {@link #buffer} up to {@link #length}.
 */
public final class CharBuilder {
	public char[] buffer;
	public int length;

	public CharBuilder() {
		buffer = new char[64];
	}

	/**
	 * Grows to at least double the capacity, so repeated appends stay cheap; e.g. 64 chars with
	 * need 70 gives 128.
	 */
	private void ensure(int extra) {
		int need = length + extra;
		if (need > buffer.length) {
			char[] b = new char[Math.max(need, buffer.length << 1)];
			System.arraycopy(buffer, 0, b, 0, length);
			buffer = b;
		}
	}

	public CharBuilder appendRepeated(char c, int count) {
		ensure(count);
		for (int i = 0; i < count; i++) {
			buffer[length++] = c;
		}
		return this;
	}

	public CharBuilder appendChar(char c) {
		ensure(1);
		buffer[length++] = c;
		return this;
	}

	public CharBuilder appendChar(char c, int count) {
		return appendRepeated(c, count);
	}

	public CharBuilder appendString(String s) {
		// Null appends the four chars "null", as StringBuilder does.
		if (s == null) {
			s = "null";
		}
		int n = s.length();
		ensure(n);
		s.getChars(0, n, buffer, length);
		length += n;
		return this;
	}

	public CharBuilder appendChars(char[] src) {
		return appendRange(src, 0, src.length);
	}

	public CharBuilder appendRange(char[] src, int off, int len) {
		ensure(len);
		System.arraycopy(src, off, buffer, length, len);
		length += len;
		return this;
	}

	public CharBuilder appendInt(int v) {
		return appendString(Integer.toString(v));
	}

	public CharBuilder appendLong(long v) {
		return appendString(Long.toString(v));
	}

	public CharBuilder appendObject(Object o) {
		return appendString(String.valueOf(o));
	}

	public void setLength(int newLength) {
		// A shorter length gives a negative extra, which ensure ignores; chars past it stay in the
		// buffer.
		ensure(newLength - length);
		// Only newly exposed chars are zeroed, so growing never shows old contents.
		for (int i = length; i < newLength; i++) {
			buffer[i] = 0;
		}
		length = newLength;
	}

	public int length() {
		return length;
	}

	@Override
	public String toString() {
		return new String(buffer, 0, length);
	}
}
