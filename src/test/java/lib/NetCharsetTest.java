package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class NetCharsetTest {

	private static String title(byte[] page) throws Exception {
		FilteredTokenReader h = new FilteredTokenReader(new CharsetDetectingReader(new ByteArrayInputStream(page), null));
		try {
			h.skipTo("title");
			h.delegate.read();
			return h.delegate.getText();
		} finally {
			h.close();
		}
	}

	/** The charset comes from the meta tag, or from a byte-order mark; tag names match in any case. */
	@Test
	void readsThePageInTheCharsetItDeclares() throws Exception {
		String page = "<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">"
				+ "<TITLE>Привет, мир</TITLE></HEAD><BODY></BODY></HTML>";
		// The bytes are windows-1251, so the title reads correctly only if the meta charset is
		// applied.
		assertEquals("Привет, мир", title(page.getBytes(Charset.forName("windows-1251"))));
		// U+FEFF in UTF-16BE gives the mark FE FF; the page must then decode as UTF-16 even though
		// its meta names utf-8.
		byte[] utf16 = ("\uFEFF" + page.replace("windows-1251", "utf-8")).getBytes(StandardCharsets.UTF_16BE);
		assertEquals("Привет, мир", title(utf16));
	}

	/** An unquoted value at the end of a tag stops before its '>'; a two-digit decimal reference is decoded. */
	@Test
	void readsUnquotedValuesAndShortCharacterReferences() throws Exception {
		HtmlTokenizer t = new HtmlTokenizer(new StringReader("<a href=x.html>&#65;</a>"));
		assertEquals(2, t.read());
		assertEquals("x.html", t.resolve("href"));
		assertEquals(4, t.read());
		// &#65; has only two digits and must still decode to "A".
		assertEquals("A", t.getText());
	}

	/** A lone '<' at the end of the input ends it, after the text before it. */
	@Test
	void endsTheInputAtATrailingLessThan() throws Exception {
		HtmlTokenizer t = new HtmlTokenizer(new StringReader("a<"));
		assertEquals(4, t.read());
		assertEquals(1, t.read());
	}

	/** Every char past ASCII is written as the charset's bytes, U+0080..U+00FF too. */
	@Test
	void encodesUrlsInTheCharset() throws Exception {
		// é, U+00E9, must become its two UTF-8 bytes c3 a9, not %e9; 中 becomes e4 b8 ad, and the
		// space becomes %20.
		assertEquals("caf%c3%a9%20%e4%b8%ad", TextScanner.encodeUrl("café 中".toCharArray(), "UTF-8", false, null).toString());
	}
}
