package lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * HTTP helpers of the servers: MIME types by file extension, status texts, reading request
 * headers and parsing query strings, cookies and header parameters into tables whose values are
 * Sequences of strings.
 */
public final class OptionsLookup {
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> types = new HashMap<String, String>();
    private static final Map<Integer, String> statusTexts = new HashMap<Integer, String>();

    static {
        // Pairs of extension and MIME type; the array needs an even length, or the loop reads past
        // its end.
        String[] t = {
            "html", "text/html", "htm", "text/html", "txt", "text/plain", "css", "text/css",
            "js", "application/javascript", "mjs", "application/javascript", "json", "application/json",
            "xml", "application/xml", "csv", "text/csv", "md", "text/markdown",
            "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
            "bmp", "image/bmp", "webp", "image/webp", "svg", "image/svg+xml", "ico", "image/x-icon",
            "mp3", "audio/mpeg", "wav", "audio/wav", "ogg", "audio/ogg", "mp4", "video/mp4",
            "webm", "video/webm", "avi", "video/x-msvideo", "pdf", "application/pdf",
            "zip", "application/zip", "gz", "application/gzip", "jar", "application/java-archive",
            "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "wasm", "application/wasm",
        };
        for (int i = 0; i < t.length; i += 2) {
            types.put(t[i], t[i + 1]);
        }
        // Pairs of code and reason phrase; each code must be an int so the cast to Integer holds.
        Object[] s = {
            100, "Continue", 200, "OK", 201, "Created", 204, "No Content", 206, "Partial Content",
            301, "Moved Permanently", 302, "Found", 304, "Not Modified", 400, "Bad Request",
            401, "Unauthorized", 403, "Forbidden", 404, "Not Found", 405, "Method Not Allowed",
            408, "Request Timeout", 411, "Length Required", 413, "Payload Too Large",
            414, "URI Too Long", 415, "Unsupported Media Type", 429, "Too Many Requests",
            431, "Request Header Fields Too Large", 500, "Internal Server Error",
            501, "Not Implemented", 503, "Service Unavailable",
        };
        for (int i = 0; i < s.length; i += 2) {
            statusTexts.put((Integer) s[i], (String) s[i + 1]);
        }
    }

    private OptionsLookup() {
    }

    /** The MIME type of a file extension (without the dot), or null when it is unknown. */
    public static String contentTypeFor(String extension) {
        // English-locale lowercasing keeps the lookup independent of the default locale: "PNG"
        // finds "image/png".
        return extension == null ? null : types.get(extension.toLowerCase(Locale.ENGLISH));
    }

    /** The MIME type of a file name or extension; application/octet-stream when unknown. */
    public static String mimeType(String nameOrExtension) {
        // With no dot lastIndexOf gives -1 and the whole string is the extension: "photo.PNG"
        // gives "PNG", "png" stays "png". A null argument throws NullPointerException.
        String type = contentTypeFor(nameOrExtension.substring(nameOrExtension.lastIndexOf('.') + 1));
        return type == null ? "application/octet-stream" : type;
    }

    /** Whether a body of this MIME type is text, so its Content-Type names a charset. */
    public static boolean needsCharset(String mimeType) {
        // SVG is XML text, so it takes a charset although it is an image type.
        return mimeType.startsWith("text/") || mimeType.startsWith("application/json")
                || mimeType.startsWith("application/javascript") || mimeType.startsWith("application/xml")
                || mimeType.startsWith("image/svg+xml");
    }

    public static String statusText(int status) {
        String text = statusTexts.get(status);
        // Unknown codes get a generic text: 418 gives "Status 418".
        return text == null ? "Status " + status : text;
    }

    /**
     * The gzip level allowed for a response: the configured cap (CompressionLevel, 0 = none) when
     * the client accepts gzip and the body is at least minLength bytes long, else 0.
     */
    public static int compressionLevel(int configured, long length, String acceptEncoding, long minLength) {
        // A body shorter than minLength, or a client not naming gzip, gets 0.
        if (configured <= 0 || acceptEncoding == null || !acceptEncoding.contains("gzip") || length < minLength) {
            return 0;
        }
        // Caps at 9, the highest gzip level: configured 12 gives 9.
        return Math.min(configured, 9);
    }

