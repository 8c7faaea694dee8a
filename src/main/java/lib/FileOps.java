/*
 * Helpers for path strings, files, byte order marks and character checks. join works through its
 * parts left to right and hands each non-empty one to resolveRelative, which calls
 * truncateAtSeparator to drop trailing segments for "..". isWithin reuses join to normalise split
 * absolute paths. detectEncoding peeks four bytes under mark/reset and skips only a mark it
 * recognises; these are the same six marks that writeBom emits. Each isValid* check delegates to
 * indexOfInvalidChar, and they differ in the character classes and length bounds they pass, with a
 * few pre-checks added. isWithin and isSymbolicLink pass checked exceptions from file calls on
 * undeclared through rethrow.
 */
package lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FileOps
{
    /** Resolves child against parent, handling a leading separator, "./" and "../". */
    private static String resolveRelative(String parent, String child, char separator)
    {
        // Expects child to be non-empty, since charAt(0) is read without a guard; join skips empty
        // parts for this reason. Each pass either returns or shortens parent by one segment, so a
        // chain of "../" is consumed one step per iteration. Example: parent "a/b/" and child
        // "../c" set parent to "a/" and child to "c", and the next pass returns "a/c". If parent
        // runs out of segments before the child is consumed, the loop ends and null is returned.
        while (!TextScanner.isEmpty(parent))
        {
            if (TextScanner.endsWithChar(parent, separator))
            {
                // A child starting with the separator is rooted, so parent is kept up to and
                // including its first separator. With '/', parent "/x/y/" and child "/z" give
                // "/z"; with '\', "C:\d\" and "\z" give "C:\z".
                if (child.charAt(0) == separator)
                {
                    int to = parent.indexOf(separator);
                    return (to < 0? null: parent.substring(0, to + 1)) + child.substring(1);
                }
                if (child.charAt(0) == '.')
                {
                    // A lone "." means the parent itself, and "./x" appends x to the parent.
                    if (child.length() == 1) return parent;
                    /*'./'*/if (child.charAt(1) == separator) return parent + child.substring(2);
                    /*'../'*/if (child.charAt(1) == '.')
                    {
                        // A bare ".." drops the last segment, so "a/b/" becomes "a/".
                        if (child.length() == 2) return truncateAtSeparator(parent, separator, 2);
                        if (child.charAt(2) == separator)
                        {
                            // Strips the "../". If something remains, it is resolved again against
                            // the shortened parent; otherwise the shortened parent is the result.
                            if ((child = child.substring(3)).length() > 0)
                            {
                                parent = truncateAtSeparator(parent, separator, 2);
                                continue;
                            }
                            return truncateAtSeparator(parent, separator, 2) + child;
                        }
                    }
                }
                // Any other child is appended as it is, including names like ".x" or "..x".
                return parent + child;
            }
            // Parent has no trailing separator, so it is cut back to its last separator ("a/b"
            // becomes "a/") and the loop retries. With no separator at all, parent becomes null
            // and the loop ends.
            parent = truncateAtSeparator(parent, separator, 1);
        }
        return null;
    }
    
    /** Joins path parts with sep, resolving relative parts against the result so far.
     * Does not check that the path is well-formed. */
    public static String join(char sep, String... inputs)
    {
        // With no parts the result is null; a single part is returned untouched, without any
        // resolution.
        if (inputs.length == 0) return null;
        else if (inputs.length == 1) return inputs[0];
        String prefix = inputs[0];
        // Empty parts are skipped. The prefix gets a separator before resolving, so join('/',
        // "a/b", "../c") resolves "../c" against "a/b/" and yields "a/c".
        for (int i = 1; i < inputs.length; ++i)
        {
            if (!TextScanner.isEmpty(inputs[i]))
            {
                if (!TextScanner.endsWithChar(prefix, sep))
                     prefix = resolveRelative(prefix + sep, inputs[i], sep);
                else prefix = resolveRelative(prefix, inputs[i], sep);
            }
        }
        return prefix;
    }
    
    public static String join(String... paths)
    {
        return join(File.separatorChar, paths);
    }
    
    public static String toNativeSeparators(String path)
    {
        // Rewrites only on platforms whose separator is not '/', so "a/b" becomes "a\b" on
        // Windows; null passes through unchanged.
        return path == null || File.separatorChar == '/' ? path : path.replace('/',File.separatorChar);
    }
    
    /**
     * Keeps parent up to and including the last separator found at or before length - offset.
     * Offset 1 still sees a trailing separator, while offset 2 skips it: "a/b/" with 2 gives "a/",
     * and "a/b" with 1 gives "a/". Returns null when no such separator exists.
     */
    private static String truncateAtSeparator(String parent, char separator, int offset)
    {
        if (TextScanner.isEmpty(parent)) return null;
        int i = parent.lastIndexOf(separator, parent.length() - offset);
        if (i < 0) return null;
        return parent.substring(0, i + 1);
    }
    
    /** Returns the last path segment, ignoring a query part; null if the path ends with the separator. */
    public static String lastSegment(String path, char separator)
    {
        if (path == null) return null;
        // The query is cut only when '?' is past index 0, so "dir/f.txt?x=1" yields "f.txt".
        int i = path.indexOf('?');
        if (i > 0) path = path.substring(0, i);
        if (TextScanner.endsWithChar(path, separator)) return null;
        int to = path.lastIndexOf(separator);
        if (to < 0) return path;
        return path.substring(to + 1);
    }
    
    public static String fileExtension(String file)
    {
        if (file == null) return null;
        // Uses the last dot, so "a.tar.gz" gives "gz". A trailing dot, no dot at all, or a
        // separator after the dot (a dotted directory name) gives null.
        int i = file.lastIndexOf('.');
        if (i < 0 || i == file.length() - 1) return null;
        if (file.indexOf(File.separatorChar, i) >= 0) return null;
        return file.substring(i + 1);
    }
    
    public static void writeBom(String encoding, OutputStream output) throws IOException
    {
        // Writes the byte order mark for the named encoding; any other name writes nothing. The
        // same marks are recognised and skipped by detectEncoding.
        if (TextScanner.equalsUpperCase("UTF-8", encoding))
        {
            output.write(239);
            output.write(187);
            output.write(191);
        }
        else if (TextScanner.equalsUpperCase("UTF-16BE", encoding))
        {
            output.write(254);
            output.write(255);
        }
        else if (TextScanner.equalsUpperCase("UTF-16LE", encoding))
        {
            output.write(255);
            output.write(254);
        }
        else if (TextScanner.equalsUpperCase("UTF-32BE", encoding))
        {
            output.write(0);
            output.write(0);
            output.write(254);
            output.write(255);
        }
        else if (TextScanner.equalsUpperCase("UTF-32LE", encoding))
        {
            output.write(255);
            output.write(254);
            output.write(0);
            output.write(0);
        }
        else if (TextScanner.equalsUpperCase("GB18030", encoding))
        {
            output.write(0x84);
            output.write('1');
            output.write(0x95);
            output.write('3');
        }
    }
    
    public static String detectEncoding(InputStream input, String defaultValue) throws IOException
    {
        byte[] buf = new byte[4];
        // The input must support mark/reset. The four bytes are only peeked and the stream is then
        // reset, so only a recognised mark is skipped and the content starts right after it. If
        // fewer than four bytes are available, defaultValue is returned without testing the
        // shorter marks.
        input.mark(4);
        int n = StreamUtils.readBlock(input, buf, 4, false);
        input.reset();
        if (n < 4) return defaultValue;
        int[] bytes = new int[4];
        DataUtils.unsignedBytesToInts(buf, bytes);
        // Four-byte marks are tested first because the UTF-32LE mark begins with the same two
        // bytes as the UTF-16LE mark. Testing the two-byte marks first would report UTF-16LE and
        // leave two zero bytes in the content.
        if (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0xFE && bytes[3] == 0xFF)
        {   StreamUtils.skipFully(input, 4L); return "UTF-32BE"; }
        if (bytes[0] == 0xFF && bytes[1] == 0xFE && bytes[2] == 0 && bytes[3] == 0)
        {   StreamUtils.skipFully(input, 4L); return "UTF-32LE"; }
        if (bytes[0] == 0x84 && bytes[1] == 0x31 && bytes[2] == 0x95 && bytes[3] == 0x33)
        {   StreamUtils.skipFully(input, 4L); return "GB18030";  }
        if (bytes[0] == 0xEF && bytes[1] == 0xBB && bytes[2] == 0xBF)
        {   StreamUtils.skipFully(input, 3L); return "UTF-8";    }
        if (bytes[0] == 0xFE && bytes[1] == 0xFF)
        {   StreamUtils.skipFully(input, 2L); return "UTF-16BE"; }
        if (bytes[0] == 0xFF && bytes[1] == 0xFE)
        {   StreamUtils.skipFully(input, 2L); return "UTF-16LE"; }
        return defaultValue;
    }
    
    /**
     * Same detection and ordering as the InputStream overload. It reads through the five-argument
     * readBlock with offset 0 and declares no IOException.
     */
    public static String detectEncoding(ReplayBufferInputStream input, String defaultValue)
    {
        byte[] buf = new byte[4];
        input.mark(4);
        int n = StreamUtils.readBlock(input, buf, 0, 4, false);
        input.reset();
        if (n < 4) return defaultValue;
        final int[] bytes = new int[4];
        DataUtils.unsignedBytesToInts(buf, bytes);
        if (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 254 && bytes[3] == 255)
        {   StreamUtils.skipFully(input, 4L); return "UTF-32BE"; }
        if (bytes[0] == 255 && bytes[1] == 254 && bytes[2] == 0 && bytes[3] == 0)
        {   StreamUtils.skipFully(input, 4L); return "UTF-32LE"; }
        if (bytes[0] == 0x84 && bytes[1] == 0x31 && bytes[2] == 0x95 && bytes[3] == 0x33)
        {   StreamUtils.skipFully(input, 4L); return "GB18030";  }
        if (bytes[0] == 239 && bytes[1] == 187 && bytes[2] == 191)
        {   StreamUtils.skipFully(input, 3L); return "UTF-8";    }
        if (bytes[0] == 254 && bytes[1] == 255)
        {   StreamUtils.skipFully(input, 2L); return "UTF-16BE"; }
        if (bytes[0] == 255 && bytes[1] == 254)
        {   StreamUtils.skipFully(input, 2L); return "UTF-16LE"; }
        return defaultValue;
    }
    
    /** Tells whether test lies below source; without exact, paths are normalized by splitting and rejoining. */
    public static boolean isWithin(File source, File test, boolean exact)
    {
        try
        {
            File a, b;
            // Exact mode compares canonical files, which resolves links and "." or ".." parts
            // through the file system.
            if (exact)
            {   a = source.getCanonicalFile(); b = test.getCanonicalFile(); }
            else
            {
                // Otherwise the absolute paths are split and rejoined through join, which resolves
                // "." and ".." as text. Splitting is capped at 1024 parts, and a path that reaches
                // the cap is rejected with an IOException.
                String[] p0 = TextScanner.split(source.getAbsolutePath(), File.separatorChar, 1024),
                                p1 = TextScanner.split(  test.getAbsolutePath(), File.separatorChar, 1024);
                if (p0.length == 1024) throw new IOException(source.getAbsolutePath());
                if (p1.length == 1024) throw new IOException(  test.getAbsolutePath());
                a = new File(join(p0));
                b = new File(join(p1));
            }
            // Walks up test's ancestors. The first step already goes to the parent, so a test
            // equal to source gives false and only strict descendants count.
            do
            {
                if ((b = b.getParentFile()) == null) return false;
                if (b.equals(a)) return true;
            }
            while (true);
        }
        catch (Throwable e)
        {
            // Checked exceptions, such as the IOException above, leave this method undeclared.
            throw rethrow(e);
        }
    }
    
    /** Falls back to comparing absolute and canonical paths when java.nio.file is unavailable. */
    public static boolean isSymbolicLink(File file)
    {
        try
        {
            try
            {
                // Probes for java.nio.file first. A failure here or in Files.isSymbolicLink falls
                // through to the path comparison below.
                ClassLoader.getSystemClassLoader().loadClass("java.nio.file.Files");
                return Files.isSymbolicLink(file.toPath());
            }
            catch (Throwable e)
            {
                // Any difference between the absolute and canonical path counts as a link here.
                // Such a difference also arises from "." or ".." parts or from a linked ancestor.
                if (file.getAbsolutePath().equals(file.getCanonicalPath()))
                     return false;
                return true;
            }
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    
    /**
     * Returns the path of the jar or directory the class was loaded from.
     * If the location is not a valid URI, its path is decoded with the
     * default charset.*/
    public static String getCodeLocation(Class useClass)
    {
        URL p = useClass.getProtectionDomain().getCodeSource().getLocation();
        try
        {
            // toURI().getPath() decodes percent escapes, so "%20" becomes a space.
            return p.toURI().getPath();
        }
        catch (URISyntaxException se)
        {
            try
            {
                // Used when the URL is not a valid URI. An unknown charset name is turned into an
                // IllegalArgumentException carrying the URL.
                return URLDecoder.decode(p.getPath(), Charset.defaultCharset().name());
            }
            catch (UnsupportedEncodingException e)
            {
                throw new IllegalArgumentException(p.toString());
            }
        }
    }
    
    public static boolean isEmpty(String testString)
    {
        return testString == null || testString.length() == 0;
    }
    
    public static boolean isEmptyValue(Object valueOfString)
    {
        // Any object whose string form is empty counts as empty, not only strings.
        return valueOfString == null || String.valueOf(valueOfString).length() == 0;
    }
    
    public static boolean isValidSegment(String segment, int minLength, int maxLength)
    {
        // Allows segment characters only. without is null, so no extra characters are allowed.
        return indexOfInvalidChar(segment, minLength, maxLength, false, true, false, null) < 0;
    }
    
    public static boolean isValidSegmentWithChars(String segment, int minLength, int maxLength)
    {
        // Same character classes as isValidSegment, but passes an empty without list instead of
        // null.
        return indexOfInvalidChar(segment, minLength, maxLength, false, true, false, new char[]{}) < 0;
    }
    
    public static boolean isValidUserInfo(String userInfo, int minLength, int maxLength)
    {
        // Allows user-info or segment characters.
        return indexOfInvalidChar(userInfo, minLength, maxLength, true, true, false, null) < 0;
    }
    
    public static boolean isValidEmail(String ccRecipient, int minLength, int maxLength)
    {
        // Requires an '@' past the first position and a word character first, so "@x" and ".a@b"
        // fail before the character scan. The scan then allows user-info and segment characters.
        if (isEmpty(ccRecipient)) return false;
        else if (ccRecipient.indexOf('@') <= 0) return false;
        else if (!DataUtils.isWordChar(ccRecipient.charAt(0))) return false;
        return indexOfInvalidChar(ccRecipient, minLength, maxLength, true, true, false, new char[]{}) < 0;
    }
    
    public static boolean isValidScheme(String localName, int minLength, int maxLength)
    {
        // Allows word characters only.
        return indexOfInvalidChar(localName, minLength, maxLength, false, false, true, new char[]{}) < 0;
    }
    
    /** An empty part is valid only if minLength is 0; a part starting with '.' is not. */
    public static boolean isValidPathPart(String localName, int minLength, int maxLength)
    {
        if (isEmpty(localName)) return minLength == 0;
        else if ('.' == localName.charAt(0)) return false;
        // Same word-character check as isValidScheme, applied after the empty and leading-dot
        // rules.
        return indexOfInvalidChar(localName, minLength, maxLength, false, false, true, new char[]{}) < 0;
    }
    
    public static boolean isValidAuthority(String localName, int minLength, int maxLength)
    {
        return indexOfInvalidChar(localName, minLength, maxLength, false, false, true, new char[]{}) < 0;
    }
    
    public static int indexOfInvalidChar(String checkString,
            int minLength, int maxLength,
            boolean allowUserInfoChars, boolean allowSegmentChars,
            boolean allowWordChars, char[] without)
    {
        // Null or empty input gives 0 when a minimum length is required, and -1 otherwise. A
        // result of 0 therefore means either "too short" or "first character invalid".
        if (checkString == null || checkString.length() == 0)
        {
            if (minLength > 0) return 0;
            else return -1;
        }
        char[] startBuf = checkString.toCharArray();
        return indexOfInvalidChar(startBuf, minLength, maxLength, allowUserInfoChars,
            allowSegmentChars, allowWordChars, without);
    }
    
    private static int indexOfInvalidChar(char[] checkBuf, int minLength, int maxLength,
            boolean allowUserInfoChars, boolean allowSegmentChars, boolean allowWordChars, char[] without)
    {
        // Repeats the empty check for callers that pass arrays; the whole array length is then
        // checked.
        if (checkBuf == null || checkBuf.length == 0)
        {
            if (minLength > 0) return 0;
            else return -1;
        }
        return indexOfInvalidCharChecked(checkBuf, checkBuf.length, minLength,
            maxLength, allowUserInfoChars, allowSegmentChars, allowWordChars, without);
    }
    
    /**
     * Returns the index of the first character not allowed by the flags and
     * not listed in without; -1 if all are allowed, 0 if the length is out of range.*/
    private static int indexOfInvalidCharInRange(char[] checkBuf, int checkSize,
            int minLength, int maxLength,
            boolean allowUserInfoChars, boolean allowSegmentChars, boolean allowWordChars,
            char[] without)
    {
        // A maxLength of zero or less means no upper bound. Example: "abc" with minLength 5 gives
        // 0 before any character is looked at.
        if (checkBuf == null || checkBuf.length == 0)
        {
            if (minLength > 0) return 0;
            else return -1;
        }
        else if (checkSize < minLength || (maxLength > 0 && checkSize > maxLength))
        {
            return 0;
        }
        // Only the first checkSize characters are scanned. A character is invalid only when every
        // enabled class rejects it, so enabling more flags widens the accepted set. With all flags
        // false, only characters found in without pass.
        for (int i = 0, max = checkSize; i < max; i++)
        {
            if ((!allowWordChars || !DataUtils.isWordChar(checkBuf[i]))
                && (!allowUserInfoChars || !DataUtils.isUserInfoChar(checkBuf[i]))
                && (!allowSegmentChars || !DataUtils.isSegmentChar(checkBuf[i])))
            {
                // Characters listed in without are let through; a null list skips this lookup.
                if (without != null && ImageScaler.binarySearchChar(without,
                    0, without.length, checkBuf[i]) >= 0) continue;
                return i;
            }
        }
        return -1;
    }
    
    private static int indexOfInvalidCharChecked(char[] checkBuf, int checkSize,
            int minLength, int maxLength,
            boolean allowUserInfoChars, boolean allowSegmentChars, boolean allowWordChars,
            char[] without)
    {
        return indexOfInvalidCharInRange(checkBuf, checkSize, minLength, maxLength,
            allowUserInfoChars, allowSegmentChars, allowWordChars, without);
    }
    
    /** Throws any throwable without declaring it; the return type lets callers write "throw rethrow(e)". */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased at run time, so the original throwable propagates
        // unchanged, whether checked or not.
        throw (T) thrown;
    }
}
