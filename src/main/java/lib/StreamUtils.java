/*
 * Moves bytes between InputStream/OutputStream, ByteSource/ByteSink and RandomAccessFile. The
 * static helpers read, skip or copy until a count is met, a terminator is seen or the input ends,
 * and several turn checked exceptions into undeclared throws via rethrow. An instance takes
 * untyped endpoints, which the constructor sorts into four typed fields. run then picks a copy or
 * drain path from which fields are set, and reports code 0 on completion, or codes 1 and 2 for the
 * two ends on failure.
 */
package lib;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Read or copy streams until completion. An instance copies (or drains) its
 * input on run() and reports completion or errors to optional handlers.
 */
public final class StreamUtils implements Runnable
{
    /**
     * Set by the constructor's instanceof checks. An argument of neither type leaves both fields
     * on its side null. One of both types sets both fields, and run then prefers source and sink.
     */
    private final InputStream input;
    private final OutputStream output;
    private final ByteSource source;
    private final ByteSink sink;
    private final byte[] buffer;
    /**
     * Either handler may be null. Completion is then not reported, and errors go to Log.
     */
    private final IndexVisitor completionHandler, errorHandler;
    
    /**
     * Reads and discards everything until the end of the stream.
     */
    public static void drain(InputStream input, byte[] buf) throws IOException
    {
        // A null buffer is replaced by a 4096-byte one. The loop ends on the first read that
        // returns 0 or -1.
        if (buf == null) buf = new byte[4096];
        while (input.read(buf) > 0);
    }
    
