/*
 * A read-through entry: value reads and writes go to the wrapped pair, never to the value passed
 * to the constructor.
 */
package lib;

final class WrappedEntry extends ImmutableEntry {

	private final SimplePair next;

	WrappedEntry(final Object key, final Object value, final SimplePair next) {
		super(key, value);
		this.next = next;
	}

	@Override
	public final Object getValue() {
		return next.getValue();
	}

	@Override
	public final Object setValue(Object value) {
		return next.setValue(value);
	}
}
