package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Each instance is one session: a private table reached through lookupValue and putValue, a fixed
 * id, flags, payload and metadata, and creation and last-access times in epoch milliseconds.
 */
public final class DataUtils implements Session {
    /**
     * Created as a JsonMap by the constructor and emptied by dispose; only lookupValue and
     * putValue read or write it.
     */
    private final MutableTable store;
    public final long id;
    private final long createdAt;
    /**
     * Public and mutable. The constructor sets it to the current time and dispose winds it back to
     * createdAt.
     */
    public long lastAccess;
    public final Object payload;
    public final Object metadata;
    public final int flags;

    /**
     * The result always holds "code". When message is non-null, detail is stored under the message
     * text as its key, so ("missing", "id") gives {"code": code, "missing": "id"}; a null message
     * leaves only the code.
     */
    public static JsonObject buildErrorJson(Number code, String message, Object detail) {
        JsonObject json = new JsonObject();

        json.put("code", code);

        if (message != null) {
            json.put(message, detail);
        }

        return json;
    }

    /**
     * The header value is built by concatenation, so 60 gives "max-age=60".
     */
    public static void setMaxAge(HttpResponse response, int seconds) {
        response.setHeader("Cache-Control", "max-age=" + seconds);
    }

    /**
     * When no RemoteAddressHeader is configured, the socket peer address is returned. Otherwise
     * only a peer whose text starts with "127." is replaced by the value of the named request
     * header; any other peer address is returned unchanged.
     */
    public static String getRemoteAddress(HttpRequest request) {
        String header = request.getServer().getConfigValue("RemoteAddressHeader");
        String address = request.getRemoteAddress();

        if (header == null) {
            return address;
        }

        return address.startsWith("127.") ? request.getHeader(header) : address;
    }

    /**
     * A stored config value wins over the server path; either is converted to the fallback's
     * type.
     */
    public static Object resolveValue(ServerContext server, String name, Object fallback) {
        // The lookup uses the literal "jws" and the setting name. Only a null result falls through
        // to server.getSetting, and both branches go through the same convertLike call.
        Object configured
            = ConfigStore.loadValue(ConfigStore.class, "jws", name, null, null, false);
        if (configured == null) {
            return convertLike(server.getSetting(name), fallback);
        } else {
            return convertLike(configured, fallback);
        }
    }

    /**
     * Mode 0 reads s as hex digits, so "ff" gives 255. Any other mode decodes URL-safe Base64 and
     * reads the first 8 decoded bytes as a big-endian long, so the decoded array needs at least 8
     * bytes or readLong throws ArrayIndexOutOfBoundsException.
     */
    public static long hashString(String s, int mode) {
        if (mode == 0) {
            return DataUtils.hexToLong(s.toCharArray(), 0, s.length());
        }

        Base64Codec codec = Base64Codec.getUrlSafe();
        char[] chars = s.toCharArray();
        byte[] bytes = codec.decode(chars, chars.length);
        return DataUtils.readLong(bytes);
    }

    public DataUtils(long id, int flags, Object payload, Object metadata) {
        this.store = new JsonMap();
        this.id = id;
        this.flags = flags;
        // createdAt and lastAccess come from separate clock reads, so they can differ by a
        // millisecond.
        this.createdAt = System.currentTimeMillis();
        this.payload = payload;
        this.metadata = metadata;
        this.lastAccess = System.currentTimeMillis();
    }

    @Override
    public final Object lookupValue(String key) {
        return store.get(key);
    }

    @Override
    public final void putValue(String key, Object value) {
        store.put(key, value);
    }

    @Override
    public final void dispose() {
        // Clearing the table and winding lastAccess back to createdAt leaves the session with no
        // values and no recorded use.
        store.clear();
        this.lastAccess = createdAt;
    }

