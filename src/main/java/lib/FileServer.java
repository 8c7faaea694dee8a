/*
 * Serves files from a root directory over a minimal HTTP/1.1 exchange, with one thread per
 * connection. handleConnection applies the no-delay setting and read timeout, then starts a daemon
 * thread running a ConnectionTask, which calls handleStream. handleStream reads request lines,
 * splits each into method, target and protocol, and hands them to handleRequest. handleRequest
 * skips the header lines, maps the target to a file under rootDir, and writes headers through
 * sendResponse followed by the file bytes. The loop keeps reading until the stream ends or
 * handleRequest returns false.
 */
package lib;

public class FileServer extends lib.TcpServer
{
	private final String rootDir;
	private final int soTimeout;
	private final int mode;
	private final String charsetName;
	final int bufferSize;

	/**
	 * Each call builds a new decoder for charsetName that replaces malformed or unmappable bytes
	 * rather than throwing; handleRequest also uses it just to read the charset's canonical name.
	 */
	protected final java.nio.charset.CharsetDecoder createDecoder()
	{
		java.nio.charset.CharsetDecoder dec = java.nio.charset.Charset.forName(charsetName).newDecoder();
		dec.onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE).onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE);
		return dec;
	}

	public FileServer(java.net.InetAddress address, int port, int backlog, int soTimeout, int mode, String rootDir, String incomingCharset, int bufferSize)
	{
		super(address, port, port, backlog);
		this.soTimeout = soTimeout;
		this.mode = mode;
		this.rootDir = rootDir;
		this.charsetName = incomingCharset;
		this.bufferSize = bufferSize;
	}

	/**
	 * Hook for subclasses to add header lines. sendResponse calls it after Content-Length and
	 * before the caching and Connection lines, so each appended line must end in CRLF.
	 */
	protected void appendHeaders(lib.CharBuilder buffer)
	{
		/* Base implementation has nothing to say. */
	}

	private void sendStatusPage(int status, java.io.OutputStream ostream)
		throws java.io.IOException
	{
		// Content-Length 0 and no extra headers give a page with no body; callers pass 404 or 405,
		// so sendResponse adds Cache-Control: max-age=0.
		sendResponse(status, lib.OptionsLookup.mimeType("html"), 0, "", ostream);
	}

	private void sendResponse(int responseCode, String mimeType, long contentLength, String extraHeaders, java.io.OutputStream ostream)
		throws java.io.IOException
	{
		lib.CharBuilder header = new lib.CharBuilder();

		header.appendString("HTTP/1.1").appendRepeated(' ', 1).appendInt(responseCode).appendRepeated(' ', 1).appendString(lib.OptionsLookup.statusText(responseCode)).appendString("\r\n");
		header.appendString("Content-Type:").appendString(mimeType).appendString("\r\n");

		// A negative length leaves out Content-Length; both callers here pass zero or more.
		if (contentLength >= 0)
			header.appendString("Content-Length:").appendLong(contentLength).appendString("\r\n");

		appendHeaders(header);

		// Extra headers are appended raw, so they must end in CRLF. Statuses of 300 and up get
		// Cache-Control: max-age=0 unless the extra headers already name Cache-Control.
		if (!lib.TextScanner.isEmpty(extraHeaders))
		{
			header.appendString(extraHeaders);
			if (responseCode >= 300 && !extraHeaders.contains("Cache-Control"))
				header.appendString("Cache-Control").appendRepeated(':', 1).appendString("max-age=0\r\n");
		}
		else if (responseCode >= 300)
		{
			header.appendString("Cache-Control").appendRepeated(':', 1).appendString("max-age=0\r\n");
		}

		header.appendString("Connection").appendRepeated(':', 1).appendString("close").appendString("\r\n");
		header.appendString("\r\n");
		// The header block is sent as UTF-8; any body is written by the caller afterwards.
		ostream.write(header.toString().getBytes("UTF-8"));
	}

	/**
	 * Returns false only for a method other than GET or HEAD, which makes handleStream close the
	 * output; a file, a HEAD answer or a 404 returns true.
	 */
	protected boolean handleRequest(String method, String url, String query, String protocol, SocketInputStream input, byte[] buffer, java.io.OutputStream ostream)
		throws java.io.IOException
	{
		// The request's header lines are read past; none of them is used here.
		while (lib.StreamUtils.readLine(input, buffer, false) > 1)
			;
		// The incoming charset's canonical name is passed to decodeUrl for the target.
		String decodedUrl = lib.TextScanner.decodeUrl(url, createDecoder().charset().name(), null);

		String defaultFile = "index.html";
		String filePath = decodedUrl;

		// If the file path has a query or resource section, strip those off.
		int length = filePath.indexOf('?');
		// length ends at the first '?', or failing that the first '#', else at the string's end;
		// for "/a/b.html#x" it is 9.
		if (length < 0)
		{
			int fragment = filePath.indexOf('#');
			if (fragment < 0)
				length = filePath.length();
			else
				length = fragment;
		}

		java.io.File localFile;
		// index is the last '/' at or before length. The directory part may contain no '.', which
		// keeps out ".." segments, and the name part may contain no '/'. A target with no '/' maps
		// to no file.
		int index = filePath.lastIndexOf('/', length);
		if (index >= 0 &&
			lib.Url.isSafeSegment(filePath, 0, index, false, true) &&
			lib.Url.isSafeSegment(filePath, index + 1, length, true, false))
		{
			int start = 0;
			// Only targets starting with '/' are mapped; any other target leaves localFile null
			// and ends in 404 or 405.
			if (filePath.charAt(0) == '/')
			{
				// Example: "//docs/" skips to start 2, and the trailing slash turns filePath into
				// "docs/index.html".
				if (length != 1)
				{
					// Skip the leading slashes.
					for (int i = 0; i < length; ++i)
					{
						if (filePath.charAt(i) != '/')
						{
							start = i;
							break;
						}
					}

					// A directory is served through its index file.
					if (filePath.charAt(length - 1) == '/')
					{
						filePath = filePath.substring(start, length) + defaultFile;
						start = 0;
						length = filePath.length();
					}
				}
				else
				{
					// A bare "/" serves index.html from the root.
					start = 0;
					filePath = defaultFile;
					length = defaultFile.length();
				}

				String localPart;
				// URL slashes become the platform separator before the path is joined onto
				// rootDir.
				if (java.io.File.separatorChar == '/')
					localPart = filePath.substring(start, length);
				else
					localPart = filePath.substring(start, length).replace('/', java.io.File.separatorChar);

				localFile = new java.io.File(lib.FileOps.join(new String[] { rootDir, localPart }));
			}
			else
				localFile = null;
		}
		else
			localFile = null;

		// Only GET and HEAD are served; any other method gets 405 and ends the connection.
		if (!"HEAD".equals(method) && !"GET".equals(method))
		{
			sendStatusPage(405, ostream);
			return false;
		}

		if (localFile != null && localFile.isFile())
		{
			String fileName = localFile.getName();
			String charset = createDecoder().charset().name();
			String mimeType = lib.OptionsLookup.mimeType(fileName);
			// When OptionsLookup says the type needs one, the incoming charset's name is appended,
			// e.g. "text/html; charset=UTF-8". Content-Length is the file size.
			sendResponse(200, lib.OptionsLookup.needsCharset(mimeType) ? mimeType + "; charset=" + charset : mimeType, localFile.length(), null, ostream);

			if ("HEAD".equals(method))
				return true;

			if ("GET".equals(method))
			{
				java.io.FileInputStream contentStream = new java.io.FileInputStream(localFile);
				try
				{
					// The file is copied through its own 4 KB buffer, and the stream is closed
					// even if copying fails.
					lib.StreamUtils.copy(contentStream, ostream, new byte[4096]);
				}
				finally
				{
					contentStream.close();
				}
				return true;
			}

			sendStatusPage(405, ostream);
			return false;
		}

		// A missing file or unmapped target gets 404, and the connection stays open for the next
		// request line.
		sendStatusPage(404, ostream);

		return true;
	}

	protected void handleStream(byte[] buffer, SocketInputStream input, java.io.OutputStream ostream)
		throws java.io.IOException
	{
		while (true)
		{
			// A result of zero or less ends the loop and returns to ConnectionTask, which closes
			// the socket.
			int r = lib.StreamUtils.readLine(input, buffer, false);

			if (r <= 0)
				return;

			// A '\n' is stored after the line and counted in r. The decode uses the first r - 2
			// bytes, which leaves out this byte and the line's own last byte: for a 16-byte line r
			// becomes 17 and 15 bytes are decoded.
			buffer[r] = '\n';
			r++;

			String[] parts = lib.TextScanner.split(createDecoder().decode(java.nio.ByteBuffer.wrap(buffer, 0, r - 2)).toString(), ' ', 3);
			// Lines that do not split into exactly three parts get no reply.
			if (parts.length == 3)
			{
				int index = parts[1].indexOf('?');
				// A '?' at index 0 does not split the target, so it stays in the path.
				if (index > 0)
				{
					// Text after '?' is passed in the query argument.
					if (!handleRequest(parts[0], parts[1].substring(0, index), parts[1].substring(index + 1), parts[2], input, buffer, ostream))
					{
						ostream.close();
						break;
					}
				}
				else
				{
					if (!handleRequest(parts[0], parts[1], null, parts[2], input, buffer, ostream))
					{
						ostream.close();
						break;
					}
				}
			}
			// Output is flushed after each request line, whether or not it was answered.
			ostream.flush();
		}
	}

	/**
	 * The task runs on a named daemon thread, so open connections do not keep the JVM alive. An
	 * override that returns false makes serveConnection close the socket itself.
	 */
	protected boolean startThread(Runnable task)
	{
		Thread watchThread = new Thread(task);
		watchThread.setName(getThreadName());
		watchThread.setDaemon(true);
		watchThread.start();
		return true;
	}

	protected void serveConnection(SocketConnection source)
		throws java.net.SocketException
	{
		// mode 0 passes false and mode 1 passes true to setNoDelay; any other value skips the
		// call.
		if (mode == 0)
			source.setNoDelay(false);
		else if (mode == 1)
			source.setNoDelay(true);

		// A read that waits longer than soTimeout milliseconds throws SocketTimeoutException,
		// which ConnectionTask swallows.
		source.socket.setSoTimeout(this.soTimeout);

		ConnectionTask task = new ConnectionTask(this, source);
		if (startThread(task))
			return;

		try
		{
			source.socket.close();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public final void handleConnection(SocketConnection source)
		throws java.net.SocketException
	{
		serveConnection(source);
	}
}
