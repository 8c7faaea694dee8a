/*
 * A key-value pair exposed as a Map.Entry whose value cannot be changed through setValue.
 */
package lib;

import java.util.Map;

class ImmutableEntry extends KeyValuePair implements Map.Entry {

	public ImmutableEntry(final Object key, final Object value) {
		super(key, value);
	}

	@Override
	public Object setValue(final Object value) {
		throw new UnsupportedOperationException();
	}
}
