/*
 * Issues HTTP GET and POST requests through HttpURLConnection, copies a 200 response's body to a
 * sink or stream, and turns other statuses into fixed negative codes. openRequest builds each
 * request: openConnection sets the method, timeouts, redirect policy and a User-Agent,
 * applyRequestHeaders layers the caller's headers on top, and a POST body is written at once. The
 * fetch methods check the status, copy response headers into the caller's table and then the body.
 * fetchText collects the body in memory and decodes it with the charset named in Content-Type. The
 * ImageProvider methods report availability and return null.
 */
package lib;

public final class HttpFetcher implements lib.ImageProvider
{
	@Override
	public final boolean equals(Object o)
	{
		// Any two instances of exactly this class are equal, since it holds no fields.
		if (o != null && o.getClass() == this.getClass())
			return true;

		return false;
	}

	@Override
	public final boolean isAvailable()
	{
		return true;
	}

	@Override
	public final lib.Bitmap wrap(Object obj)
	{
		return null;
	}

	@Override
	public final lib.ImageCodec openWithSize(int width, int height, int byteSize)
	{
		return null;
	}

	@Override
	public final lib.ImageCodec openFile(java.io.File f)
	{
		return null;
	}

	@Override
	public final lib.ImageCodec openStreamSource(java.io.InputStream input)
	{
		return null;
	}

	@Override
	public final lib.TextFont createFont(String title, String defaultText, int width, int height)
	{
		return null;
	}

	public static java.net.HttpURLConnection openConnection(java.net.URL url, String method, int connectTimeout, int readTimeout, boolean redirect)
		throws java.io.IOException
	{
		java.net.HttpURLConnection httpCon = (java.net.HttpURLConnection)url.openConnection(java.net.Proxy.NO_PROXY);
		// Caching is off, and output is enabled only for POST so that a body can be written. The
		// User-Agent set here can be replaced by a caller header.
		httpCon.setUseCaches(false);
		httpCon.setInstanceFollowRedirects(redirect);
		httpCon.setRequestMethod(method);
		boolean post = "POST".equals(method);
		httpCon.setDoOutput(post);
		httpCon.setDoInput(true);
		httpCon.setRequestProperty("User-Agent", "Mozilla/5.0");
		httpCon.setConnectTimeout(connectTimeout);
		httpCon.setReadTimeout(readTimeout);
		return httpCon;
	}

	private static void applyRequestHeaders(java.net.HttpURLConnection conn, lib.MutableTable requestHeader)
	{
		// Each key maps to a Sequence of strings. For values "a" and "b", "a" replaces any
		// existing value and "b" is added, so both are sent.
		for (Object item : requestHeader.entries())
		{
			java.util.Map.Entry entry = (java.util.Map.Entry)item;
			// The first value replaces a default (the User-Agent); the others are added to it.
			boolean first = true;
			for (Object value : ((lib.Sequence)entry.getValue()).iterate())
			{
				if (first)
					conn.setRequestProperty((String)entry.getKey(), (String)value);
				else
					conn.addRequestProperty((String)entry.getKey(), (String)value);
				first = false;
			}
		}
	}

	private static void readResponseHeaders(java.net.HttpURLConnection conn, lib.MutableTable responseHeader)
	{
		for (java.util.Map.Entry<String,java.util.List<String>> entry : conn.getHeaderFields().entrySet())
		{
			// HttpURLConnection returns the status line under a null key, which is skipped. Each
			// other header is stored as a ListSequence of all its values.
			if (entry.getKey() == null)
				continue;

			responseHeader.put(entry.getKey(), new lib.ListSequence().addAll(entry.getValue()));
		}
	}

	private static java.net.HttpURLConnection openRequest(String url, lib.MutableTable requestHeader, byte[] postData, int postLength, int connectTimeout, int readTimeout, boolean redirect)
		throws java.io.IOException
	{
		java.net.HttpURLConnection conn1;
		// A positive postLength sends that many bytes of postData as a POST; zero or less sends a
		// GET and ignores postData.
		if (postLength <= 0)
		{
			// A GET request is expected.
			conn1 = openConnection(new java.net.URL(url), "GET", connectTimeout, readTimeout, redirect);
			if (requestHeader != null)
				applyRequestHeaders(conn1, requestHeader);
		}
		else
		{
			// A POST request is expected.
			conn1 = openConnection(new java.net.URL(url), "POST", connectTimeout, readTimeout, redirect);
			if (requestHeader != null)
			{
				// Form-data defaults are set only where the caller gave no such header, and before
				// the caller's headers are applied.
				if (!requestHeader.containsKey("Content-Type"))
					conn1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

				if (!requestHeader.containsKey("Content-Length"))
					conn1.setRequestProperty("Content-Length", String.valueOf(postLength));

				applyRequestHeaders(conn1, requestHeader);
			}
			else
			{
				conn1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				conn1.setRequestProperty("Content-Length", String.valueOf(postLength));
			}
			// Writing the body through getOutputStream connects and sends the request; the
			// response is read later by getResponseCode.
			conn1.getOutputStream().write(postData, 0, postLength);
		}
		return conn1;
	}

