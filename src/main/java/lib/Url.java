/*
 * Parses URL strings into scheme, user info, password, host, port, path, directory, file name and
 * query, and resolves relative references against a parsed base. The constructor trims the text,
 * passes it through encodeUrl, then splits it in order: scheme before "://", authority up to the
 * first '/' or '?', path up to '?' or '#', and query up to '#'. resolve consumes leading "./" and
 * "../" segments by rebuilding the base with buildString. isAbsolute and isSafeSegment are
 * standalone string checks, and FileServer uses the latter to vet request paths.
 */
package lib;

import java.io.UnsupportedEncodingException;

public final class Url
{
	private static String appendQuery(String urlBase, String... options)
	{
		String result = urlBase;
		if (TextScanner.isEmpty(urlBase))
			return null;

		for (int a=0;a<=0;++a)
		{
			String option = options[a];
			if (!TextScanner.isEmpty(option))
			{
				char optionStart = option.charAt(0);
				int i = result.indexOf('?');
				if (optionStart == '?')
				{
					if (i <= 0)
						result = result + option;
					else
						result = result.substring(0, i) + option;
				}
				else if (optionStart == '&')
				{
					if (i <= 0)
						result = result + "?" + option.substring(1);
					else
						result = result + option;
				}
				else
				{
					if (i <= 0)
						result = result + "?" + option;
					else
						result = result + "&" + option;
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when the reference is not absolute and there is no absolute base, or when it
	 * starts with '&'; an empty reference returns the base itself.
	 */
	public static Url resolve(Url context, String value)
	{
		Url url1 = context;
		String arg = value;
		while (true)
		{
			if (isAbsolute(arg))
				return new Url(arg);

			if (url1 == null || !url1.absolute)
				return null;

			if (TextScanner.isEmpty(arg))
				return url1;

			if (arg.charAt(0) == '?')
				return new Url(appendQuery(url1.buildString(false) + url1.getFileName(), arg));

			if (arg.charAt(0) == '&')
				return null;
			
			int slashIndex = arg.indexOf('/');
			if (slashIndex == -1)
				return new Url(url1.buildString(false) + arg);

			if (slashIndex == 0)
				return new Url((url1.host == null ? url1.scheme + ":///" : url1.scheme + "://" + url1.host + (-1 != url1.port ? ":" + url1.port : "") + "/") + arg.substring(1));

			String prefix = arg.substring(0, slashIndex);
			if (prefix.equals("."))
			{
				url1 = new Url(url1.buildString(false));
				arg = arg.substring(slashIndex + 1);
			}
			else
			{
				if (prefix.equals(".."))
				{
					url1 = new Url(url1.buildString(true));
					arg = arg.substring(slashIndex + 1);
				}
				else
				{
					return new Url(url1.buildString(false) + arg);
				}
			}
		}
	}

	public static boolean isAbsolute(String url)
	{
		if (TextScanner.isEmpty(url))
			return false;

		if (url.length() < 8)
			return false;

		int scheme = url.indexOf("://");
		if (scheme <= 0 || scheme >= 13)
			return false;

		int query = url.indexOf('?');
		if (query < 0 || query > scheme)
			return true;

		return false;
	}

	/**
	 * count is an end index, so the checked range runs from offset to count - 1; an empty range
	 * passes. '.' is rejected only when period is true, and '/' only when slash is true.
	 */
	public static boolean isSafeSegment(String text, int offset, int count, boolean slash, boolean period)
	{
		if (text == null)
			return false;

		int length = count - offset;
		if (length == 0)
			return true;

		char[] buffer = new char[length];
		text.getChars(offset, count, buffer, 0);
		for (int i = buffer.length; --i >= 0;)
		{
			char ch = buffer[i];
			if (ch < ' ')
				return false;

			if (ch > 0xFFF0)
				return false;

			if (ch == '\\' ||
				ch == '\"' ||
				ch == '\'' ||
				ch == '?' ||
				ch == '*' ||
				ch == '&' ||
				ch == '%' ||
				ch == '|' ||
				ch == '<' ||
				ch == '>' ||
				ch == '~' ||
				ch == ':' ||
				ch == ';' ||
				ch == '+' ||
				period && ch == '.' ||
				slash && ch == '/')
				return false;
		}
		return true;
	}

	public String host;
	public int port = -1;
	public String scheme;

	/**
	 * Set only once a scheme and a non-empty remainder are found; resolve and toString depend on
	 * it.
	 */
	private boolean absolute;
	private String directory;
	private String fileName;
	private String value;
	private String password;
	private String path;
	private String query;
	private String userInfo;

	/**
	 * A null string, one shorter than 8 characters, or one without "://" leaves absolute false.
	 */
	public Url(String value)
	{
		this.value = value;
		if (value == null)
			return;

		if (value.length() < 8)
			return;

		String text = value.trim();
		try
		{
			text = TextScanner.encodeUrl(text.toCharArray(), "UTF-8", true, null).toString();
		}
		catch (UnsupportedEncodingException ex)
		{
			// It'll just use the text as given.
		}

		int schemeEnd = text.indexOf("://");
		if (schemeEnd < 0)
			return;

		this.scheme = text.substring(0, schemeEnd);
		String host = text.substring(schemeEnd + 3);
		if (host.length() == 0)
			return;

		this.scheme = TextScanner.toLowerCase(this.scheme);
		if (this.scheme.equals("file"))
		{
			this.path = host;
			splitPath();
			absolute = true;
			return;
		}
		absolute = true;

		int startPath = host.indexOf('/');
		if (startPath < 0)
			startPath = host.indexOf("?");

		if (startPath < 0)
		{
			this.host = host;
			parseAuthority();
			splitPath();
			return;
		}

		this.host = host.substring(0, startPath);
		parseAuthority();
		String path = host.substring(startPath);
		int qindex = path.indexOf('?');
		if (qindex < 0)
		{
			this.path = path;
			int frindex = path.indexOf('#');
			if (frindex < 0)
			{
				splitPath();
				return;
			}
			this.path = path.substring(0, frindex);
			splitPath();
			return;
		}

		this.path = path.substring(0, qindex);
		splitPath();

		String query = path.substring(qindex + 1);
		int frindex = query.indexOf('#');
		if (frindex < 0)
		{
			this.query = query;
			return;
		}
		this.query = query.substring(0, frindex);
	}

	/**
	 * Compares the parsed parts other than directory and file name; a String argument is compared
	 * with the raw text given to the constructor.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		Url url;
		if (obj == null)
			return false;

		if (obj == this)
			return true;

		if (obj instanceof Url)
		{
			url = (Url)obj;
			if (!TextScanner.equalsNullSafe(scheme, url.scheme) ||
				!TextScanner.equalsNullSafe(userInfo, url.userInfo) ||
				!TextScanner.equalsNullSafe(password, url.password) ||
				!TextScanner.equalsNullSafe(host, url.host) ||
				port != url.port ||
				!TextScanner.equalsNullSafe(path, url.path) ||
				!TextScanner.equalsNullSafe(query, url.query))
				return false;

			return true;
		}
		else if (obj instanceof String)
			return value.equals(obj);

		return false;
	}

	public final String getFileName()
	{
		if (TextScanner.isEmpty(fileName))
			return "";
		return fileName;
	}

	private String getPath()
	{
		if (TextScanner.isEmpty(path))
			return "";
		return path;
	}

	private String getDirectory()
	{
		if (TextScanner.isEmpty(directory))
			return "";
		return directory;
	}

	/**
	 * Joins scheme, host and port with the directory ("/" when empty), or with parentPath of it
	 * when includeFilename is true. File name, user info and query are left out.
	 */
	private String buildString(boolean includeFilename)
	{
		String localPath = getDirectory();
		if (TextScanner.isEmpty(localPath))
			localPath = "/";

		if (host == null)
			return scheme + "://" + (includeFilename ? parentPath(localPath) : localPath);

		return scheme + "://" + host + (-1 == port ? "" : ":" + port) + (includeFilename ? parentPath(localPath) : localPath);
	}

	private void parsePort()
	{
		if (host == null)
			return;

		int i = host.lastIndexOf(':');
		if (i >= 0)
		{
			port = Integer.parseInt(host.substring(i + 1));
			host = host.substring(0, i);
		}
	}

	private void parseUserInfo()
	{
		if (host == null)
			return;

		int i = host.indexOf('@');
		if (i >= 0)
		{
			String userInfo = host.substring(0, i);
			host = host.substring(i + 1);
			int c = userInfo.indexOf(':');
			if (c < 0)
			{
				this.userInfo = userInfo;
			}
			else
			{
				this.userInfo = userInfo.substring(0, c);
				password = userInfo.substring(c + 1);
			}
		}
	}

	/**
	 * User info is split off first so that its ':' is not read as a port. For "u:p@h:8080" the
	 * user is "u", the password "p", the port 8080 and the host "h".
	 */
	private void parseAuthority()
	{
		parseUserInfo();
		parsePort();
	}

	/**
	 * One level up: "/a/b/" gives "/a/". A path whose only '/' is at index 0 comes back unchanged.
	 */
	private static String parentPath(String localPath)
	{
		int lastIndex = localPath.lastIndexOf('/');
		if (lastIndex <= 0)
			return localPath;

		int index = localPath.lastIndexOf('/', lastIndex - 1);
		if (index == -1)
			return localPath.substring(0, lastIndex);

		return localPath.substring(0, index + 1);
	}

	/**
	 * An empty path becomes "/". Otherwise directory keeps everything through the last '/', and
	 * fileName gets the rest or null, e.g. "/a/b.html" gives "/a/" and "b.html".
	 */
	private void splitPath()
	{
		if (TextScanner.isEmpty(path))
		{
			path = "/";
			this.directory = path;
			return;
		}

		int lastIndex = path.lastIndexOf('/');
		if (lastIndex < 0)
		{
			this.directory = null;
			this.fileName = path;
			return;
		}

		++lastIndex;
		this.directory = path.substring(0, lastIndex);
		if (lastIndex == path.length())
			fileName = null;
		else
			fileName = path.substring(lastIndex);
	}

	/**
	 * Returns null for a non-absolute URL. Otherwise the parts are reassembled, leaving out a port
	 * that is not positive; fragments were never kept.
	 */
	@Override
	public final String toString()
	{
		if (!absolute)
			return null;

		CharBuilder cb = new CharBuilder();
		cb.appendString(scheme);
		cb.appendString("://");

		if (!TextScanner.isEmpty(userInfo))
		{
			cb.appendString(userInfo);

			if (!TextScanner.isEmpty(password))
			{
				cb.appendRepeated(':', 1);
				cb.appendString(password);
			}

			cb.appendRepeated('@', 1);
		}

		cb.appendString(host);

		if (port > 0)
		{
			cb.appendRepeated(':', 1);
			cb.appendInt(port);
		}

		if (!TextScanner.isEmpty(getPath()))
			cb.appendString(getPath());

		if (!TextScanner.isEmpty(query))
		{
			cb.appendRepeated('?', 1);
			cb.appendString(query);
		}

		return cb.toString();
	}

}
