/*
 * Loads the FFmpeg native libraries once, at class initialisation, and keeps any failure so later
 * calls to tryLoad rethrow it. Each instance holds native muxing state: a format context, codec
 * contexts, frames, buffers, a scaler, a resampler and a custom I/O context. releaseResources
 * frees all of it, and is reached through release under the avcodec class lock and from finalize.
 * activeStreams maps a native pointer to a Java OutputStream, so the static write and seek
 * callbacks can find the stream that belongs to the opaque pointer they receive.
 */
package lib;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avdevice;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

public class FFmpegOutputRecorder extends MediaResource {
    /**
     * Null until a load fails; from then on it holds that failure and tryLoad throws it instead of
     * loading again.
     */
    private static FFmpegLoadException loadError = null;

    /** Loads the FFmpeg natives once; throws the recorded failure on every later call. */
    public static synchronized void tryLoad() throws FFmpegLoadException {
            if (loadError != null) {
                throw loadError;
            } else try {
                // avutil comes first because the libraries loaded after it build on it.
                Loader.load(avutil.class);
                Loader.load(swresample.class);
                Loader.load(avcodec.class);
                Loader.load(avformat.class);
                Loader.load(swscale.class);
                // Hands the JVM to avcodec so that codecs which call into Java through JNI can
                // find it.
                avcodec.av_jni_set_java_vm(Loader.getJavaVM(), null);
                avformat.avformat_network_init();
                Loader.load(avdevice.class);
                // Registers input and output devices so that they can be chosen as formats.
                avdevice.avdevice_register_all();
            } catch (Throwable t) { // this will catch java.lang.Error
                // Any failure, Error included, is kept in loadError. The static initialiser swallows
                // it, so class initialisation still completes; tryLoad throws it again.
                throw loadError = t instanceof FFmpegLoadException ?
                    (FFmpegLoadException) t :
                    new FFmpegLoadException("Failed to load " + FFmpegOutputRecorder.class, t);
            }
    }

    static {
        // Static initialisers run in source order, so this load finishes before writeCallback and
        // seekCallback test loadError.
        try {
            tryLoad();
        } catch (FFmpegLoadException t) { // the failure stays recorded in loadError
        }
    }

    /**
     * Raw synchronized map; the callbacks look a stream up by their opaque pointer, and
     * releaseResources removes the entry keyed by the format context.
     */
    static Map activeStreams = Collections.synchronizedMap(new HashMap());
    private OutputStream outputStream;
    /**
     * Exists only for output to outputStream; releaseResources frees its buffer separately, before
     * the context itself.
     */
    private AVIOContext ioContext;

    private AVFrame sourceFrame;
    private AVFrame tempFrame;
    private BytePointer pictureBuffer, samplesBuffer;
    private AVFrame scratchFrame;
    private Pointer[] planeRefs;
    private BytePointer[] planeBuffers;
    private BytePointer extraBuffer;

    private AVOutputFormat outputFormat;
    private AVFormatContext formatContext;
    private AVCodecContext videoCodecContext, audioCodecContext;
    private AVStream videoStream, audioStream;
    private SwsContext scaleContext;
    private SwrContext resampleContext;
    private PointerPointer videoPointers, audioPointers;
    private AVPacket videoPacket, audioPacket;
    /**
     * Cleared first in releaseResources; it is volatile so that other threads see the change
     * without taking the lock.
     */
    private volatile boolean opened;