    public static byte[] computeDigest(byte[] b, String algorithm)
        throws NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException for names the runtime does not provide, such
        // as a misspelled algorithm.
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // Only b[0] to b[7] are hashed, so b needs at least 8 bytes and any bytes after them do
        // not change the digest.
        digest.update(b, 0, 8);
        return digest.digest();
    }

    public static boolean isBitSet(final long val, final int idx) {
        // Java masks a long shift count to six bits, so idx 65 tests bit 1 and a negative idx also
        // wraps into 0..63.
        final long v = 1l << idx;
        return (v & val) == v;
    }

    public static boolean shareAnyBit(long a, long b) {
        // The loop checks all 64 positions and stops at the first bit set in both, so the result
        // is the same as (a & b) != 0.
        for (int bit = 0; bit < Long.SIZE; bit++) {
            if (isBitSet(b, bit) && isBitSet(a, bit)) {
                return true;
            }
        }
        return false;
    }

    public static String readLine(Reader reader, char[] buf)
        throws IOException {
        int c;
        int i = 0;

        // At most 4096 chars are read, so buf must hold 4096. The '\n' is consumed but not stored,
        // and a '\r' before it is kept. At end of stream the loop stops at once, so the result is
        // "", the same as for an empty line.
        while (i < 4096 && ((c = reader.read()) >= 0 && c != '\n')) {
            buf[i] = (char) c;
            ++i;
        }

        return new String(buf, 0, i);
    }

    public static boolean isPrivateAddress(Inet4Address address) {
        // The & 0xff masks make bytes above 127 compare as 0..255; without them 192 would read as
        // -64 and no match above 127 could succeed.
        byte[] bytes = address.getAddress();
        int byte0 = bytes[0] & 0xff, byte1 = bytes[1] & 0xff;

        if (byte0 == 10) {
            return true;
        } else if (byte0 == 127 && byte1 == 0 && bytes[2] == 0) {
            return true;
        } else if (byte0 == 169 && byte1 == 254) {
            return true;
        } else if (byte0 == 172 && (byte1 >= 16 && byte1 <= 31)) {
            return true;
        } else {
            return (byte0 == 192 && byte1 == 168);
        }
    }

    /**
     * Each interface that is up is mapped by name to a list with one KeyValuePair per address: the
     * network prefix length as key and {address, broadcast} as value. For IPv6 addresses the JDK
     * returns a null broadcast, and interfaces that are down get no entry.
     */
    public static void collectInterfaces(final MutableTable table)
        throws SocketException {
        NetworkInterface itf;

        Enumeration<NetworkInterface> itfs = NetworkInterface.getNetworkInterfaces();

        while (itfs.hasMoreElements()) {
            itf = itfs.nextElement();

            if (!itf.isUp()) {
                continue;
            }

            final Sequence list = new ListSequence();

            for (InterfaceAddress addr : itf.getInterfaceAddresses()) {
                list.add(new KeyValuePair(addr.getNetworkPrefixLength(),
                                          new InetAddress[] {
                                              addr.getAddress(),
                                              addr.getBroadcast()
                                          }));
            }

            table.set(itf.getName(), list);
        }
    }

    public static InetSocketAddress
    discoverMulticastAddress(ByteBuffer buffer) throws IOException {
        NetworkInterface itf;
        Enumeration<NetworkInterface> itfs;

        while (true) {
            itfs = NetworkInterface.getNetworkInterfaces();

            search:
            while (itfs.hasMoreElements()) {
                itf = itfs.nextElement();

                for (InterfaceAddress addr : itf.getInterfaceAddresses()) {
                    InetAddress address = addr.getAddress();

                    if (address.isLoopbackAddress() || address.isAnyLocalAddress()) {
                        continue;
                    }

                    if (address instanceof Inet4Address) {
                        if (isPrivateAddress((Inet4Address) address)) {
                            try {
                                return receiveMulticast(itf, InetAddress.getByName("224.0.2.123"), buffer);
                            } catch (SocketTimeoutException e) {
                                // ignore timeout exception
                            }

                            // After a timeout the rest of this interface's addresses are skipped
                            // and the search moves on to the next interface.
                            continue search;
                        }
                    }
                }
            }
        }
    }

    private static InetSocketAddress
    receiveMulticast(NetworkInterface itf, InetAddress groupAddress,
                     ByteBuffer buffer) throws IOException {
        // Binding port 8180 is what lets this socket receive group traffic that sendMulticast
        // sends to that port; the one-hour timeout bounds each wait.
        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(8180));
        socket.setSoTimeout(60 * 60 * 1000);
        InetSocketAddress group = new InetSocketAddress(groupAddress, 0);
        socket.joinGroup(group, itf);

        try {
            // buffer.array() needs an array-backed, writable buffer, and the datagram is always
            // written from array index 0 up to the capacity.
            DatagramPacket packet = new DatagramPacket(buffer.array(), buffer.capacity());
            // blocks until a packet arrives or the timeout expires
            socket.receive(packet);
            // Setting position 0 and limit to the datagram length lets the caller read exactly the
            // received bytes; a 40-byte packet gives position 0 and limit 40.
            buffer.position(0).limit(packet.getLength());
            return new InetSocketAddress(packet.getAddress(), packet.getPort());
        } finally {
            // The finally block leaves the group and closes the socket on timeouts too, so port
            // 8180 is free when discoverMulticastAddress tries the next interface.
            socket.leaveGroup(group, itf);
            socket.close();
        }
    }

    public static int
    sendMulticast(NetworkInterface itf, InetAddress groupAddress, byte[] b)
        throws IOException {
        // Payloads over 61440 bytes (60 KiB) return -1001 without opening a socket; every other
        // path returns 0 after one send.
        if (b.length > 60 * 1024) {
            // reject oversized payloads
            return -1001;
        }

        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(8180));
        InetSocketAddress group = new InetSocketAddress(groupAddress, 0);
        // In the JDK the argument means "disable loopback", so false asks for loopback to stay on
        // and listeners on this host can also receive the packet.
        socket.setLoopbackMode(false);
        socket.joinGroup(group, itf);

        try {
            DatagramPacket packet = new DatagramPacket(b, b.length);
            packet.setAddress(groupAddress);
            // The destination port 8180 matches the port receiveMulticast binds.
            packet.setPort(8180);
            socket.send(packet);
        } finally {
            socket.leaveGroup(group, itf);
            socket.close();
        }

        return 0;
    }

    /**
     * Each char keeps only its low 8 bits, so 'é' (0xE9) survives and '€' (0x20AC) becomes 0xAC.
     * out must be at least s.length() long, and the return value is that length.
     */
    public static int writeStringBytes(String s, byte[] out) {
        int i = 0;

        for (; i < s.length(); ++i) {
            out[i] = (byte) s.charAt(i);
        }

        return i;
    }

    public static void bytesToChars(byte[] source, int len, char[] dest) {
        while (--len >= 0) {
            dest[len] = (char) (source[len] & 0xff);
        }
    }

    public static char[] toCharArray2(byte[] arr) {
        int len = arr.length;
        // Each pair of bytes becomes one big-endian char, and an odd trailing byte is dropped:
        // {0x00, 0x41, 0x00} gives "A".
        char[] chars = new char[len >>> 1];
        int begin = 0;

        for (int i = (len >>> 1) - 1; i >= 0; --i) {
            chars[i] = readChar(arr, begin + (i << 1));
        }

        return chars;
    }

    public static int nextToken(CharSource in) {
        int c;

        // Only comments that start right at the current position are skipped; whitespace before
        // the first '/' is not consumed here.
        while ((c = in.peek()) == '/') {
            // skip comment
            skipComment(in);
            skipWhitespace(in);
        }

        // The character returned is the one consumed here, the first one after any leading
        // comments.
        in.read(); // read current
        return c;
    }

    private static Writer writeJsonString(final String value, Writer w)
                    throws IOException {
        // An empty value is written as "" and returns before any escaping.
        if (TextScanner.isEmpty(value)) {
            w.write("\"\"");
            return w;
        }

        w.write('\"');
        char[] chars = value.toCharArray();

        for (char c : chars) {
            switch (c) {
                case '\"':
                case '\\':
                    w.write('\\');
                    w.write(c);
                    break;
                case '\b':
                    w.write("\\b");
                    break;
                case '\f':
                    w.write("\\f");
                    break;
                case '\n':
                    w.write("\\n");
                    break;
                case '\r':
                    w.write("\\r");
                    break;
                case '\t':
                    w.write("\\t");
                    break;
                default:
                    if (((c < 32) || (c >= 127 && c < 160))
                        || (c >= 8192 && c < 8448)) {
                        w.write("\\u");
                        String s = DataUtils.longToString(c, new char[8]);
                        w.write("0000", 0, 4 - s.length());
                        w.write(s);
                    } else {
                        w.write(c);
                    }
                    break;
            }
        }

        w.write('\"');
        return w;
    }

    /**
     * The checks run in order: JSON objects and arrays write themselves, Tables and Maps become
     * objects, Streamables and Iterables become arrays, Booleans and finite Numbers are written
     * raw, Java arrays are gathered element by element, TaggedPair becomes [key, value, tag],
     * KeyValuePair becomes a one-member object with the key turned into a string, and anything
     * else is written as a JSON string of its String.valueOf. The same Writer is returned for
     * chaining.
     */
    public static Writer writeJson(Object value, Writer w, boolean prettyPrint, int indent)
                    throws IOException {
        if (value == null) {
            return writeJsonString(null, w);
        }

        if (value instanceof JsonObject) {
            ((JsonObject) value).writeTo(w, prettyPrint, indent);
            return w;
        } else if (value instanceof JsonArray) {
            ((JsonArray) value).writeJson(w, prettyPrint, indent);
            return w;
        } else if (value instanceof Table) {
            new JsonObject().putAll2((Table) value).writeTo(w, prettyPrint, indent);
            return w;
        }

        if (value instanceof Map) {
            JsonMap json = new JsonMap();
            // The entries are copied into a fresh JsonMap, so the caller's Map is only read.
            json.map.putAll((Map) value);
            // written like any other table
            new JsonObject().putAll2(json).writeTo(w, prettyPrint, indent);
            return w;
        }

        if (value instanceof Streamable) {
            new JsonArray().addAll((Streamable) value).writeJson(w, prettyPrint, indent);
        } else if (value instanceof Iterable) {
            JsonArray a = new JsonArray();

            for (Object e : (Iterable) value) {
                a.add(e);
            }

            a.writeJson(w, prettyPrint, indent);
        } else if (value instanceof Boolean) {
            w.write(String.valueOf(value));
        } else if (value instanceof Number) {
            // JSON has no form for infinity or NaN, so those Float and Double values throw instead
            // of being written as their Java text.
            if (value instanceof Float) {
                if (Float.isInfinite((Float) value) || Float.isNaN((Float) value)) {
                    throw new IllegalArgumentException("unsupport float value");
                }
            } else if (value instanceof Double) {
                if (Double.isInfinite((Double) value)
                    || Double.isNaN((Double) value)) {
                    throw new IllegalArgumentException("unsupport double value");
                }
            }

            w.write(String.valueOf(value));
        } else if (value.getClass().isArray()) {
            JsonArray json = new JsonArray();
            // Array.getLength and forEachElement work on primitive and object arrays alike, so
            // int[] and String[] both end up as JSON arrays.
            ImageScaler.forEachElement(
                             value, Array.getLength(value), new ItemSink(json));
            json.writeJson(w, prettyPrint, indent);
        } else if (value instanceof TaggedPair) {
            Sequence list = new ListSequence();
            TaggedPair pair = (TaggedPair) value;
            list.add(pair.getKey()).add(pair.getValue()).add(pair.tag);
            new JsonArray(list).writeJson(w, prettyPrint, indent);
        } else if (value instanceof KeyValuePair) {
            KeyValuePair pair = (KeyValuePair) value;
            new JsonObject().put(String.valueOf(pair.getKey()), pair.getValue())
                .writeTo(w, prettyPrint, indent);
        } else {
            writeJsonString(String.valueOf(value), w);
        }

        return w;
    }

    public static void skipWhitespace(CharSource in) {
        int v;

        while ((v = in.peek()) >= 0) {
            // Characters up to 0x20, the byte-order mark 65279 and 65535 are consumed; any other
            // character, or a negative peek at end of input, stops the loop without consuming it.
            if (v > 0x20 && v != 65279 && v <= 65534) {
                break;
            }

            in.read();
        }
    }

    /**
     * Consumes the leading slash, then a '*' or '/' selects the terminator to search for ("*" then
     * "/", or a line end); anything else, or a missing terminator, throws.
     */
    public static void skipComment(CharSource in) {
        // This first read consumes the '/' that nextToken peeked; the switch then reads the
        // character after it.
        in.read();

        switch (in.read()) {
        case '*':
            do {
                if (in.indexOf('*') < 0) {
                    throw new IllegalArgumentException();
                }
            } while (in.peek() != '/');

            in.read();
            break;
        case '/':
            if (in.indexOf('\n') < 0) {
                throw new IllegalArgumentException();
            }

            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * parseJsonValue has already consumed the first letter, so the check starts at index 1: "true"
     * compares 'r', 'u', 'e'. Nothing after the literal is examined, so "nullx" yields null and
     * leaves 'x' unread.
     */
    private static void expectLiteral(CharSource in, String str) {
        char[] chars = str.toCharArray();

        for (int i = 1; i < chars.length; ++i) {
            if (in.read() != chars[i]) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Whitespace is skipped but comments are not. Flag bit 2 picks JsonMap(4), bit 4 picks
     * ObjectArrayMap, and otherwise a plain JsonMap holds an object; bit 1 wraps it in
     * NormalizedJsonObject. out is cleared first and reused as scratch for numbers and strings.
     */
    public static Object parseJsonValue(CharSource in, CharBuilder out,
                                        char[] buf, int flags) {
        skipWhitespace(in);
        out.setLength(0);
        int c = in.peek();

        // Number characters are collected greedily; a '.' or an exponent makes it a double.
        if (c == '-' || (c >= '0' && c <= '9')) { // number
            // The characters are gathered in any order, so "1-2" is collected whole and then
            // rejected by the parser below with NumberFormatException.
            while ((c = in.peek()) >= 0
                   && (c == 'E'
                   || c == '+'
                   || c == 'e'
                   || c == '-'
                   || c == '.'
                   || (c >= '0' && c <= '9'))) {
                out.appendRepeated((char) in.read(), 1);
            }

            final char[] s = out.buffer;
            // i starts at 0, so len is just out.length; the scan stops at the first '.', 'e' or
            // 'E' and records its index.
            int i = 0, len = i + out.length, decimal = -1;

            while (i < len) {
                if ('.' == s[i] || 'e' == s[i] || 'E' == s[i]) {
                    decimal = i;
                    break;
                }

                ++i;
            }

            if (decimal >= 0) {
                return Double.parseDouble(out.toString());
            }

            long l = Long.parseLong(out.toString());

            // Values that fit in an int come back as Integer and larger ones as Long: "42" gives
            // Integer 42 and "3000000000" gives Long.
            if (ImageMath.inRange(l,
                                  Integer.MIN_VALUE,
                                  Integer.MAX_VALUE)) {
                return (int) l;
            }

            return l;
        }

        // Nested objects and arrays are parsed in place from their opening bracket.
        if (c != '{' && c != '[') {
            // For literals and strings the first character is consumed here, which is why
            // expectLiteral starts at index 1 and readQuoted receives the quote char as c.
            in.read(); // discard char
        }

        switch (c) {
            case '{':

                final Table table;

                if ((flags & 2) == 2) {
                    table = new JsonMap(4);
                } else if ((flags & 4) == 4) {
                    table = new ObjectArrayMap();
                } else {
                    table = new JsonMap();
                }

                if ((flags & 1) == 1) {
                    return (new NormalizedJsonObject(table))
                        .parseObject(in);
                }

                return new JsonObject(table).parseObject(in);
            case '[':

                return new JsonArray(in);
            case 'n':

                expectLiteral(in, "null");
                return null;
            case 't':

                expectLiteral(in, "true");
                return Boolean.TRUE;
            case 'f':

                expectLiteral(in, "false");
                return Boolean.FALSE;
            case '"':
            case '\'': // read string

                // The opening quote is also the closing one, so 'x' and "x" both work; a null
                // result, which covers an unclosed quote, throws.
                if (TextScanner.readQuoted(in, c, c, out, buf, false, true) == null) {
                    throw new IllegalArgumentException();
                }

                return out.toString();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Only 'A' to 'Z' shift by 32; every other char, including non-ASCII capitals such as 'É',
     * comes back unchanged.
     */
    public static char toLowerAscii(char c) {
        return c >= 'A' && c <= 'Z'
               ? (char) (c + 32) : c;
    }

    public static char toUpperAscii(char c) {
        return c >= 'a' && c <= 'z'
               ? (char) (c - 32) : c;
    }

    private static String formatTwoDecimals(double d) {
        // Multiplying by 100 and casting to long truncates toward zero: 1.239 gives 123, then
        // "1.23"; 2.0 gives "2.0". Double.toString switches to exponent form from 1e7 upward.
        return Double.toString((long) (d * 100) / 100d);
    }

    private static String formatWithUnit(double d) {
        char[] units = "BKMGTPEZ".toCharArray();

        // Each step divides by 1024 and moves one unit up: 1536 leaves the B step as 1.5 and gives
        // "1.5K", while 500 gives "500.0B". A value still at 1024 or more after Z gets 'Y'.
        for (int i = 0; i < units.length; ++i) {
            if (d < 1024) {
                return formatTwoDecimals(d) + units[i];
            }

            d /= 1024;
        }

        return formatTwoDecimals(d) + 'Y';
    }

    public static String formatSize(double d) {
        return formatWithUnit(d);
    }

    /**
     * Accepts '0' to '9', 'a' to 'f' and 'A' to 'F', so 'b' and 'B' both give 11; any other char
     * throws with that char as the message.
     */
    public static int hexDigitValue(int c) {
        if (ImageMath.inRange(c, 48, 57)) {
            return c - 48;
        }

        if (ImageMath.inRange(c, 97, 102)) {
            return c - 97 + 10;
        }

        if (ImageMath.inRange(c, 65, 70)) {
            return c - 65 + 10;
        }

        throw new IllegalArgumentException(String.valueOf((char) c));
    }

    private static char toHexDigit(int c) {
        // Adding 87 maps 10 to 'a' (97), so digits above 9 come out lowercase.
        return (char) (c <= 9 ? c + 48 : c + 87);
    }

    public static String longToString(long n, char[] s) {
        // Zero needs its own branch because an all-'0' buffer has no non-zero digit, offset would
        // stay 0 and the whole buffer would be returned.
        if (n == 0) {
            return "0";
        }

        // fillHex writes min(16, s.length) hex digits right-aligned, so 0x2a in an 8-char buffer
        // becomes "0000002a" and the scan below trims it to "2a".
        fillHex(n, s);

        int offset = 0;

        for (int i = 0, len = s.length; i < len; ++i) {
            if (s[i] != '0') {
                offset = i;
                break;
            }
        }

        return new String(s, offset, s.length - offset);
    }

    private static char[] fillHex(long n, char[] s) {
        return fillHexDigits(n, s, ImageMath.min(16, s.length));
    }

    private static char[] fillHexDigits(long n, char[] s, int length) {
        int shift = 0;

        // The last slot gets the lowest nibble and each step left takes the next 4 bits, so 0x1f
        // with length 2 fills "1f".
        while (--length >= 0) {
            s[length] = toHexDigit(0xf & (int) (n >>> shift));
            shift += 4;
        }

        return s;
    }

    public static int hexToInt(char[] digits, int len) {
        // The long is cast to int, so only the low 32 bits survive.
        return (int) hexToLong(digits, 0, len);
    }

    /**
     * Digits in [begin, len) are read from the right, 4 bits each, so "1f" gives 31. A negative
     * len means the whole array, and a bad digit throws through hexDigitValue.
     */
    public static long hexToLong(char[] digits, int begin, int len) {
        long n = 0;
        int shift = 0;

        if (len < 0) {
            len = digits.length;
        }

        while (--len >= begin) {
            n |= ((long) hexDigitValue(digits[len])) << shift;
            shift += 4;
        }

        return n;
    }

    /**
     * The value is written right-aligned in decimal and every slot before it is '0', so 42 in a
     * 5-char array gives "00042" and 0 gives "00000". digits must have at least as many slots as
     * the value has digits, or the index goes negative.
     */
    public static void intToDecimalChars(int value, char[] digits) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException();
        }

        Arrays.fill(digits, '0');

        if (value == 0) {
        } else if (value <= 9) {
            digits[digits.length - 1] = (char) (value + '0');
        } else {
            // Digit count decides where the first digit lands, so the number is written
            // right-aligned in the last count slots, like a single digit; the rest stay '0'.
            final int count = value <= 99 ? 2
                              : value <= 999 ? 3 : value <= 9999 ? 4 : 5;
            int n = value, i = count;

            do {
                // For 65535 the product 3435934965 overflows int, but >>> shifts it as an unsigned
                // 32-bit value and the quotient stays correct. For 42: 42 * 52429 = 2202018,
                // shifted right by 19 gives 4.
                final int q = n * 52429 >>> 19; // n / 10
                final int r = n - ((q << 3) + (q << 1)); // n % 10 = n - (q * 10)
                // With a 5-slot array and 42 (count 2), r = 2 lands in slot 4 and then 4 lands in
                // slot 3.
                digits[digits.length - count + --i] = (char) (r + '0');
                n = q;
            } while (n != 0);
        }
    }

    /**
     * Digits in [begin, end) are accumulated in base 10. The sign is read from the first character
     * of the whole string and moves begin past one position, so "-42" with begin 0 gives -42.
     */
    private static long parseLongRange(String str, int begin, int end) {
        long num = 0;
        byte sign = 1;
        char ch = str.charAt(0);

        switch (ch) {
        case '+':
            ++begin;
            break;
        case '-':
            ++begin;
            sign = -1;
        }

        for (; begin < end; ++begin) {
            ch = str.charAt(begin);
            num = num * 10 + hexDigitValue(ch);
        }

        return sign == -1 ? -num : num;
    }

    public static int parseIntRange(String str, int begin, int end) {
        return (int) parseLongRange(str, begin, end);
    }

    /**
     * Empty input gives -1 and the text is trimmed. "0x" and "#" prefixes are read as hex only
     * when the trimmed text has at least 3 chars, so "#ff" gives 255 and "#ffffffff" wraps to -1
     * through the int cast; everything else goes to Integer.parseInt.
     */
    public static int parseIntAuto(String str) {
        if (TextScanner.isEmpty(str)) {
            return -1;
        }

        str = str.trim();

        if (str.length() >= 3) {
            if ('0' == str.charAt(0) && 'x' == str.charAt(1)) {
                return (int) hexToLong(str.toCharArray(), 2, str.length());
            }

            if ('#' == str.charAt(0)) {
                return (int) hexToLong(str.toCharArray(), 1, str.length());
            }
        }

        return Integer.parseInt(str);
    }

    /**
     * Only as many letters as needed are checked: 'J' then 'a' is 1, else the third letter 'n'
     * gives 6 and anything else 7; "Mar" against "May" is decided by the third letter, and "Apr"
     * against "Aug" by the second. Any text starting with 'F' gives 2 without further checks.
     */
    public static int parseMonth(String month) {
        switch (month.charAt(0)) {
        case 'J':
            return month.charAt(1) == 'a' ? 1 : month.charAt(2) == 'n' ? 6 : 7;
        case 'F':
            return 2;
        case 'M':
            return month.charAt(2) == 'r' ? 3 : 5;
        case 'A':
            return month.charAt(1) == 'p' ? 4 : 8;
        case 'S':
            return 9;
        case 'O':
            return 10;
        case 'N':
            return 11;
        case 'D':
            return 12;
        default:
            throw new IllegalArgumentException(month);
        }
    }

    /**
     * The output has the form YYYY{dateChar}MM{dateChar}DD, then spaceChar, then
     * hh{timeChar}mm{timeChar}ss, then millsChar and SSS; a null spaceChar, timeChar or millsChar
     * drops its part. A caller's Calendar is reset to time and tz is then ignored, and a given
     * CharBuilder is appended to, not cleared.
     */
    public static String formatDate(long time, String dateChar, String spaceChar,
                                    String timeChar, String millsChar,
                                    Calendar c, TimeZone tz, CharBuilder sb) {
        if (c == null) {
            c = tz == null ? Calendar.getInstance() : Calendar.getInstance(tz);
        }

        c.setTimeInMillis(time);

        if (sb == null) {
            sb = new CharBuilder();
        }

        sb.appendString(TextScanner.padLeftZeros(Integer.toString(c.get(Calendar.YEAR)), 4))
            .appendString(dateChar)
            .appendString(TextScanner.padLeftZeros(Integer.toString(c.get(Calendar.MONTH) + 1), 2))
            .appendString(dateChar)
            .appendString(TextScanner.padLeftZeros(Integer.toString(c.get(Calendar.DATE)), 2));

        if (spaceChar != null) {
            sb.appendString(spaceChar);
        }

        if (timeChar != null) {
            sb.appendString(TextScanner.padLeftZeros(Integer.toString(c.get(Calendar.HOUR_OF_DAY)), 2))
                .appendString(timeChar)
                .appendString(TextScanner.padLeftZeros(Integer.toString(c.get(Calendar.MINUTE)), 2))
                .appendString(timeChar)
                .appendString(TextScanner.padLeftZeros(Integer.toString(c.get(Calendar.SECOND)), 2));
        }

        if (millsChar != null) {
            sb.appendString(millsChar)
                .appendString(TextScanner.padLeftZeros(Integer.toString(c.get(Calendar.MILLISECOND)), 3));
        }

        return sb.toString();
    }

    /**
     * A null type, or one not listed here, returns value unchanged. In each branch a null value or
     * an empty string gives the default, defVal for numbers and defStr for text. Integer types
     * route strings containing '.' through Double, so "3.9" becomes 3, and other strings through
     * parseLongRange.
     */
    public static Object convertToType(Object value, Class type, double defVal,
                                       String defStr) {
        if (type != null) {
            if (type == String.class || CharSequence.class.isAssignableFrom(type)) {
                if (value == null) {
                    return defStr;
                }

                String str = String.valueOf(value);
                return str.length() == 0 ? defStr : str;
            } else if (type == Integer.class || type == int.class) {
                if (value == null) {
                    return (int) defVal;
                }

                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return (int) defVal;
                }

                if (str.indexOf('.') >= 0) {
                    return Double.valueOf(str).intValue();
                }

                return (int) parseLongRange(str, 0, str.length());
            } else if (type == Long.class || type == long.class) {
                if (value == null) {
                    return (long) defVal;
                }

                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return (long) defVal;
                }

                if (str.indexOf('.') >= 0) {
                    return Double.valueOf(str).longValue();
                }

                return parseLongRange(str, 0, str.length());
            } else if (type == Boolean.class || type == boolean.class) {

                // When defStr is non-null a null value falls through, String.valueOf gives "null",
                // and the result is false.
                if (value == null) {
                    if (defStr == null) {
                        return defVal == 1;
                    }
                } else {
                    if (value instanceof Boolean) {
                        return (Boolean) value;
                    }

                    if (value instanceof Number) {
                        // Only an intValue of exactly 1 counts as true, so 2 gives false; strings
                        // are true only for "1" and "true".
                        return ((Number) value).intValue() == 1;
                    }
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return defVal == 1;
                }

                return "1".equals(str) || "true".equals(str);
            } else if (type == Byte.class || type == byte.class) {

                if (value == null) {
                    return (byte) defVal;
                }

                // Only a Byte is unboxed directly; other Numbers go through their text, so Integer
                // 5 gives 5 and Double 5.5 gives 5 through the '.' branch.
                if (value instanceof Byte) {
                    return ((Number) value).byteValue();
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return (byte) defVal;
                }

                if (str.indexOf('.') >= 0) {
                    return Double.valueOf(str).byteValue();
                }

                return (byte) parseLongRange(str, 0, str.length());
            } else if (type == Float.class || type == float.class) {
                if (value == null) {
                    return (float) defVal;
                }

                if (value instanceof Number) {
                    return ((Number) value).floatValue();
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return (float) defVal;
                }

                return Float.valueOf(str);
            } else if (type == Double.class || type == double.class) {
                if (value == null) {
                    return defVal;
                }

                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return defVal;
                }

                return Double.valueOf(str);
            } else if (type == Short.class || type == short.class) {
                if (value == null) {
                    return (short) defVal;
                }

                if (value instanceof Number) {
                    return ((Number) value).shortValue();
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return (short) defVal;
                }

                if (str.indexOf('.') >= 0) {
                    return Double.valueOf(str).shortValue();
                }

                return (short) parseLongRange(str, 0, str.length());
            } else if (type == Character.class || type == char.class) {
                if (value == null) {
                    return (char) defVal;
                }

                if (value instanceof Number) {
                    // Numbers become the char with that code, so 65 gives 'A'; strings give their
                    // first char.
                    return (char) ((Number) value).intValue();
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return (char) defVal;
                }

                return str.charAt(0);
            } else if (type == BigInteger.class) {
                if (value == null) {
                    return BigInteger.valueOf((long) defVal);
                }

                if (value instanceof BigInteger) {
                    return (BigInteger) value;
                }

                if (value instanceof Number) {
                    return BigInteger.valueOf(((Number) value).longValue());
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return BigInteger.valueOf((long) defVal);
                }

                return new BigInteger(str, 10);
            } else if (type == BigDecimal.class) {
                if (value == null) {
                    return BigDecimal.valueOf(defVal);
                }

                if (value instanceof BigDecimal) {
                    return (BigDecimal) value;
                }

                if (value instanceof Number) {
                    return BigDecimal.valueOf(((Number) value).doubleValue());
                }

                String str = String.valueOf(value);

                if (str.length() == 0) {
                    return BigDecimal.valueOf(defVal);
                }

                return new BigDecimal(str);
            }
        }

        return value;
    }

    /**
     * The target type is the fallback's runtime class: convertLike("42", 7) gives Integer 42,
     * convertLike(null, 7L) gives 7L, and a null or String fallback gives a String. Booleans pass
     * 1 or 0 as defVal, and types convertToType does not list return value unchanged.
     */
    public static Object convertLike(Object value, Object defVal) {
        if (defVal == null || defVal instanceof String) {
            return convertToType(value, String.class, 0, (String) defVal);
        } else if (defVal instanceof Boolean) {
            return convertToType(value, Boolean.class,
                                 ((Boolean) defVal).booleanValue() ? 1 : 0, null);
        } else if (defVal instanceof Character) {
            return convertToType(value, defVal.getClass(),
                                 ((Character) defVal).charValue(), null);
        } else if (defVal instanceof Number) {
            return convertToType(value, defVal.getClass(),
                                 ((Number) defVal).doubleValue(), null);
        }

        return convertToType(value, defVal.getClass(), 0d, null);
    }

    public static boolean isAsciiLetter(int c) {
        return (c >= 97 && c <= 122) || (c >= 65 && c <= 90);
    }

    public static boolean isWordChar(int c) {
        if (!(!(c >= 8192 && c <= 8303)
               || (c >= 8210 && c <= 8231)
               || c == 8208
               || (c >= 8240 && c <= 8286))) {
            return false;
        }

        if (c >= 65520 && c <= 65535) {
            return false;
        }

        // Underscore and other ASCII punctuation are not word chars here; letters, digits and
        // anything from 161 upward that passed the earlier checks are.
        return isAsciiLetter(c) || isDigit(c) || c >= 161;
    }

    /**
     * A char allowed in the user-info part of a URI (RFC 3986): unreserved, '%', sub-delims or ':'.
     */
    public static boolean isUserInfoChar(char c) {
        return isAsciiLetter(c) || isDigit(c) || "-._~%!$&'()*+,;=:".indexOf(c) >= 0;
    }

    /**
     * A char allowed in a URI path segment (RFC 3986 pchar): a user-info char or '@'.
     */
    public static boolean isSegmentChar(char c) {
        return c == '@' || isUserInfoChar(c);
    }

    public static boolean isDigit(int c) {
        return c >= 48 && c <= 57;
    }

    /**
     * True for 33 to 126 and for 162 upward except the byte-order mark 65279 and 65535. The space,
     * the ideographic space 12288, 8192 to 8207, controls and 127 to 161 are all false.
     */
    public static boolean isPrintable(int c) {
        if (!(c == 32 || c == 12288 || (c >= 8192 && c <= 8207))) {
            if (c >= 32) {
                if (c <= 126) {
                    return true;
                }

                if (c > 161 && c != 65279 && c <= 65534) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Big-endian: 0x1234 writes 0x12 at i and 0x34 at i + 1; bits above 16 are dropped.
     */
    public static byte[] putShort(int val, byte[] target, int i) {
        target[i++] = (byte) (val >>> 8 & 255);
        target[i] = (byte) val;
        return target;
    }

    public static char readChar(byte[] values, int offset) {
        return (char) (((values[offset] & 0xff) << 8)
                       | (values[offset + 1] & 0xff));
    }

    public static short readShort(byte[] values) {
        return (short) (((values[0] & 0xff) << 8) | (values[1] & 0xff));
    }

    public static byte[] putInt(int val, byte[] target) {
        return putLongBytes(val, 4, target, 0);
    }

    public static int readInt(byte[] values) {
        return readIntAt(values, 0, 4);
    }

    /**
     * Big-endian over len bytes: {0x01, 0x02} with len 2 gives 258. With len over 4 the earlier
     * bytes are shifted out of the int.
     */
    public static int readIntAt(byte[] values, int offset, int len) {
        int x = 0;

        for (int i = offset, end = offset + len; i < end; ++i) {
            x = (x << 8) | (values[i] & 0xff);
        }

        return x;
    }

    public static int[] unsignedBytesToInts(byte[] values, int[] out) {
        // Only the first 4 bytes are widened to 0..255, so both arrays need at least 4 slots.
        int i = 4;

        while (--i >= 0) {
            out[i] = values[i] & 0xff;
        }

        return out;
    }

    public static float readFloat(byte[] values) {
        // A wrapped ByteBuffer starts out big-endian, which matches putInt and readInt.
        return ByteBuffer.wrap(values, 0, 4).getFloat();
    }

    public static double readDouble(byte[] values) {
        return ByteBuffer.wrap(values, 0, 8).getDouble();
    }

    public static byte[] putLong(long val, byte[] target) {
        return putLongBytes(val, 8, target, 0);
    }

    public static byte[] putLongBytes(long val, int byteCount, byte[] target,
                                      int i) {
        // Cases fall through on purpose, so the low byteCount bytes are written big-endian from i:
        // 0x010203 with count 3 writes 01 02 03. A count of 0 writes nothing, and any count
        // outside 0 to 8 throws.
        switch (byteCount) {
            case 8:
                target[i++] = (byte) (val >>> 56);
            case 7:
                target[i++] = (byte) (val >>> 48);
            case 6:
                target[i++] = (byte) (val >>> 40);
            case 5:
                target[i++] = (byte) (val >>> 32);
            case 4:
                target[i++] = (byte) (val >>> 24);
            case 3:
                target[i++] = (byte) (val >>> 16);
            case 2:
                target[i++] = (byte) (val >>> 8);
            case 1:
                target[i] = (byte) val;
                break;
            case 0:
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(byteCount));
        }

        return target;
    }

    public static long readLong(byte[] values) {
        long x = 0;

        for (int i = 0; i < 8; ++i) {
            x = (x << 8) | (values[i] & 0xff);
        }

        return x;
    }

    public static char[] byteToHex(byte v, char[] out, int offset) {
        // The byte is widened with its sign before the shift, and masking with 0xf keeps just the
        // high nibble: (byte) 0xAB gives 'a' then 'b'.
        final int index = (v >>> 4) & 0xf;
        out[offset] = toHexDigit(index);
        out[offset + 1] = toHexDigit(v & 0xf);
        return out;
    }

    public static String bytesToHex(byte[] bytes) {
        // Each byte takes two lowercase chars, so {0x0f, 0xa0} gives "0fa0".
        char[] hex = new char[bytes.length << 1];

        for (int i = 0, len = bytes.length; i < len; ++i) {
            byteToHex(bytes[i], hex, i << 1);
        }

        return new String(hex);
    }

    /**
     * Scans the public constructors whose first parameter accepts input. With a charset, the first
     * (input, Charset) constructor found is used at once; without one, the first single-argument
     * match wins. The last single-argument match is the fallback, and null is returned when none
     * matched.
     */
    public static Object newInstanceWithCharset(Class cls, Object input, String charset)
                    throws IllegalAccessException, InstantiationException,
                           InvocationTargetException {
        Constructor cexpr = null;

        for (Constructor c : cls.getConstructors()) {
            Class[] ptypes = c.getParameterTypes();

            // For ZipInputStream this picks between the (InputStream) and (InputStream, Charset)
            // constructors, so a charset sets how entry names are decoded.
            if (ptypes[0].isInstance(input)) {
                if (ptypes.length == 1) {
                    cexpr = c;

                    if (charset == null) {
                        break;
                    }
                } else if (ptypes.length == 2 && charset != null
                           && ptypes[1] == Charset.class) {
                    return c.newInstance(input, Charset.forName(charset));
                }
            }
        }

        if (cexpr == null) {
            return null;
        }

        return cexpr.newInstance(input);
    }

    private static void unzipEntries(ZipInputStream zip, FilenameFilter filter,
                                     File parent, byte[] buf)
                    throws IOException {
        ZipEntry e;

        while ((e = zip.getNextEntry()) != null) {
            // The filter sees the target folder and the raw entry name, before any path check.
            if (filter != null && !filter.accept(parent, e.getName())) {
                continue;
            }

            File file = new File(parent, e.getName());

            // The resolved file must fall within parent according to FileOps.isWithin; otherwise
            // the whole unzip stops with the entry name as the message.
            if (!FileOps.isWithin(parent, file, true)) {
                throw new IllegalArgumentException(e.getName());
            }

            if (e.isDirectory()) {
                file.mkdirs();
            } else {
                // Zips need not hold an entry for every folder, such as the top one zipDirectory names.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file, false);
                // The copy reads from the ZipInputStream, which ends at the current entry's end,
                // so each file gets only its own bytes.
                StreamUtils.copy(zip, out, buf);
                out.close();
                // Set after close so the entry's stored time is what the file keeps.
                file.setLastModified(e.getTime());
            }
        }
    }

    public static void unzip(InputStream in, FilenameFilter filter, File parent,
                             String charset, byte[] buf)
                    throws IOException, IllegalAccessException,
                           InstantiationException, InvocationTargetException {
        // A null charset selects the single-argument constructor, which uses the JDK's default
        // name decoding.
        ZipInputStream zip = (ZipInputStream)
            newInstanceWithCharset(ZipInputStream.class, in, charset);
        unzipEntries(zip, filter, parent, buf);
    }

    public static void zipDirectory(int parentLen, File dir,
                                    FilenameFilter filter, ZipOutputStream zip,
                                    byte[] buf)
                    throws IOException {
        // A parentLen of 0 or less is replaced by the length of dir's parent path plus one
        // separator, so /data/site gives 6 and entries are named like site/a.txt. A folder with no
        // parent uses its own path length. Recursive calls pass the computed value on.
        if (parentLen <= 0) {
            if (dir.getParentFile() == null) {
                parentLen = dir.getAbsolutePath().length() + 1;
            } else {
                parentLen = dir.getParentFile().getAbsolutePath().length() + 1;
            }
        }

        for (File child : dir.listFiles(filter)) {
            if (child.isDirectory()) {
                // Folders get an entry ending in "/", then their contents are added with the same
                // prefix length.
                ZipEntry e = new ZipEntry(child.getAbsolutePath().substring(parentLen) + "/");
                e.setTime(child.lastModified());
                zip.putNextEntry(e);
                zipDirectory(parentLen, child, filter, zip, buf);
            } else {
                InputStream in = new FileInputStream(child);

                try {
                    // Names come from getAbsolutePath, so they use the platform's separator
                    // character.
                    String name = child.getAbsolutePath().substring(parentLen);
                    ZipEntry e = new ZipEntry(name);
                    e.setTime(child.lastModified());
                    zip.putNextEntry(e);
                    StreamUtils.copy(in, zip, buf);
                } finally {
                    in.close();
                }
            }
        }
    }

    /**
     * The cache path is cacheDir, then the first four chars of the name (or the name padded by
     * padLeftZeros), then the canonical path with separators turned into '_', joined by
     * FileOps.join. A cached copy whose modified time equals the source's is reused; otherwise the
     * source is compressed again at compressLevel. Any failure is rethrown unchecked.
     */
    public static File getCachedFile(File file, File cacheDir, int compressLevel) {
        try {
            final String name = file.getName();

            final String dirName;

            if (name.length() < 4) {
                dirName = TextScanner.padLeftZeros(name, 4);
            } else {
                dirName = name.substring(0, 4);
            }

            final File cachedFile = new File(cacheDir,
                                             FileOps.join(new String[] {
                                                     dirName,
                                                     file.getCanonicalPath().replace(File.separatorChar, '_')
                                                 }));

            if (cachedFile.exists()) {
                if (cachedFile.lastModified() == file.lastModified()) {
                    return cachedFile;
                }
            } else { // does not exist
                // mkdir creates one level only, so cacheDir itself must already exist.
                cachedFile.getParentFile().mkdir();
            }

            ZlibOutputStream out
                = new ZlibOutputStream(new FileOutputStream(cachedFile), compressLevel);

            try {

                try (InputStream in = new FileInputStream(file)) {
                    StreamUtils.copy(in, out, new byte[4096]);
                }

            } catch (IOException e) {
                // On a read or write failure the half-written cache file is deleted, so a later
                // call does not take it for a valid copy.
                out.deflater.close();
                cachedFile.delete();
                throw e;
            }

            out.deflater.finish();
            out.deflater.close();
            // Copying the source's modified time is what makes the equality check above hit on the
            // next call.
            cachedFile.setLastModified(file.lastModified());
            return cachedFile;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static int readThermalZoneTemp(String zone) {
        try {
            // zone is appended right after "thermal_zone", so a caller passes the rest of the
            // path, such as "0/temp".
            File file = new File("/sys/class/thermal/thermal_zone" + zone);

            if (!file.exists()) {
                return -1;
            }

            String v;

            if (file.canRead()) {
                v = FileUtils.readString(file, null, true);
            } else {
                // An unreadable file is copied by the shell into a temp file and read from there;
                // the temp file is deleted afterward.
                File tmp = File.createTempFile("tmpc", ".txt");
                OsInfo.run("cat " + shellQuote(file.getAbsolutePath()) + ">>" + shellQuote(tmp.getAbsolutePath()));
                v = FileUtils.readString(tmp, null, true);
                tmp.delete();
            }

            if (TextScanner.isEmpty(v)) {
                return -1;
            }

            // Linux reports these zones in millidegrees Celsius, so "45000" gives 45. Any
            // exception is logged at level 6 and yields -1, the same value as a missing file or
            // empty text.
            return Integer.parseInt(v) / 1000;
        } catch (Exception e) {
            Log.log((byte) 6, e);
            return -1;
        }
    }

    private static String shellQuote(String s) {
        // Each embedded quote becomes quote, backslash, quote, quote, which closes the string,
        // adds a literal quote and reopens it: a'b becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Reads the frame's first buffer as big-endian ints. When rows are packed (width, output row
     * length and rowBytes all match rowLen ints), it copies rowCount * rowLen ints in one call.
     * Otherwise each row copies rowLen ints and skips the padding ints at the end of the source
     * row.
     */
    public static void copyIntRows(final Frame src, final int rowLen, 
                                   final int rowCount, int[] out,
                                   int outOffset, final int outRowCount)
    {
        final ByteBuffer bb = (ByteBuffer) src.buffers[0];
        // Setting the byte order changes the frame's own buffer, and the int view must be made
        // after it to read big-endian.
        bb.order(ByteOrder.BIG_ENDIAN);
        final IntBuffer ib = bb.asIntBuffer();

        if (src.width == rowLen && outRowCount == rowLen
            && src.rowBytes == rowLen << 2) {
            ib.position(ib.position() + 0 * rowLen);
            ib.get(out, 0 * rowLen, rowCount * rowLen);
        } else {
            // With rowBytes 40 and bytesPerPixel 4, span is 10 ints per source row, and rowLen 8
            // leaves 2 padding ints to skip after each row.
            final int span = src.rowBytes / src.bytesPerPixel;
            final int skipCount = span - rowLen;
            ib.position(ib.position() + 0 * span);
            int dstPos = 0 * outOffset;
            final int rowMax = rowCount;

            for (int row = 0; row < rowMax; ++row) {
                ib.get(out, dstPos, rowLen);
                dstPos += outOffset;
                ib.position(ib.position() + skipCount);
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t), and nothing
        // is ever returned.
        throw (T) thrown;
    }
}
