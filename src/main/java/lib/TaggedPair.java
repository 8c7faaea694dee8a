/*
 * A replaceable key-value pair with an extra public tag field set at construction.
 */
package lib;

public final class TaggedPair extends SimplePair {

	public Object tag;

	public TaggedPair(final Object key, final Object value, final Object aTag) {
		super(key, value);
		tag = aTag;
	}
}