    /**
     * Each native object is freed only if non-null and its field is then nulled, so a second call,
     * such as finalize after release, frees nothing twice.
     */
    private synchronized void releaseResources() {
        opened = false;

        // Pointer arrays and packets drop their JavaCPP reference count instead of going through
        // an FFmpeg free call.
        if (videoPointers != null) {
            videoPointers.releaseReference();
            videoPointers = null;
        }
        if (audioPointers != null) {
            audioPointers.releaseReference();
            audioPointers = null;
        }
        if (videoPacket != null) {
            videoPacket.releaseReference();
            videoPacket = null;
        }
        if (audioPacket != null) {
            audioPacket.releaseReference();
            audioPacket = null;
        }
        // avcodec_free_context frees the codec context along with everything tied to it.
        if (videoCodecContext != null) {
            avcodec.avcodec_free_context(videoCodecContext);
            videoCodecContext = null;
        }
        if (audioCodecContext != null) {
            avcodec.avcodec_free_context(audioCodecContext);
            audioCodecContext = null;
        }
        if (pictureBuffer != null) {
            avutil.av_free(pictureBuffer);
            pictureBuffer = null;
        }
        if (sourceFrame != null) {
            avutil.av_frame_free(sourceFrame);
            sourceFrame = null;
        }
        if (tempFrame != null) {
            avutil.av_frame_free(tempFrame);
            tempFrame = null;
        }
        if (samplesBuffer != null) {
            avutil.av_free(samplesBuffer);
            samplesBuffer = null;
        }
        if (scratchFrame != null) {
            avutil.av_frame_free(scratchFrame);
            scratchFrame = null;
        }
        if (planeRefs != null) {
            for (int i = 0; i < planeRefs.length; i++)
                if (planeRefs[i] != null)
                    planeRefs[i].releaseReference();
            planeRefs = null;
        }
        if (planeBuffers != null) {
            for (int i = 0; i < planeBuffers.length; i++)
                avutil.av_free(planeBuffers[i].position(0));
            planeBuffers = null;
        }
        if (extraBuffer != null) {
            avutil.av_free(extraBuffer);
            extraBuffer = null;
        }
        // Metadata is freed here and then detached, so avformat_free_context below does not free
        // it a second time.
        if (videoStream != null && videoStream.metadata() != null) {
            avutil.av_dict_free(videoStream.metadata());
            videoStream.metadata(null);
        }
        if (audioStream != null && audioStream.metadata() != null) {
            avutil.av_dict_free(audioStream.metadata());
            audioStream.metadata(null);
        }
        videoStream = null;
        audioStream = null;
        // Saved before formatContext is nulled, because the activeStreams entry is removed under
        // this key further down.
        AVFormatContext streamKey = formatContext;
        if (formatContext != null && !formatContext.isNull()) {
            // The context owns a file handle only when it writes to a path and the format is
            // file-based; stream output and AVFMT_NOFILE formats give avio_close nothing to close.
            if (outputStream == null && (outputFormat.flags() & avformat.AVFMT_NOFILE) == 0)
                avformat.avio_close(formatContext.pb());
            avformat.avformat_free_context(formatContext);
            formatContext = null;
        }
        if (scaleContext != null) {
            swscale.sws_freeContext(scaleContext);
            scaleContext = null;
        }
        if (resampleContext != null) {
            swresample.swr_free(resampleContext);
            resampleContext = null;
        }
        // The I/O context and its buffer exist only for stream output, so they are freed after the
        // format context that used them.
        if (outputStream != null) {
            outputStream = null;
            activeStreams.remove(streamKey);
            if (ioContext != null) {
                if (ioContext.buffer() != null) {
                    // The context's current buffer is freed, because FFmpeg may replace the
                    // original buffer while it writes.
                    avutil.av_free(ioContext.buffer());
                    ioContext.buffer(null);
                }
                avutil.av_free(ioContext);
                ioContext = null;
            }
        }
    }
    @Override
    public void release() {
        // The lock is shared by every instance, so releases from separate recorders, finalizer
        // threads included, never run at the same time.
        synchronized (avcodec.class) {
            releaseResources();
        }
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Frees native memory when release was never called; if it was, this call finds every
        // field null and does nothing.
        release();
    }
    // Retained for the life of the process so the native function pointers stay valid; without
    // the natives they stay null and tryLoad reports why.
    static final OutputStreamWriteCallback writeCallback = loadError == null ? new OutputStreamWriteCallback().retainReference() : null;
    static final OutputStreamSeekCallback seekCallback = loadError == null ? new OutputStreamSeekCallback().retainReference() : null;
}