	private static int fetchToSink(String url, lib.MutableTable requestHeader, lib.MutableTable responseHeader, byte[] postData, int postLength, lib.ByteSink sink, byte[] buffer, int connectTimeout, int readTimeout, boolean redirect, java.net.SocketAddress proxy)
		throws java.io.IOException
	{
		java.net.HttpURLConnection conn = openRequest(url, requestHeader, postData, postLength, connectTimeout, readTimeout, redirect);
		try
		{
			// Only 200 reads a body. 400, 403 and 404 map to their own negative codes, and every
			// other status maps to -1204.
			switch (conn.getResponseCode())
			{
				case 200:
				{
					// Write the data out of the connection.
					if (responseHeader != null)
						readResponseHeaders(conn, responseHeader);
					
					// A known positive length goes to copyFixed; an unknown length (-1) copies
					// until the end of the stream.
					int contentLength = conn.getContentLength();
					java.io.InputStream input = conn.getInputStream();

					try
					{
						if (contentLength > 0)
							lib.StreamUtils.copyFixed(input, sink, buffer, contentLength, false);
						else
							lib.StreamUtils.copy(input, sink, buffer);
					}
					finally
					{
						input.close();
					}
					break;
				}
				case 400: // Bad Request
				{
					return -1209;
				}
				case 403: // Forbidden Request
				{
					return -1213;
				}
				case 404: // File not found response.
				{
					return -1224;
				}
				default:
				{
					return -1204;
				}
			}
			// 0 means success; the disconnect in finally runs on every path, including the early
			// returns.
			return 0;
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * Like fetchToSink, but with 8-second timeouts, no redirects, and always a GET because
	 * postLength 0 is passed. Checked exceptions are rethrown unchecked through sneakyThrow.
	 */
	public static int fetchToStream(String url, lib.MutableTable requestHeader, lib.MutableTable responseHeader, byte[] postData, java.io.OutputStream output, byte[] buffer, java.net.SocketAddress proxy)
	{
		try
		{
			java.net.HttpURLConnection conn = openRequest(url, requestHeader, postData, 0, 8000, 8000, false);
			switch (conn.getResponseCode())
			{
				case 200:
				{
					// Write the data out of the connection.
					if (responseHeader != null)
						readResponseHeaders(conn, responseHeader);
					
					int contentLength = conn.getContentLength();
					java.io.InputStream input = conn.getInputStream();

					try
					{
						if (contentLength > 0)
							lib.StreamUtils.copyFixed(input, output, buffer, contentLength);
						else
							lib.StreamUtils.copy(input, output, buffer);
					}
					finally
					{
						input.close();
					}
					break;
				}
				case 400: // Bad Request
				{
					return -1209;
				}
				case 403: // Forbidden Request
				{
					return -1213;
				}
				case 404: // File not found response.
				{
					return -1224;
				}
				default:
				{
					return -1204;
				}
			}
			return 0;
		}
		catch (Throwable ex)
		{
			throw sneakyThrow(ex);
		}
	}

	public static int fetchWithTextBody(String url, lib.MutableTable requestHeader, lib.MutableTable responseHeader, String postData, lib.ByteSink sink, byte[] buffer, int connectTimeout, int readTimeout, boolean redirect, java.net.SocketAddress proxy)
		throws java.io.IOException
	{
		// A null body gives a GET. Otherwise the text is sent as UTF-8 bytes, and an empty string
		// also gives a GET because its length is 0.
		if (postData == null)
			return fetchToSink(url, requestHeader, responseHeader, null, 0, sink, buffer, connectTimeout, readTimeout, redirect, proxy);

		byte[] bytes = postData.getBytes("UTF-8");
		return fetchToSink(url, requestHeader, responseHeader, bytes, bytes.length, sink, buffer, connectTimeout, readTimeout, redirect, proxy);
	}

	/**
	 * Returns null when the fetch reports a negative code or the response has no Content-Type;
	 * redirects are followed.
	 */
	public static String fetchText(String url, lib.MutableTable requestHeader, String postData, byte[] buffer, int connectTimeout, int readTimeout)
		throws java.io.IOException
	{
		lib.ByteArrayBuilder data = new lib.ByteArrayBuilder();
		lib.JsonMap info = new lib.JsonMap();
		if (fetchWithTextBody(url, requestHeader, info, postData, data, buffer, connectTimeout, readTimeout, true, null) < 0)
			return null;

		String ctype = lib.OptionsLookup.getFirstValue(info, "Content-Type", 2);
		if (ctype == null)
			return null;

		// UTF-8 is the default. For "text/html; charset=ISO-8859-1" the loop picks "ISO-8859-1".
		String charset = "UTF-8";
		String[] typeText = lib.TextScanner.split(ctype, ';', 24);
		if (typeText.length > 1)
		{
			for (String tag : typeText)
			{
				tag = tag.trim();
				if (lib.TextScanner.startsWithIgnoreCase("charset=", tag))
				{
					charset = tag.substring("charset=".length());
					break;
				}
			}
		}
		return new String(data.bytes, 0, data.count, charset);
	}

	public static String fetchTextDefault(String url, lib.MutableTable requestHeader, String postData)
		throws java.io.IOException
	{
		return fetchText(url, requestHeader, postData, new byte[2048], 8000, 8000);
	}

	/**
	 * Returns the status after following redirects without reading the body; any failure is
	 * rethrown as is.
	 */
	public static int getResponseCode(String url)
	{
		try
		{
			java.net.HttpURLConnection conn = openConnection(new java.net.URL(url), "GET", 8000, 8000, true);
			try
			{
				return conn.getResponseCode();
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch (Throwable ex)
		{
			throw sneakyThrow(ex);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws T
	{
		// The cast to T is erased, so the original checked exception propagates. The
		// RuntimeException return type lets callers write throw sneakyThrow(ex).
		throw (T)thrown;
	}
}
