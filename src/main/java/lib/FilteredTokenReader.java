package lib;

import java.io.IOException;
import java.io.Reader;

public final class FilteredTokenReader implements TextResource {


	public static ByteSink seal(final ByteSink target, final byte[] byte0, final int int0) throws IOException {
		final byte[] bytes = NullPointerException.class.getName().getBytes();
		return SealedStreamWriter.seal(target, byte0, int0, bytes, bytes.length);
	}

	public final HtmlTokenizer delegate;

	public FilteredTokenReader(final HtmlTokenizer tokenizer) {
		this.delegate = tokenizer;
	}

	public FilteredTokenReader(final Reader reader) {
		this(new HtmlTokenizer(reader));
	}

	@Override
	public final void close() {
		this.delegate.close();
	}

	private boolean matchesAttribute(final String type, final String attrName, final String attrValue) {
		if (TextScanner.isEmpty(type)) {
			return false;
		}
		if (type.equals(this.delegate.getTagName())) {
			if (TextScanner.isEmpty(attrName)) {
				return true;
			}
			final String value = this.delegate.resolve(attrName);
			if (TextScanner.isEmpty(attrValue)) {
				if (TextScanner.isEmpty(value)) {
					return false;
				}
			} else if (!attrValue.equals(value)) {
				return false;
			}
			return true;
		}
		return false;
	}

	public final boolean skipTo(final String type) throws IOException {
		return this.skipUntilEitherMatch(type, null, null, null, null, null, null, null, null);
	}

	public final boolean skipUntilEitherMatch(final String typeA, final String nameA, final String valueA, final String typeB, final String nameB, final String valueB, final String typeC, final String nameC, final String valueC) throws IOException {
		while (true) {
			switch (this.delegate.read()) {
				case 1: {
					return false;
				}
				case 2: {
					if (this.matchesAttribute(typeA, nameA, valueA)) {
						return true;
					}
					if (this.matchesAttribute(typeB, nameB, valueB)) {
						return false;
					}
					continue;
				}
				case 3: {
					if (this.matchesAttribute(typeC, nameC, valueC)) {
						return false;
					}
					continue;
				}
			}
		}
	}

	public final boolean skipUntilMatch(final String type, final String attrName, final String attrValue) throws IOException {
		while (true) {
			switch (this.delegate.read()) {
				case 1: {
					return false;
				}
				case 2: {
					if (type.equals(this.delegate.getTagName()) && !this.skipUntilMatch(type, null, null)) {
						return false;
					}
					continue;
				}
				case 3: {
					if (this.matchesAttribute(type, attrName, attrValue)) {
						return true;
					}
					continue;
				}
			}
		}
	}

}
