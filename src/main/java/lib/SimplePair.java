package lib;

/**
 * A key-value pair that makes setValue public, so its value can be replaced.
 */
public class SimplePair extends KeyValuePair {

	public SimplePair(final Object key, final Object value) {
		super(key, value);
	}

	@Override
	public Object setValue(final Object value) {
		return super.setValue(value);
	}
}
