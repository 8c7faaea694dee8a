/*
 * Turns float sample frames into signed integer PCM and passes them to a subclass's writeBytes one
 * frame at a time, next to a static registry of AudioOutputProvider objects used to list outputs.
 * Each value is clamped to [-1, 1], multiplied by the largest positive value of the sample width
 * and packed into a frame buffer sized for every channel. When enabled is false, write sends
 * nothing and, if isReady returns true, sleeps for as long as the samples would take to play.
 */
package lib;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

public abstract class SampleWriter {

    private final int sampleRate;
    private final int bytesPerSample;
    private final byte buffer[];
    private final long scale;
    private boolean enabled = true;
    private IndexVisitor listener;
    /**
     * Static and shared by every writer; register adds a provider only when it reports valid and
     * is not already contained.
     */
    private static ListSequence providers = new ListSequence();

    public static void register(AudioOutputProvider provider) {
        if (provider.isValid() && !providers.contains(provider)) {
            providers.add(provider);
        }
    }

    public static ElementQueue collectItems() {
        if (providers.isEmpty()) AbstractPngChunk.registerProviders();
        ElementQueue buffers = new QueueBuffer();

        for (int i = providers.size(); --i >= 0; ) {
            buffers.addAll(((AudioOutputProvider) providers.get(i)).getItems());
        }

        return buffers;
    }

    public static byte supportsChannels(OwnedProviderEntry entry, int channels) {
        byte sample;

        // Providers are asked from last registered to first, and the first non-zero answer wins; 0
        // means none accepted the channel count.
        for (int i = providers.size(); --i >= 0; ) {
            if ((sample = ((AudioOutputProvider) providers.get(i)).supportsChannels(entry, channels)) != 0) {
                return sample;
            }
        }

        return 0;
    }

    public static SampleWriter createPipeline(OwnedProviderEntry item, SampleFormat format, double rate, int bufferMillis) {
        SampleFormat probe = new SampleFormat(format.sampleRate, format.bitsPerSample, 1);

        // halve the bit depth until the owner accepts a mono probe of this format
        while (probe.bitsPerSample > 8 && item.owner.supportsFormat(item, probe) != 1) {
            // From 32 bits the probe tries 32, then 16, then stops at 8 whether or not 8 is
            // accepted.
            probe.bitsPerSample >>= 1;
        }

        // Only the mono probe chooses the depth; the requested channel count is put back before
        // the line is opened.
        probe.channels = format.channels;

        return item.owner.openLine(item, probe, rate, bufferMillis);
    }

    public static int readFloats(int channelCount, Buffer channelBuffers[], float deps[][], int deps_length) {
        for (int i = 0; i < channelCount; i++) {
            ((FloatBuffer) channelBuffers[i]).get(deps[i], 0, deps_length);
        }

        return deps_length;
    }

    protected SampleWriter(SampleFormat format) {
        // Frame size in bytes: 16-bit stereo gives 16 / 8 * 2 = 4.
        this.buffer = new byte[format.bitsPerSample / 8 * format.channels];

        if (format.bitsPerSample < 8 || format.bitsPerSample > 64 ||
                (format.bitsPerSample % 8 != 0)) {
            throw new IllegalArgumentException("" + format.bitsPerSample);
        }

        this.sampleRate = format.sampleRate;
        this.bytesPerSample = format.bitsPerSample / 8;
        // Largest positive value of the signed width: 16 bits give 32767 and 8 bits give 127,
        // while at 64 bits the shift wraps to Long.MIN_VALUE, so subtracting 1 yields
        // Long.MAX_VALUE.
        this.scale = (1L << (format.bitsPerSample - 1)) - 1;
    }

    //whether a disabled writer still waits as long as playing the samples would take
    public boolean isReady() {
        return true;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    protected abstract void writeBytes(byte[] buffer, int count);

    /**
     * write calls this once per frame, passing the channel count as index and the frame number as
     * offset.
     */
    protected void writeAndNotify(byte[] buffer, int count, IndexVisitor listener, int index, float[][] depths, int offset) {
        this.writeBytes(buffer, count);

        if (listener != null) {
            listener.accept(index, depths, offset);
        }
    }

    public abstract void start();

    public abstract void stop();

    public void clearBuffer() {
        //purge residual data from buffer in byte form
        Arrays.fill(buffer, (byte) 0);
    }

    public abstract void reset();

    private static void writeSample(long scale, float deps[][], int x, int y, int bytesPerSample, byte buffer[], int ofs) {
        float d;
        d = deps[x][y];

        // Out-of-range values are clamped, then the product is truncated toward zero: at 16 bits,
        // 1.5 becomes 32767 and -0.5 becomes -16383.
        if (d < -1.0F) {
            d = -1.0F;
        } else if (d > 1.0F) {
            d = 1.0F;
        }

        DataUtils.putLongBytes((long) ((double) d * scale), bytesPerSample, buffer, ofs);
    }

    public void write(float[][] deps, int channelCount, int sampleCount) {
        try {
            if (enabled) {
                int byteCount;
                // When the frame buffer is too small for the channels given, the inner loop stops
                // at its end: a 4-byte buffer at 16 bits fed 3 channels packs only channels 0 and
                // 1.
                if (buffer.length < channelCount * bytesPerSample) {
                    byteCount = buffer.length;

                    for (int i = 0; i < sampleCount; i++) {
                        for (int j = 0, idx = 0; j < channelCount && idx < byteCount; j++, idx += bytesPerSample) {
                            writeSample(scale, deps, j, i, bytesPerSample, buffer, idx);
                        }

                        writeAndNotify(buffer, byteCount, listener, channelCount, deps, i);
                    }
                } else {
                    byteCount = buffer.length;

                    for (int i = 0; i < sampleCount; i++) {
                        for (int j = 0, idx = 0; j < channelCount; j++, idx += bytesPerSample) {
                            writeSample(scale, deps, j, i, bytesPerSample, buffer, idx);
                        }

                        writeAndNotify(buffer, byteCount, listener, channelCount, deps, i);
                    }
                }

                return;
            }

            if (isReady()) {
                // Sleep length in ms is sampleCount / (sampleRate / 1000), so 4410 samples at
                // 44100 Hz give 100 ms.
                Thread.sleep((int) (sampleCount / (sampleRate / 1000.0)));
            }
        } catch (Throwable thrown) {
            throw forceThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException forceThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
