package lib;

/**
 * A PCM sample format: rate in Hz, bits per sample and channel count. A negative bitsPerSample
 * stands for its magnitude in format probes (see AudioSystemProvider.supportsFormat).
 */
public final class SampleFormat {

	/**
	 * Only sampleRate is final; bitsPerSample and channels may be changed after construction.
	 */
	public final int sampleRate;
	public int bitsPerSample;
	public int channels;

	public SampleFormat(final int sampleRate, final int bitsPerSample, final int channels) {
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.channels = channels;
	}
}
