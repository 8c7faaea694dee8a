package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A gzip stream that compresses at a chosen level (0-9, or -1 for the default).
 */
public final class LeveledGzipStream extends GZIPOutputStream {

	public LeveledGzipStream(OutputStream out, int level) throws IOException {
		super(out);
		// The level is set before any data is written, so the whole body uses it.
		def.setLevel(level);
	}
}