    /**
     * Reads header lines up to the empty line that ends them into target: the name (in the
     * usual capitalisation, e.g. "Content-Type") maps to a Sequence of its values. A line longer
     * than buf (MaxRequestHeaderLength) is refused with an IOException.
     */
    public static void readHeaders(InputStream in, byte[] buf, CharsetDecoder decoder, MutableTable target) throws IOException {
        while (true) {
            int r = StreamUtils.readLine(in, buf, false);
            // A count reaching buf.length is taken as a line that did not fit, and it is refused
            // rather than cut.
            if (r >= buf.length) {
                throw new IOException("header line longer than " + buf.length);
            }
            // A CRLF ending leaves the '\r' in the buffer; dropping it lets a lone "\r" count as
            // the blank end line.
            if (r > 0 && buf[r - 1] == '\r') {
                r--;
            }
            // The blank line, or a zero or negative count, ends the headers.
            if (r <= 0) {
                return;
            }
            String line = decoder.decode(ByteBuffer.wrap(buf, 0, r)).toString();
            int colon = line.indexOf(':');
            // A line with no name before the colon is skipped rather than failing the request.
            if (colon <= 0) {
                continue;
            }
            // One spelling per name lets lookups match whatever case the client sent.
            String name = canonicalName(line.substring(0, colon).trim());
            Sequence values = (Sequence) target.get(name);
            if (values == null) {
                // A repeated header keeps all its values under one name, in arrival order.
                target.put(name, values = new ListSequence(1));
            }
            values.add(line.substring(colon + 1).trim());
        }
    }

    /** "content-type" gives "Content-Type". */
    private static String canonicalName(String name) {
        char[] c = name.toLowerCase(Locale.ENGLISH).toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Upper-cases the first letter and each letter after a hyphen: "x-FORWARDED-for" gives
            // "X-Forwarded-For".
            if (i == 0 || c[i - 1] == '-') {
                c[i] = Character.toUpperCase(c[i]);
            }
        }
        return new String(c);
    }

    /**
     * The first value stored under key (a Sequence of strings), or null. Mode 0 matches the key
     * exactly; any other mode ignores case, as header names need.
     */
    public static String getFirstValue(Table table, String key, int mode) {
        Object values = table.get(key);
        // The exact key is tried first; the scan over all keys runs only when it misses.
        if (values == null && mode != 0) {
            for (Object k : table.iterate()) {
                // Non-string keys are skipped, and the first case-blind match wins.
                if (k instanceof String && ((String) k).equalsIgnoreCase(key)) {
                    values = table.get(k);
                    break;
                }
            }
        }
        // An empty Sequence, as a bare query name leaves, also gives null.
        if (values == null || ((Sequence) values).isEmpty()) {
            return null;
        }
        return (String) ((Sequence) values).get(0);
    }

    /**
     * Parses "a=1&b=2&b=3" (with separator '&', or ';' for cookies and header parameters) into
     * target: each name maps to a Sequence of its values, and a bare name to an empty Sequence.
     * Names and values are URL-decoded with nameCharset and valueCharset, or kept as they are
     * when the charset is null. Names lose surrounding blanks, values too when trim is set. Items
     * past max are ignored.
     */
    public static void parseQuery(String input, int max, char separator, CharBuilder tmp, String nameCharset, boolean trim, String valueCharset, MutableTable target) throws UnsupportedEncodingException {
        if (input == null) {
            return;
        }
        int count = 0;
        // Pattern.quote keeps the separator literal in the regex; split drops trailing empty
        // items.
        for (String item : input.split(Pattern.quote(String.valueOf(separator)))) {
            // Blank items, as in "a=1&&b=2", are skipped and do not count toward max.
            if (item.trim().isEmpty()) {
                continue;
            }
            // With max 2, "a=1&b=2&c=3" stores a and b and stops at c.
            if (++count > max) {
                return;
            }
            // Only the first '=' splits, so "a=b=c" gives name a with value "b=c".
            int eq = item.indexOf('=');
            // The name is trimmed after decoding, so encoded blanks at its ends go too.
            String name = decode(eq < 0 ? item : item.substring(0, eq), nameCharset, tmp).trim();
            Sequence values = (Sequence) target.get(name);
            if (values == null) {
                // A bare name still gets an entry, with no values.
                target.put(name, values = new ListSequence(1));
            }
            if (eq >= 0) {
                String value = decode(item.substring(eq + 1), valueCharset, tmp);
                values.add(trim ? value.trim() : value);
            }
        }
    }

    private static String decode(String s, String charset, CharBuilder tmp) throws UnsupportedEncodingException {
        if (charset == null) {
            return s;
        }
        if (tmp != null) {
            // The shared builder is emptied so text of the previous item does not carry over.
            tmp.setLength(0);
        }
        return TextScanner.decodeUrl(s, charset, tmp);
    }
}
