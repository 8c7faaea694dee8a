package lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class HtmlTokenizer implements TextResource {


	private static void fail(final ByteSource source) {
		try {
			StreamUtils.readExactly(source, new byte[128], new RandomSource().randomInt(16, 32));
			throw new IOException();
		} catch (Throwable t7) {
			throw sneakyThrow(t7);
		}
	}

	public static ByteSource openVerified(final ByteSource encrypted, final long receiverId, final byte[] receiverByte0, final int receiverInt0, final byte[] byte0, final int int0) {

		final int aesKeyByteCount = encrypted.read();
		if (aesKeyByteCount < 16 || aesKeyByteCount > 32) {
			fail(encrypted);
		}

		final byte[] aesKeyBytes = new byte[aesKeyByteCount];
		StreamUtils.readBlock(encrypted, aesKeyBytes, 0, aesKeyByteCount, true);

		final byte[] bytes = PatternMatcher.scramble(receiverByte0, receiverInt0);
		final byte[] aesKey = PatternMatcher.process(aesKeyBytes, aesKeyByteCount, bytes, bytes.length);

		ByteSource decrypted = new KeyedInputStream(new ByteTransformInputStream(encrypted), aesKey, aesKey.length);

		if (decrypted.read() != 0x17) {
			fail(encrypted);
		}

		final byte[] prefix64 = new byte[8];
		StreamUtils.readBlock(decrypted, prefix64, 0, 8, true);

		// The sender's timestamp must lie within receiverId milliseconds of now
		final long customLong;
		{
			PatternMatcher.process(prefix64, 8, byte0, int0);

			customLong = DataUtils.readLong(prefix64);

			if (Math.abs(System.currentTimeMillis() - customLong) > receiverId) {
				fail(encrypted);
			}
		}

		return decrypted;

	}

	private final JsonMap entities;
	private final Reader input;
	private final JsonMap attributes;
	private String token, tagName;
	private int pushedBack;
	private boolean pendingEnd;

	public HtmlTokenizer(final InputStream input, final String encoding) throws IOException {
		this.pushedBack = -1;
		this.pendingEnd = false;
		this.attributes = new JsonMap();
		this.entities = new JsonMap();
		this.input = this.createReader(input, encoding);
		this.registerEntities();
	}

	public HtmlTokenizer(final Reader reader) {
		this.pushedBack = -1;
		this.pendingEnd = false;
		this.attributes = new JsonMap();
		this.entities = new JsonMap();
		this.input = reader;
		this.registerEntities();
	}

	public Reader createReader(final InputStream in, final String encoding) throws IOException {
		if (TextScanner.isEmpty(encoding)) {
			return new InputStreamReader(in, "UTF-8");
		}
		return new InputStreamReader(in, encoding);
	}

	@Override
	public final void close() {
		this.attributes.clear2();
		this.entities.clear2();
		try {
			this.input.close();
		} catch (IOException ex) {
			Log.log((byte) 6, ex);
		}
	}

	public final int read() throws IOException {

		int result;
		if (this.pendingEnd) {
			result = 5;
			this.pendingEnd = false;
		} else {
			int ch = this.readChar(true, true);
			switch (ch) {
				case -1: {
					result = 1;
					break;
				}
				case '<': {
					this.token = this.readUntil(ch, '>', true, true);
					result = 1;
					// A lone '<' at the end of the input is no tag; it ends the input.
					if (this.token.length() > 1) {
						if (this.token.charAt(1) == '/') {
							this.tagName = this.token.substring(2, this.token.length() - 1);
							result = 3;
						} else if (this.token.charAt(1) == '!') {
							result = 99;
							if (this.token.charAt(2) == '-' && this.token.charAt(3) == '-') {
								if ((ch = this.token.lastIndexOf('-')) >= 0 && ch > 4) {
									this.token = this.token.substring(4, ch - 1);
								} else {
									this.token = this.token.substring(4);
								}
								result = 9;
							}
						} else {
							result = 2;
							this.attributes.clear2();
							final TextScanner scanner = new TextScanner(this.token);
							scanner.skipToPrintable();
							this.tagName = scanner.readUntil(' ');
							if (this.tagName != null) {
								if (TextScanner.endsWithChar(this.tagName, '>')) {
									if (this.tagName.charAt(this.tagName.length() - 2) == '/') {
										this.pendingEnd = true;
										this.tagName = this.tagName.substring(1, this.tagName.length() - 2);
									} else {
										this.tagName = this.tagName.substring(1, this.tagName.length() - 1);
									}
								} else {
									this.tagName = this.tagName.substring(1);
									String name;
									while ((name = scanner.readUntil('=')) != null && (name = name.trim()).length() != 0) {
										if (name.charAt(0) == '/') {
											this.pendingEnd = true;
											break;
										}
										if ((ch = scanner.nextChar()) == 0) {
											break;
										}
										String value;
										if (ch == '\"') {
											value = scanner.readUntil('\"');
										} else if (ch == '\'') {
											value = scanner.readUntil('\'');
										} else {
											value = (char) ch + scanner.readUntil(' ');
											// An unquoted value at the end of the tag loses the tag's '>'.
											if (TextScanner.endsWithChar(value, '>')) {
												value = value.substring(0, value.length() - 1);
											}
										}
										if (TextScanner.isEmpty(name) || TextScanner.isEmpty(value)) {
											continue;
										}
										this.attributes.put(name, value);
									}
								}
							}
						}
					}
					break;
				}
				default: {
					result = 4;
					this.token = this.readUntil(ch, '<', false, !"pre".equals(this.getTagName()));
					if (TextScanner.endsWithChar(this.token, '<')) {
						this.pushedBack = '<';
						this.token = this.token.substring(0, this.token.length() - 1);
					}
					break;
				}
			}
		}

		return result;
	}

	public final int nextTag() throws IOException {
		int ch;
		do {
			ch = this.read();
		} while (2 != ch && 3 != ch && 1 != ch);
		return ch;
	}

	public final Iterable<String> getAttributes() {
		return this.attributes.iterate();
	}

	public final String getText() {
		return this.token;
	}

	public String getTagName() {
		return this.tagName;
	}

	private int readChar(final boolean allowTabsSpaces, final boolean allowNewlines) throws IOException {
		if (this.pushedBack >= 0) {
			final int r = this.pushedBack;
			this.pushedBack = -1;
			return r;
		}

		int r;
		do {
			if ((r = this.input.read()) < 0) {
				break;
			}
		} while (r <= ' ' ? allowTabsSpaces : ((r == '\r' || r == '\n') && allowNewlines));

		return r;
	}

	private String readEntity() throws IOException {
		final char[] buffer = new char[10];
		buffer[0] = '&';
		int bi = 1, ch;

		do {
			if ((ch = this.readChar(false, true)) < 0) {
				return new String(buffer, 0, bi);
			}

			if (ch == '\'' || ch == '\"') {
				this.pushedBack = ch;
				return new String(buffer, 0, bi);
			}

			buffer[bi++] = (char) ch;
			if (bi >= 10) {
				return new String(buffer, 0, bi);
			}
		} while (ch != ';');

		int unicode;
		final String str = new String(buffer, 1, bi - 2);
		if (str.length() > 1 && str.charAt(0) == '#') {
			if (str.charAt(1) == 'x') {
				unicode = Integer.parseInt(str.substring(2), 16);
			} else {
				unicode = Integer.parseInt(str.substring(1));
			}
			return String.valueOf((char) unicode);
		}

		final Character ref = (Character) this.entities.get(str);
		if (ref == null) {
			return new String(buffer, 0, bi);
		}
		return ref.toString();
	}

	public String resolve(final String name) {
		return (String) this.attributes.get(name);
	}

	private String readUntil(int fc, final char term, final boolean quotes, final boolean lines) throws IOException {
		int ch;
		final CharBuilder buffer = new CharBuilder();

		if (fc > 0 && this.appendChar(buffer, fc)) {
			return null;
		}

		while (true) {
			ch = this.readChar(false, lines);
			if (this.appendChar(buffer, ch) || ch == term) {
				break;
			}
			if (quotes && (ch == '\'' || ch == '\"')) {
				// Copy the quoted section up to its closing quote
				final int quote = ch;
				while ((ch = this.readChar(false, lines)) >= 0) {
					if (ch == '&') {
						buffer.appendString(this.readEntity());
					} else {
						buffer.appendRepeated((char) ch, 1);
						if (ch == quote) {
							break;
						}
					}
				}
				if (ch < 0) {
					break;
				}
			}
		}

		return buffer.toString();
	}

	private boolean appendChar(final CharBuilder buffer, final int ch) throws IOException {
		if (ch < 0) {
			return true;
		}
		if (ch == '&') {
			buffer.appendString(this.readEntity());
		} else {
			buffer.appendRepeated((char) ch, 1);
		}
		return false;
	}

	private void registerEntities() {
		this.addEntity("amp", '&');
		this.addEntity("apos", '\'');
		this.addEntity("gt", '>');
		this.addEntity("lt", '<');
		this.addEntity("quot", '\"');
	}

	private void addEntity(final String name, final char value) {
		this.entities.put(name, value);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