    /**
     * Reads and discards requiredCount bytes using buf. Returns false if the
     * stream ends first, true otherwise.
     */
    public static boolean readExactly(InputStream input, byte[] buf, long requiredCount)
        throws IOException
    {
        int n;
        while (requiredCount > 0)
        {
            // Each read asks for at most the remaining count or buf.length. For example, 10000
            // bytes with a 4096-byte buffer reads 4096, 4096, then 1808. A read returning 0 or -1
            // ends the method with false.
            if ((n = input.read(buf, 0, (int) ImageMath.min(requiredCount, buf.length))) > 0)
            {
                requiredCount -= n;
                continue;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Reads and discards requiredCount bytes using buf, at most 128 at a time.
     * Returns false if the source ends first, true otherwise.
     */
    public static boolean readExactly(ByteSource source, byte[] buf, long requiredCount)
    {
        int n;
        while (requiredCount > 0)
        {
            // The request is capped at 128 whatever buf.length is, so buf needs room for
            // min(requiredCount, 128) bytes.
            if ((n = source.readInto(buf, 0, (int) ImageMath.min(requiredCount, 128L))) > 0)
            {
                requiredCount -= n;
                continue;
            }
            return false;
        }
        return true;
    }
    
    public static void copy(InputStream input, OutputStream output, byte[] buf)
    {
        try
        {
            int n;
            // Stops at the first read that returns 0 or less. The output is neither flushed nor
            // closed, and checked exceptions are rethrown undeclared.
            while ((n = input.read(buf)) > 0)
            {
                output.write(buf, 0, n);
            }
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    
    public static void copy(InputStream input, ByteSink output, byte[] buf)
    {
        try
        {
            int n;
            while ((n = input.read(buf)) > 0)
            {
                output.write(buf, 0, n);
            }
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    
    public static void copy(ByteSource input, ByteSink output, byte[] buf)
    {
        // Needs no rethrow wrapper, because neither call here throws a checked exception.
        int n;
        while ((n = input.read(buf)) > 0)
        {
            output.write(buf, 0, n);
        }
    }
    
    public static void copyFixed(InputStream input, OutputStream output, byte[] buf, long requiredCount)
    {
    	try
    	{
	        int n;
	        // Expects requiredCount > 0, since the do-while reads before it tests the count. Reads
	        // never ask for more than remains, so the count reaches exactly 0; an end of input
	        // before that throws EOFException.
	        do
	        {
	            if ((n = input.read(buf, 0, ImageMath.min(buf.length, requiredCount))) < 0)
	            {
	                throw new EOFException();
	            }
	            output.write(buf, 0, n);
	        }
	        while ((requiredCount -= n) != 0L);
    	}
    	catch (Throwable e)
    	{
    		throw rethrow(e);
    	}
    }
    
    public static void copyFixed(InputStream input, ByteSink output, byte[] buf, long requiredCount, boolean closeAfter)
    	throws IOException
    {
    	try
    	{
	        int n;
	        do
	        {
	            if ((n = input.read(buf, 0, ImageMath.min(buf.length, requiredCount))) < 0)
	            {
	                throw new EOFException();
	            }
	            output.write(buf, 0, n);
	        }
	        while ((requiredCount -= n) != 0L);
    	}
    	finally
    	{
    		// The input is closed on success and on failure; the output never is.
    		if (closeAfter) input.close();
    	}
    }
    
    /** Copies exactly requiredCount bytes, at most buf.length per read. */
    public static void copyFixed(ByteSource input, ByteSink output, byte[] buf,
        long requiredCount)
    {
    	try
    	{
	        int n;
	        do
	        {
	            // A read that fails after some bytes were written leaves those bytes in output.
	            if ((n = input.readInto(buf, 0, ImageMath.min(buf.length, requiredCount))) < 0)
	            {
	                throw new EOFException();
	            }
	            output.write(buf, 0, n);
	        }
	        while ((requiredCount -= n) != 0L);
    	}
    	catch (Throwable e)
    	{
    		throw rethrow(e);
    	}
    }
    
    public static void copyRange(RandomAccessFile input, OutputStream output, byte[] buf,
        long startAt, long requiredCount)
    {
    	try
    	{
	        // Seeks first, so the copy covers bytes startAt through startAt + requiredCount - 1;
	        // for example, 100 and 50 give bytes 100..149. A count of 0 copies nothing.
	        input.seek(startAt);
	        int n;
	        while (requiredCount > 0L)
	        {
	            if ((n = input.read(buf, 0, ImageMath.min(buf.length, requiredCount))) < 0)
	            {
	                throw new EOFException();
	            }
	            output.write(buf, 0, n);
	            requiredCount -= n;
	        }
    	}
    	catch (Throwable e)
    	{
    		throw rethrow(e);
    	}
    }
    
    public static byte[] readAll(InputStream input, boolean closeAfter) throws IOException
    {
        byte[] buf = new byte[4096];
        ByteArrayBuilder output = new ByteArrayBuilder(4096);
        copy(input, output, buf);
        // Closing happens only after a completed copy; if copy throws, the input stays open.
        if (closeAfter) input.close();
        return output.toByteArray();
    }
    
    public static int readFour(InputStream input, byte[] buf) throws IOException
    {
        // Reads up to four bytes and returns fewer at the end of input, without an exception.
        return readBlock(input, buf, 4, false);
    }
    
    public static int readBlock(InputStream input, byte[] buf, int max, boolean required)
        throws IOException
    {
        int read = 0, n;
        while (max > 0)
        {
            // Fills buf from index 0, so buf needs room for max bytes. With required set, a short
            // read becomes an IOException; otherwise the count read so far is returned.
            if ((n = input.read(buf, read, max)) > 0)
            {
                read += n;
                max -= n;
                continue;
            }
            if (required) throw new IOException("EOF");
            break;
        }
        return read;
    }
    
    /** Reads up to count bytes into buf at index; returns the number of bytes read. */
    public static int readBlock(ByteSource input, byte[] buf, int index, int count,
        boolean required)
    {
        try
        {
            // read tracks the write position starting from index, and the result subtracts index.
            // So index 2 and count 4, filled by reads of 3 and 1, returns 4.
            int read = index, n;
            while (count > 0)
            {
                if ((n = input.readInto(buf, read, count)) > 0)
                {
                    read += n;
                    count -= n;
                    continue;
                }
                if (required) throw new EOFException();
                break;
            }
            return read - index;
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    
    public static long readLong(InputStream input) throws IOException
    {
        byte[] fieldBuf;
        // Throws if fewer than 8 bytes remain. The byte order is whatever DataUtils.readLong uses.
        readBlock(input, fieldBuf = new byte[8], 8, true);
        return DataUtils.readLong(fieldBuf);
    }
    
    /**
     * Reads one line (without the '\n') into buf, stopping when buf is full;
     * returns the number of bytes stored.*/
    public static int readLine(InputStream input, byte[] buf, boolean req)
    {
    	try
    	{
	        int n = buf.length, i = 0, d;
	        // The '\n' is consumed but not stored, and a '\r' before it is kept. A full buf stops
	        // reading without consuming the rest of the line. A result of 0 means either an empty
	        // line or the end of input.
	        while (i < n && (d = input.read()) >= 0 && d != '\n')
	        {
	            buf[i++] = (byte) d;
	        }
	        if (req) return i;
	        return i;
    	}
    	catch (Throwable e)
    	{
    		throw rethrow(e);
    	}
    }
    
    /** Reads at most 10 bytes into sink, stopping at the end or at terminator. */
    public static int readLine(ByteSource input, int terminator, byte[] sink)
    {
        int i = 0, c;
        // sink must hold at least 10 bytes. The terminator is consumed and not stored.
        while (i < 10 && (c = input.read()) >= 0 && c != terminator)
        {
            sink[i++] = (byte) c;
        }
        return i;
    }
    
    /**
     * Copies bytes from input to output (which may be null) until byteSeq is
     * found; the sequence itself is not copied. Returns 1 if it was found,
     * 0 if the input ended first. Throws once charLimit bytes were copied
     * outside of a partial match.**/
    public static long copyUntilSequence(InputStream input, OutputStream output, byte[] byteSeq,
        long charLimit) throws IOException
    {
        // Bytes are compared as ints in 0..255 because read() returns unsigned values. cBuf holds
        // the bytes of the current partial match, so cBuf[0..match) always equals the start of the
        // sequence.
        int[] seqInt = new int[byteSeq.length];
        for (int i = byteSeq.length; --i >= 0; seqInt[i] = 0xFF & (int) byteSeq[i]);
        int[] cBuf = new int[seqInt.length];
        int d, match = 0, end = byteSeq.length;
        long written = 0L;
        while ((d = input.read()) >= 0)
        {
            // Example with sequence "aab" and input "aaab": the first two 'a' are held and the
            // third mismatches. One 'a' is written, "aa" is again a prefix, and the final 'b'
            // completes the match, returning 1 after writing a single 'a'.
            if (d == seqInt[match])
            {
                cBuf[match] = d;
                if (++match == end) return 1L;
            }
            else if (match > 0)
            {
                // Flush buffered bytes until the rest is again a prefix of the sequence
                cBuf[match++] = d;
                int s = 0;
                boolean realigned;
                do
                {
                    // The oldest held byte goes to output. The method then tests whether the
                    // remaining held bytes, including the mismatching one, form a prefix again.
                    // When none remain, the mismatching byte has itself been written.
                    ++written;
                    if (output != null) output.write(cBuf[s]);
                    ++s;
                    if (--match <= 0) break;
                    realigned = true;
                    for (int k = match; --k >= 0;)
                    {
                        if (cBuf[s + k] != seqInt[k])
                        {
                            realigned = false;
                            break;
                        }
                    }
                }
                while (!realigned);
                // Shifts the surviving prefix to the front to restore the invariant on cBuf.
                if (match > 0) System.arraycopy(cBuf, s, cBuf, 0, match);
            }
            else
            {
                ++written;
                if (output != null) output.write(d);
                // written also counts bytes flushed from partial matches, so those bring the limit
                // closer, even though only this branch checks it.
                if (written >= charLimit) throw new IOException("limit");
            }
        }
        return 0L;
    }
    
    public static long skipFully(InputStream input, long skip) throws IOException
    {
        long n, remain = skip;
        // skip may stop early, and a result of 0 ends the loop, so the return can be below skip.
        // For example, 10 requested with skips of 6 then 0 returns 6.
        while (remain > 0L && (n = input.skip(remain)) > 0L)
        {
            remain -= n;
        }
        return skip - remain;
    }
    
    public static long skipFully(ByteSource input, long skip)
    {
        long n, remain = skip;
        while (remain > 0L && (n = input.skip(remain)) > 0L)
        {
            remain -= n;
        }
        return skip - remain;
    }
    
    /**
     * in may be an InputStream or ByteSource, and out an OutputStream or ByteSink. An out of any
     * other type, including null, makes run drain the input. buf is used as given, and only the
     * drain paths replace a null buffer.
     */
    public StreamUtils(Object in, Object out, byte[] buf, IndexVisitor onError,
        IndexVisitor onCompletion)
    {
        input = in instanceof InputStream ? (InputStream) in : null;
        output = out instanceof OutputStream ? (OutputStream) out : null;
        source = in instanceof ByteSource ? (ByteSource) in : null;
        sink = out instanceof ByteSink? (ByteSink) out : null;
        buffer = buf;
        errorHandler = onError;
        completionHandler = onCompletion;
    }
    
    @Override
    public final void run()
    {
        try
        {
            // Branch order: a source is copied before an input is considered, and a sink is used
            // before an output.
            if (output != null || sink != null)
            {
                if (source != null)
                {
                    if (sink != null) copy(source, sink, buffer);
                    else
                    {
                        int n;
                        while ((n = source.read(buffer)) > 0)
                        {
                            output.write(buffer, 0, n);
                        }
                    }
                }
                else
                {
                    if (sink == null) copy(input, output, buffer);
                    else copy(input, sink, buffer);
                }
            }
            else if (source == null) drain(input, buffer);
            else
            {
                // Drains a ByteSource in the same way that drain handles streams.
                byte[] buf = buffer;
                if (buf == null) buf = new byte[4096];
                while (source.read(buf) > 0);
            }
            // Also runs after a drain. The handler receives code 0 with whichever input and output
            // fields are set, and the output may be null.
            if (completionHandler != null) completionHandler.accept(0,
                source == null ? input :source, sink == null ? output : sink);
        }
        catch (Exception e)
        {
            // Catches Exception, which includes the checked exceptions that the copy helpers
            // rethrow undeclared. An exception thrown by the completion handler also lands here.
            if (errorHandler == null) Log.log((byte) 4, e);
            else
            {
                // The error is reported twice with the same exception: code 1 with the input side
                // and code 2 with the output side.
                errorHandler.accept(1, source == null ? input : source, e);
                errorHandler.accept(2, sink == null ? output : sink, e);
            }
        }
    }
    
    /** Throws any throwable without declaring it; the return type lets callers write "throw rethrow(e)". */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Erasure makes the cast a no-op, so the throwable escapes as it is.
        throw (T) thrown;
    }
}
