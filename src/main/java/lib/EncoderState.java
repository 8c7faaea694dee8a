/*
 * Holds the mutable state of one encoding run around an output stream, starting at frame key -1,
 * frame 0 and quality 50.
 */
package lib;

import java.io.OutputStream;

public final class EncoderState {

	public final OutputStream output;
	public byte[] buffer = new byte[3];
	public int[] palette = null;
	public ExecutableTask filter;
	public BitOutputStream compressor;
	public long lastFrameKey = -1L;
	public int frameIndex = 0;
	public int quality = 50;

	public EncoderState(final OutputStream out) { output = out; }
}
