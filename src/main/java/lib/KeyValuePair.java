/*
 * Holds a fixed key and a replaceable value, with equality and hashing by both; setValue is
 * protected, so subclasses choose whether to expose or forbid it.
 */
package lib;

public class KeyValuePair {

	private final Object key;
	private Object value;

	public KeyValuePair(final Object key, final Object value) {
		this.key = key;
		this.value = value;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	protected Object setValue(final Object value) {
		final Object oldValue = this.value;
		this.value = value;
		// Returns the previous value, as Map.Entry.setValue does.
		return oldValue;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof KeyValuePair) {
			final KeyValuePair p = (KeyValuePair) o;

			// Keys and values compare with equals, with null matching only null.
			if (p.getKey() == null ? getKey() != null : !p.getKey().equals(
					getKey())) {
				return false;
			}
			if (p.getValue() == null) {
				return getValue() == null ? true : false;
			}

			return p.getValue().equals(getValue()) ? true : false;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// As Map.Entry defines it, so equal pairs hash alike.
		return (getKey() == null ? 0 : getKey().hashCode())
				^ (getValue() == null ? 0 : getValue().hashCode());
	}

	@Override
	public String toString() {
		// Null keys or values print as "null".
		return getKey() + "=" + getValue();
	}
}
