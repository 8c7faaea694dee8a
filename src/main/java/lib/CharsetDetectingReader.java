/*
 * Builds the reader for HTML input and chooses the character set when none is given. A byte-order
 * mark decides first. Otherwise the first tags are parsed as UTF-8, looking for a meta
 * content-type declaration, and the stream is rewound before the real reader is created. Tag names
 * are also lowercased, and attribute names are matched loosely.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

/**
 * A HTML tokenizer using a replay stream with a buffer to detect the character set.
 */
public final class CharsetDetectingReader extends HtmlTokenizer {
	public CharsetDetectingReader(InputStream in, String charset) throws IOException {
		super(in, charset);
	}

	@Override
	public final Reader createReader(InputStream in, String charset) throws IOException {
		if (TextScanner.isEmpty(charset)){
			// Wrapping the stream gives mark and reset, so both detection steps can look ahead and
			// the reader still gets every byte.
			ReplayInputStream replay = new ReplayInputStream(in);
			// A byte-order mark names the charset by itself (and is skipped); else the meta tag.
			charset = FileOps.detectEncoding(replay, null);
			if (charset == null){
				charset = detectCharset(replay);
			}
			return super.createReader(replay, charset);
		}
		else{
			return super.createReader(in, charset);
		}
	}

	private static String detectCharset(ReplayInputStream in) throws IOException {
		String output = "UTF-8";
		// Parsing starts at this mark, and the finally block rewinds to it, so the real reader
		// reads the examined bytes again.
		in.mark(4096);
		try{
			Reader in2 = new InputStreamReader(in, "UTF-8");
			HtmlTokenizer tokenizer = new HtmlTokenizer(in2);
			int token = tokenizer.nextTag();
			// token 1 ends the input, token 2 opens a tag
			detectCharset:
			while (token != 1){
				if (token == 2){
					if (TextScanner.equalsIgnoreCaseNonNull("title", tokenizer.getTagName()) || TextScanner.equalsIgnoreCaseNonNull("body", tokenizer.getTagName())){
						break detectCharset;
					}else if(TextScanner.equalsIgnoreCaseNonNull("meta", tokenizer.getTagName())){
						boolean nextFlag = false;
						for (String s : tokenizer.getAttributes()){
							if(TextScanner.equalsIgnoreCaseNonNull("http-equiv", s)){
								if(TextScanner.equalsIgnoreCase("content-type", tokenizer.resolve(s))){
									// A content attribute counts only when an http-equiv of
									// content-type came before it in the attribute order.
									nextFlag = true;
								}
							} else if(nextFlag && TextScanner.equalsIgnoreCaseNonNull("content", s)){
								String content = tokenizer.resolve(s);
								int index = content.indexOf(';');
								if(index < 0){
									break detectCharset;
								}
								// For "text/html; charset=ISO-8859-1" the text after ';' is "
								// charset=ISO-8859-1", and the trimmed text after '=' gives
								// "ISO-8859-1". A value without ';' or '=' ends the search with
								// UTF-8.
								content = content.substring(index + 1);
								index = content.indexOf('=');
								if(index < 0){
									break detectCharset;
								} else {
									output = content.substring(index + 1).trim();
									break detectCharset;
								}
							}
						}
					}
				}
				token = tokenizer.nextTag();
			}
		}
		finally{
			in.reset();
		}
		return output;
	}

	@Override
	public final String getTagName(){
		return TextScanner.toLowerCase(super.getTagName());
	}

	@Override
	public final String resolve(String key){
		Iterable<String> attributes = getAttributes();
		Iterator<String> iterator = attributes.iterator();
		while (iterator.hasNext()){
			String attribute = iterator.next();

			// attribute names are matched case-insensitively and ignoring surrounding whitespace
			if (TextScanner.isEmpty(attribute) || !TextScanner.equalsIgnoreCaseNonNull(key, attribute.trim())) continue;
			// The untrimmed attribute is passed on, so the base lookup uses the name exactly as
			// stored. For example, the key "charset" matches " Charset ".
			return super.resolve(attribute);
		}
		return null;
	}
}
