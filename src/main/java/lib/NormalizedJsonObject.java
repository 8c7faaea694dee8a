/*
 * A JsonObject that lowercases keys in put, set and merge, including the put calls made while
 * parsing, and adds flag 1 to the parser flags. Reads are not lowercased, so lookups must use
 * lowercase keys.
 */
package lib;

public final class NormalizedJsonObject extends JsonObject
{
    public NormalizedJsonObject(Table table) {
        super(table);
    }

    public NormalizedJsonObject() {}

    @Override
    protected final int getFlags() {
        return super.getFlags() | 1;
    }

    private NormalizedJsonObject setLowercase(String key, Object value) {
        return (NormalizedJsonObject) super.put(TextScanner.toLowerCase(key), value);
    }

    @Override
    public final JsonObject merge(JsonObject other) {
        // Another NormalizedJsonObject's keys are taken as already lowercase. When two keys
        // lowercase alike, the one written later wins.
        if (other instanceof NormalizedJsonObject) {
            return super.merge(other);
        }
        for (String key : (Iterable<String>) other.iterate()) {
            setLowercase(key, other.getValue(key));
        }
        return this;
    }

    @Override
    public final Table set(Object key, Object value) {
        return setLowercase((String) key, value);
    }

    @Override
    public final JsonObject put(String key, Object value) {
        return setLowercase(key, value);
    }
}
