/*
 * Holds a script's variables in one static table and implements the script commands that read,
 * write, compare, compute and match them. resolveValue turns a "$name" or "$name[index]"
 * expression into a value. It follows chained references and indexes into JSON arrays and objects,
 * regions, grids, bitmaps and comma lists; setVariable is its write-side counterpart. Each @Meta
 * command resolves its arguments and, unless it throws, ends by passing a true or false outcome
 * with its branch arguments to ScriptCommands.dispatch. loadOptions fills the table from the
 * script options setting, and reset clears it along with the single cached image that loadImage
 * keeps.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Meta(id = 9200)
public class ScriptVariables {
    /**
     * Shared by every command and by loadOptions; setVariable removes a key when given null, so no
     * null value is stored.
     */
    private static final MutableTable store = new JsonMap();
    /**
     * Single-entry cache of the last image loaded from a file path, keyed by that path.
     */
    private static KeyValuePair cachedEntry;

    public static Object getVariable(String name) {
        return store.get(name);
    }

    public static Object resolveValue(Object raw, Object defaultValue) {
        // Loops instead of recursing on the plain lookup path, so a variable whose value is
        // another "$name" string is resolved in turn; null or an empty string yields defaultValue,
        // and any other value not starting with '$' is returned as is.
        while (true) {
            if (raw == null) {
                return defaultValue;
            }
            if (raw instanceof String) {
                String expr = (String) raw;
                if (expr.length() == 0) {
                    return defaultValue;
                }
                if (expr.charAt(0) != '$') {
                    return raw;
                }
                // The last '[' splits the expression, so in "$m[1][2]" index 2 is split off and
                // "$m[1]" is resolved recursively first; the index text itself is resolved too, so
                // "$a[$i]" uses the value of $i.
                int bracketIndex = expr.lastIndexOf(91);
                if (bracketIndex < 0) {
                    raw = getVariable(expr);
                } else {
                    String indexStr = expr.substring(bracketIndex + 1, expr.length() - 1);
                    Object indexObj = resolveValue(indexStr, null);
                    // An index of -1 asks for a copy of the whole collection in the branches
                    // below.
                    int index = TextScanner.parseIntSafe((String) DataUtils.convertLike(indexObj, null));
                    String collexpr = expr.substring(0, bracketIndex);
                    Object result = resolveValue(collexpr, null);
                    if (result instanceof JsonObject) {
                        JsonObject obj = (JsonObject) result;
                        if (indexObj == null) {
                            return new JsonObject().merge(obj);
                        }
                        // Object members are looked up by the resolved index value itself, which
                        // is cast to String; only a missing index takes the copy path above.
                        Object value = obj.getValue((String) indexObj);
                        return value;
                    }
                    if (result instanceof JsonArray) {
                        JsonArray arr = (JsonArray) result;
                        if (-1 == index) {
                            return new JsonArray().addAll(arr);
                        }
                        Object value2 = arr.get(index);
                        return value2;
                    }
                    if (result instanceof Region) {
                        Region region = (Region) result;
                        if (-1 == index) {
                            return region.duplicate();
                        }
                        // Small regions are indexed through an array; larger ones are walked with
                        // an iterator, e.g. index 2 skips two elements and returns the third.
                        if (region.size() < 64) {
                            SparseBitGrid[] array = new SparseBitGrid[region.size()];
                            return region.toArray(array)[index];
                        }
                        Iterator<SparseBitGrid> it = region.iterate().iterator();
                        while (--index >= 0) {
                            it.next();
                        }
                        return it.next();
                    }
                    if (result instanceof SizedGrid) {
                        SizedGrid grid = (SizedGrid) result;
                        if (-1 == index) {
                            return grid.copySized();
                        }
                        // Grids, anchored objects, bitmaps and comma lists become arrays here and
                        // are indexed by Array.get below, e.g. "$r[2]" on a grid gives its width;
                        // an index outside the array makes Array.get throw.
                        result = new int[]{grid.getAnchorX(), grid.getAnchorY(), grid.width(), grid.height()};
                    } else if (result instanceof Anchored) {
                        Anchored anchored = (Anchored) result;
                        if (-1 == index) {
                            return anchored.copy();
                        }
                        result = new int[]{anchored.getAnchorX(), anchored.getAnchorY()};
                    } else if (result instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) result;
                        result = new int[]{bitmap.getWidth(), bitmap.getHeight()};
                    } else if (result instanceof String) {
                        String str = (String) result;
                        result = TextScanner.split(str, ',', 32);
                    }
                    // The picked element goes back through the loop, so a string element starting
                    // with '$' is resolved again and anything else is returned.
                    raw = Array.get(result, index);
                }
            } else {
                return raw;
            }
        }
    }

    static ImageCodec loadImage(String pathExpr, String defaultPath) {
        try {
            // A null or empty pathExpr falls back to defaultPath, and a path that resolves to
            // nothing returns null.
            Object path = resolveValue(pathExpr, defaultPath);
            if (path == null) {
                return null;
            }
            // A variable may already hold a decoded image, which is returned without touching the
            // cache.
            if (path instanceof ImageCodec) {
                return (ImageCodec) path;
            }
            String fpath = (String) path;
            // Only the most recently loaded file is cached
            if (cachedEntry == null || !cachedEntry.getKey().equals(fpath)) {
                // A load replaces the cache, so alternating between two paths reads a file on
                // every call.
                try (InputStream strm = new WrappingInputStream(ScriptArchive.openScript(fpath), true)) {
                    cachedEntry = new KeyValuePair(fpath, ImageCodec.readStream(strm));
                }
            }
            return (ImageCodec) cachedEntry.getValue();
        } catch (Throwable thrown) {
            // Passes checked I/O failures up unchanged even though the method declares none.
            throw sneakyThrow(thrown);
        }
    }

    static void applyOptions(String optionString) {
        // Accepts four shapes: a JSON object sets one variable per key, a JSON array or a string
        // without '=' is stored whole under "$KEY_1013_SCRIPT_OPTIONS", and "k = v" sets k to the
        // trimmed string v, split at the first '=', e.g. "speed = 5" stores "5" under "speed".
        if (TextScanner.isEmpty(optionString)) {
            return;
        }
        String options2 = optionString.trim();
        if (options2.charAt(0) == '{') {
            JsonObject obj = new JsonObject(options2);
            Iterator it = obj.iterate().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                setVariable(key, obj.getValue(key));
            }
            return;
        }
        if (options2.charAt(0) == '[') {
            setVariable("$KEY_1013_SCRIPT_OPTIONS", new JsonArray(options2));
            return;
        }
        int eqIndex = options2.indexOf(61);
        if (eqIndex < 0) {
            setVariable("$KEY_1013_SCRIPT_OPTIONS", options2);
            return;
        }
        String key2 = options2.substring(0, eqIndex).trim();
        String value = options2.substring(eqIndex + 1).trim();
        setVariable(key2, value);
    }

    public static void setVariable(String name, Object value) {
        if (TextScanner.isEmpty(name)) {
            return;
        }
        // A null value removes the exact name given, bracket included, before any index is parsed.
        if (value == null) {
            store.remove(name);
            return;
        }
        int bracketIndex = name.indexOf(91);
        // No '[' at all, or one at position 0, means a plain name.
        if (bracketIndex <= 0) {
            store.put(name, value);
            return;
        }
        // "name[index]" writes into an element of an existing variable
        String collName = name.substring(0, bracketIndex);
        // Writing into an element needs the collection to exist already.
        Object target = resolveValue(collName, null);
        if (target == null) {
            throw new NullPointerException(name);
        }
        // The index text is resolved like a variable, so "$a[$i]" writes at the value of $i; a
        // missing index defaults to -1.
        int index = ((Integer) DataUtils.convertLike(resolveValue(name.substring(bracketIndex + 1, name.length() - 1), null), -1)).intValue();
        if (target instanceof JsonArray) {
            JsonArray arr = (JsonArray) target;
            if (index < 0) {
                // With a negative index, an array value replaces the variable with a copy of the
                // new array; any other value is written into every element.
                if (value != null && value instanceof JsonArray) {
                    JsonArray copy = new JsonArray();
                    copy.addAll((JsonArray) value);
                    store.put(collName, copy);
                    return;
                }
                int i = arr.size();
                while (--i >= 0) {
                    arr.set(i, value);
                }
                return;
            }
            arr.set(index, value);
            return;
        }
        if (target instanceof Anchored) {
            // Indexes follow the read order x, y, width, height.
            switch (index) {
                case 0:
                    ((Bounds) target).setPosition(((Integer) DataUtils.convertLike(value, 0)).intValue(), ((Bounds) target).getAnchorY());
                    return;
                case 1:
                    ((Bounds) target).setPosition(((Bounds) target).getAnchorX(), ((Integer) DataUtils.convertLike(value, 0)).intValue());
                    return;
                case 2:
                    ((GridBuilder) target).setSize(((Integer) DataUtils.convertLike(value, 0)).intValue(), ((GridBuilder) target).height());
                    return;
                case 3:
                    ((GridBuilder) target).setSize(((GridBuilder) target).width(), ((Integer) DataUtils.convertLike(value, 0)).intValue());
                    return;
                default:
                    throw new IllegalArgumentException(name);
            }
        }
        // Any other target must be a Java array, such as the int pair matchRegex stores; Array.set
        // throws otherwise.
        Array.set(target, index, value);
    }

    static void registerListener() {
        // Ties ScriptListener to changes of the script options setting.
        ConfigChangeRegistry.register(new ScriptListener(), "KEY_1013_SCRIPT_OPTIONS");
    }

    static void loadOptions() {
        // Clears first so variables from earlier options do not survive; a parse failure is logged
        // with the offending string and keeps whatever was set before it failed.
        store.clear();
        String str = null;
        try {
            ScriptConfig config = ScriptConfig.getInstance();
            str = (String) config.getTyped("KEY_1013_SCRIPT_OPTIONS", String.class);
            applyOptions(str);
        } catch (Exception ex) {
            Log.log((byte) 4, ex, str);
        }
    }

    static void reset() {
        store.clear();
        // Unlike loadOptions, also drops the cached image, so the next loadImage reads its file
        // again.
        cachedEntry = null;
    }

    static void clearCachedEntry() {
        cachedEntry = null;
    }

    @Meta(id = 92010)
    public static void assignVariable(ScriptRunner scr, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 92011) @Range(max = 1) String name, @Meta(id = 92012) @Range(max = 0) String value) {
        // Resolves value first, so it can copy another variable; the result is stored after
        // coercion into an array or number where the string allows it.
        Object obj = resolveValue(value, null);
        if (obj == null) {
            // A trailing '*' removes every variable with that prefix
            if (name.endsWith("*")) {
                String substring = name.substring(0, name.length() - 1);
                Iterator<String> it = store.iterate().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.startsWith(substring)) {
                        it.remove();
                    }
                }
            } else {
                setVariable(name, null);
            }
        } else if ((obj instanceof String) && ((String) obj).charAt(0) == '[') {
            setVariable(name, new JsonArray((String) obj));
        } else if (obj instanceof String) {
            try {
                // Whole numbers take the narrowest type, e.g. "3" gives Integer 3, "3000000000"
                // gives Long and "2.5" gives Double; a string that does not parse is stored as the
                // string.
                double d = Double.parseDouble((String) obj);
                if (d == ((long) d)) {
                    if (d == ((int) d)) {
                        setVariable(name, Integer.valueOf((int) d));
                    } else {
                        setVariable(name, Long.valueOf((long) d));
                    }
                } else {
                    setVariable(name, Double.valueOf(d));
                }
            } catch (NumberFormatException e) {
                setVariable(name, obj);
            }
        } else {
            setVariable(name, obj);
        }
        // Assignment always reports true.
        ScriptCommands.dispatch(scr, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    @Meta(id = 92020)
    public static void compareVariables(ScriptRunner scr, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 92021) @Range(max = 1) String varName, @Meta(id = 92022) @Range(max = 1) String operatorExpr, @Meta(id = 92012) @Range(max = 1) String compareExpr) {
        Object left = resolveValue(varName, null);
        Object right = resolveValue(compareExpr, null);
        // Collections are compared by their size
        if (left != null) {
            if (left instanceof JsonArray) {
                left = Integer.valueOf(((JsonArray) left).size());
            } else if (left instanceof Region) {
                left = Integer.valueOf(((Region) left).size());
            } else if (left instanceof Sequence) {
                left = Integer.valueOf(((Sequence) left).size());
            }
        }
        if (right != null) {
            if (right instanceof JsonArray) {
                right = Integer.valueOf(((JsonArray) right).size());
            } else if (right instanceof Region) {
                right = Integer.valueOf(((Region) right).size());
            } else if (right instanceof Sequence) {
                right = Integer.valueOf(((Sequence) right).size());
            }
        }
        // Only the first character of the operator counts, so "!=", "<=" and ">=" act as "!", "<"
        // and ">".
        char operatorChar = operatorExpr.charAt(0);
        switch (operatorChar) {
            case '!':
                // A null left side is unequal to any non-null right side.
                if (left == null) {
                    ScriptCommands.dispatch(scr, cx, cy, right != null, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
                    break;
                } else if (left instanceof Number) {
                    // A number on the left is compared numerically with the right side converted
                    // to Double, defaulting to 0.0; other left values compare by their string
                    // forms.
                    Double d = (Double) DataUtils.convertLike(right, Double.valueOf(0.0d));
                    ScriptCommands.dispatch(scr, cx, cy, ((Number) left).doubleValue() != d.doubleValue(), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
                    break;
                } else {
                    ScriptCommands.dispatch(scr, cx, cy, true ^ String.valueOf(left).equals(String.valueOf(right)), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
                    break;
                }
            case '<':
                boolean result = false;
                if (left == null) {
                    // Null counts as less than any non-null value; otherwise both sides convert to
                    // Double, each defaulting to 0.0.
                    result = right != null;
                } else {
                    Double d1 = (Double) DataUtils.convertLike(left, Double.valueOf(0.0d));
                    Double d2 = (Double) DataUtils.convertLike(right, Double.valueOf(0.0d));
                    if (d1.doubleValue() < d2.doubleValue()) {
                        result = true;
                    }
                }
                ScriptCommands.dispatch(scr, cx, cy, result, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
                break;
            case '=':
                if (left == null) {
                    ScriptCommands.dispatch(scr, cx, cy, right == null, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
                    break;
                } else if (left instanceof Number) {
                    Double d12 = (Double) DataUtils.convertLike(right, Double.valueOf(0.0d));
                    ScriptCommands.dispatch(scr, cx, cy, ((Number) left).doubleValue() == d12.doubleValue(), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
                    break;
                } else {
                    ScriptCommands.dispatch(scr, cx, cy, String.valueOf(left).equals(String.valueOf(right)), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
                    break;
                }
            case '>':
                boolean result2 = false;
                // Two nulls compare as greater, while a null right side against a non-null left
                // never does.
                if (left == null) {
                    result2 = right == null;
                } else if (right == null) {
                    result2 = false;
                } else if (right instanceof String) {
                    // A string right side is parsed directly, e.g. a JsonArray of 3 items against
                    // "2" becomes 3 > 2.0, which is true.
                    try {
                        double rv = Double.parseDouble((String) right);
                        Double d13 = (Double) DataUtils.convertLike(left, Double.valueOf(0.0d));
                        if (d13.doubleValue() > rv) {
                            result2 = true;
                        }
                    } catch (Exception e2) {
                        // Either side failing to convert gives true.
                        result2 = true;
                    }
                } else {
                    Double d14 = (Double) DataUtils.convertLike(left, Double.valueOf(0.0d));
                    Double d2 = (Double) DataUtils.convertLike(right, Double.valueOf(0.0d));
                    if (d14.doubleValue() > d2.doubleValue()) {
                        result2 = true;
                    }
                }
                ScriptCommands.dispatch(scr, cx, cy, result2, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
                break;
            default:
                throw new IllegalArgumentException(operatorExpr);
        }
    }

    /**
     * Maps value in [min, max] onto a bucket in [0, count); the exact ends map to the first and
     * last bucket. Example: value 50, range 0..100, count 4 gives floor(50/25) = 2.
     */
    private static int scaleIndex(double value, int min, int max, int count) {
        if (value == min) {
            return 0;
        }
        if (value == max) {
            return count - 1;
        }
        // Only values in [min, max] give an index inside [0, count), e.g. 120 on 0..100 with count
        // 4 gives floor(4.8) = 4.
        int idx = (int) Math.floor((value - min) / ((double) (max - min) / count));
        return idx;
    }

    @Meta(id = 92025)
    public static void pickItemByValue(ScriptRunner scr, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 92021) @Range(max = 1) String varName, @Meta(id = 92012) @Range(max = 1) String listExpr, @Meta(id = 91071) @Range(max = 0, fallback = 0) int rangeMin, @Meta(id = 91072) @Range(max = 1, fallback = 100) int rangeMax, @Meta(id = 92011) @Range(max = 1) String outputVar) {
        // The value converts to a double, defaulting to 0.0, and scaleIndex maps it onto the list,
        // e.g. 75 on 0..100 over "a,b,c,d" picks index 3, "d".
        Object value = resolveValue(varName, null);
        Double v = (Double) DataUtils.convertLike(value, Double.valueOf(0.0d));
        Object obj = resolveValue(listExpr, null);
        if (obj instanceof JsonArray) {
            JsonArray arr = (JsonArray) obj;
            int count = arr.size();
            int idx = scaleIndex(v.doubleValue(), rangeMin, rangeMax, count);
            setVariable(outputVar, arr.get(idx));
            ScriptCommands.dispatch(scr, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
            return;
        }
        if (obj instanceof Region) {
            Region region = (Region) obj;
            SparseBitGrid[] cols = new SparseBitGrid[region.size()];
            SparseBitGrid[] arr2 = region.toArray(cols);
            int idx2 = scaleIndex(v.doubleValue(), rangeMin, rangeMax, arr2.length);
            setVariable(outputVar, arr2[idx2]);
            ScriptCommands.dispatch(scr, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
            return;
        }
        if (obj instanceof Sequence) {
            Sequence seq = (Sequence) obj;
            int count2 = seq.size();
            int idx3 = scaleIndex(v.doubleValue(), rangeMin, rangeMax, count2);
            // Unlike the other list types, a Sequence loses the picked element.
            Object obj2 = seq.removeAt(idx3);
            setVariable(outputVar, obj2);
            ScriptCommands.dispatch(scr, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
            return;
        }
        if (obj instanceof String) {
            String blob = (String) obj;
            String[] list2 = TextScanner.split(blob, ',', 32);
            int idx4 = scaleIndex(v.doubleValue(), rangeMin, rangeMax, list2.length);
            setVariable(outputVar, list2[idx4]);
            ScriptCommands.dispatch(scr, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
            return;
        }
        // Any other list type, null included, is rejected.
        throw new IllegalArgumentException(listExpr);
    }

    @Meta(id = 92030)
    public static void evaluateExpression(ScriptRunner scr, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 92011) @Range(max = 1) String targetVar, @Meta(id = 92031) @Range(max = 1) String expression) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Substitute "$name" and "$name[index]" references before parsing
        if (expression.indexOf(36) >= 0) {
            CharBuilder sb = new CharBuilder();
            TextScanner input = new TextScanner(expression);
            while (true) {
                // Copies the text before each '$', then replaces the reference after it with its
                // value, e.g. "$x*2" with x = 5 becomes "5*2".
                String token = input.readUntil('$');
                if (token != null) {
                    sb.appendString(token);
                    if (!input.isAtEnd()) {
                        String name = "$" + input.readIdentifier();
                        char trail = input.position < input.buffer.length ? input.buffer[input.position] : (char) 0;
                        // A '[' right after the identifier pulls the bracketed index into the name
                        // so that resolveValue can index it.
                        if (trail == '[') {
                            name = name + input.readUntil(']') + "]";
                        }
                        Object value = resolveValue(name, null);
                        if (value == null) {
                            // An unknown variable stops the evaluation instead of substituting
                            // nothing.
                            throw new IllegalArgumentException(name);
                        }
                        // Bitmaps substitute their width and arrays their length; every other
                        // value substitutes its string form.
                        if (value instanceof Bitmap) {
                            sb.appendString(Integer.toString(((Bitmap) value).getWidth()));
                        } else if (value.getClass().isArray()) {
                            sb.appendString(Integer.toString(Array.getLength(value)));
                        } else {
                            sb.appendString(String.valueOf(value));
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            expression = sb.toString();
        }
        ExpressionParser parser = new ExpressionParser(expression);
        parser.advance();
        double result = parser.parseExpression();
        // Text left over after a complete expression is rejected, naming the character where
        // parsing stopped.
        if (parser.pos < parser.expression.length()) {
            throw new IllegalArgumentException(String.valueOf((char) parser.current));
        }
        // Whole results are stored as Integer, or as Long outside the int range, e.g. 10.0 gives
        // Integer 10 and 5e9 gives Long 5000000000; fractions stay Double.
        if (result == Math.ceil(result)) {
            if (result < -2.147483648E9d || result > 2.147483647E9d) {
                setVariable(targetVar, Long.valueOf((long) result));
            } else {
                setVariable(targetVar, Integer.valueOf((int) result));
            }
        } else {
            setVariable(targetVar, Double.valueOf(result));
        }
        ScriptCommands.dispatch(scr, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    @Meta(id = 92040)
    public static void clearVariables(ScriptRunner scr, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1) {
        // Reports true only if there was something to clear.
        boolean result = store.isEmpty();
        store.clear();
        ScriptCommands.dispatch(scr, cx, cy, !result, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    @Meta(id = 92050)
    public static void matchRegex(ScriptRunner scr, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 92021) @Range(max = 1) String input, @Meta(id = 91031) @Range(max = 0, fallback = 0) int groupIndex, @Meta(id = 92051) @Range(max = 1) String pattern, @Meta(id = 92011) @Range(max = 1) String outputVar) {
        String src = (String) resolveValue(input, null);
        String regex = (String) resolveValue(pattern, null);
        // Input and pattern are both resolved first and must be strings; the pattern is compiled
        // as written.
        Pattern pat = Pattern.compile(regex);
        Matcher matcher = pat.matcher(src);
        if (matcher.find()) {
            // Matcher returns -1 for a group that took no part in the match, so {-1, -1} can also
            // come with a true outcome; a group number beyond the pattern's groups throws.
            int start = matcher.start(groupIndex);
            int end = matcher.end(groupIndex);
            // Stores group groupIndex of the first match as {start, end}, or {-1, -1} when there
            // is none; group 0 is the whole match.
            setVariable(outputVar, new int[]{start, end});
            ScriptCommands.dispatch(scr, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
            return;
        }
        setVariable(outputVar, new int[]{-1, -1});
        ScriptCommands.dispatch(scr, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    @Meta(id = 92060)
    public static void takeSubstring(ScriptRunner scr, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 92021) @Range(max = 1) String varName, @Meta(id = 91031) @Range(max = 0, fallback = 0) int startIndex, @Meta(id = 92061) @Range(max = 1, fallback = 1) int endIndex, @Meta(id = 92011) @Range(max = 1) String outputVar) {
        Object src = resolveValue(varName, null);
        // Succeeds only for a non-empty string at least endIndex long, e.g. "hello" with 1..3
        // stores "el"; a resolved value that is not a String throws.
        if (!TextScanner.isEmpty((String) src) && ((String) src).length() >= endIndex) {
            String blob = ((String) src).substring(startIndex, endIndex);
            setVariable(outputVar, blob);
            ScriptCommands.dispatch(scr, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
            return;
        }
        ScriptCommands.dispatch(scr, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    @Meta(id = 92070)
    public static void replaceMatches(ScriptRunner scr, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 92021) @Range(max = 1) String varName, @Meta(id = 92051) @Range(max = 1) String pattern, @Meta(id = 92071) @Range(max = 1, fallback = 1) String replacement, @Meta(id = 93034) @Range(max = 1, fallback = 1, min = 1) int maxCount, @Meta(id = 92011) @Range(max = 1) String outputVar) throws IOException {
        String src = (String) resolveValue(varName, null);
        String regex = (String) resolveValue(pattern, null);
        CharBuilder sb = new CharBuilder();
        CharSource stream = new CharSource(regex);
        char[] escBuf = new char[4];
        // Unescape backslash sequences in the pattern
        while (true) {
            int ch = stream.read();
            if (ch < 0) {
                break;
            }
            if (ch == 92) {
                // A backslash and the sequence after it are replaced by the single character that
                // TextScanner.readEscapedChar reads from the stream.
                sb.appendChar(TextScanner.readEscapedChar(stream, escBuf), 1);
            } else {
                sb.appendChar((char) ch, 1);
            }
        }
        Pattern pat = Pattern.compile(sb.toString());
        Matcher matcher = pat.matcher(src);
        StringBuffer out = new StringBuffer();
        int remaining = maxCount;
        // find runs before the count, so with maxCount 2 and three matches the third is found but
        // left in place, because appendTail copies everything after the last replacement.
        while (matcher.find() && --remaining >= 0) {
            // replacement goes to appendReplacement unchanged, so '$' and '\' in it follow
            // Matcher's group-reference rules.
            matcher.appendReplacement(out, replacement);
        }
        matcher.appendTail(out);
        setVariable(outputVar, out.toString());
        // remaining changes only after a successful find, so true means at least one replacement
        // was made.
        ScriptCommands.dispatch(scr, cx, cy, remaining != maxCount, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
