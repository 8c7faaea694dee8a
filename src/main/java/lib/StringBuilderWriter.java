/*
 * Collects written characters in a CharBuilder, and toString returns everything written so far.
 * Close and flush do nothing, so writing after close still works.
 */
package lib;

import java.io.Writer;

/**
 * A writer which keeps all written data inside a <code>CharBuilder</code>.
 */
public final class StringBuilderWriter extends Writer {
	private final CharBuilder builder = new CharBuilder();

	@Override
	public final void close(){
	}

	@Override
	public final void flush(){
	}

	@Override
	public final void write(int c) {
		builder.appendRepeated((char) c, 1);
	}

	@Override
	public final void write(char[] buffer, int offset, int len){
		builder.appendRange(buffer, offset, len);
	}

	@Override
	public final String toString(){
		return builder.toString();
	}
}
