/*
 * Captures frames from a local camera through the videoInput library and hands them out as cropped
 * ImageCodec images. open parses the option string, finds the device whose name matches exactly,
 * and sets the frame rate, size and video format. It then allocates a byte-backed BufferedImage.
 * The size getters, the grabs and close all use the grabber and device index that open sets, so
 * open must succeed first. Each grab copies raw pixels into that one reused buffer, decodes and
 * crops it, and publishes the result in a volatile field that lastFrame reads.
 */
package lib;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.bytedeco.videoinput.videoInput;

/**
 * Camera capture source backed by videoInput; getWidth and getHeight return the frame width and height.
 */
public final class CameraSource implements CaptureSource {
    /**
     * Stays -1 until open finds a device with the requested name, and open returns an error code
     * while it is still negative.
     */
    private int deviceIndex = -1;
    private videoInput grabber;
    private int frameRate;
    /**
     * One buffer is reused by every grab; its size is fixed in open from what the device reports.
     */
    private BufferedImage imageBuffer;
    /**
     * Volatile so a thread calling lastFrame sees the most recent crop written by grabRegion.
     */
    private volatile ImageCodec latestFrame;

    @Override // lib.CaptureSource
    public final String[] listDevices() {
        videoInput.setVerbose(false);
        // Names are read by the same index that open later matches against and stores in
        // deviceIndex.
        int numDevices = videoInput.listDevices(true);
        String[] devices = new String[numDevices];
        for (int i = 0; i < numDevices; i++) {
            devices[i] = videoInput.getDeviceName(i).getString();
        }
        return devices;
    }

    @Override // lib.CaptureSource
    public final int open(String device, String options) {
        try {
            MutableTable cfg = new JsonMap();
            // Splits the options on ';' into cfg; each value read below falls back to its default
            // when its key is absent, e.g. a missing fps stays -1 and no frame rate is requested.
            OptionsLookup.parseQuery(options, 16, ';', null, null, true, null, cfg);
            this.frameRate = ((Integer) DataUtils.convertLike(OptionsLookup.getFirstValue(cfg, "fps", 0), -1)).intValue();
            int width = ((Integer) DataUtils.convertLike(OptionsLookup.getFirstValue(cfg, "w", 0), 640)).intValue();
            int height = ((Integer) DataUtils.convertLike(OptionsLookup.getFirstValue(cfg, "h", 0), 480)).intValue();
            String format = (String) DataUtils.convertLike(OptionsLookup.getFirstValue(cfg, "fmt", 0), null);
            boolean settings = ((Boolean) DataUtils.convertLike(OptionsLookup.getFirstValue(cfg, "setup", 0), false)).booleanValue();
            int numDevices = videoInput.listDevices(true);
            int i = 0;
            // Linear search by exact device name; the first match wins, and a name that is not
            // found leaves deviceIndex negative.
            while (true) {
                if (i >= numDevices) {
                    break;
                }
                if (!device.equals(videoInput.getDeviceName(i).getString())) {
                    i++;
                } else {
                    this.deviceIndex = i;
                    break;
                }
            }
            if (this.deviceIndex < 0) {
                return -1224;
            }
            this.grabber = new videoInput();
            // The rate is requested before setupDevice opens the device; zero or a negative value
            // leaves the device's own rate.
            if (this.frameRate > 0) {
                this.grabber.setIdealFramerate(this.deviceIndex, this.frameRate);
            }
            if (!this.grabber.setupDevice(this.deviceIndex, width, height, -1)) {
                return -1204;
            }
            int codec;
            // Every known name, "VI_NTSC_M" (code 0) too, triggers setFormat; an unknown one (-1) does not.
            if (format != null && (codec = format.equals("VI_NTSC_M") ? 0
                    : format.equals("VI_PAL_B") ? 1
                    : format.equals("VI_PAL_D") ? 2
                    : format.equals("VI_PAL_G") ? 3
                    : format.equals("VI_PAL_H") ? 4
                    : format.equals("VI_PAL_I") ? 5
                    : format.equals("VI_PAL_M") ? 6
                    : format.equals("VI_PAL_N") ? 7
                    : format.equals("VI_PAL_NC") ? 8
                    : format.equals("VI_SECAM_B") ? 9
                    : format.equals("VI_SECAM_D") ? 10
                    : format.equals("VI_SECAM_G") ? 11
                    : format.equals("VI_SECAM_H") ? 12
                    : format.equals("VI_SECAM_K") ? 13
                    : format.equals("VI_SECAM_K1") ? 14
                    : format.equals("VI_SECAM_L") ? 15
                    : format.equals("VI_NTSC_M_J") ? 16
                    : format.equals("VI_NTSC_433") ? 17 : -1) >= 0
                    && !this.grabber.setFormat(this.deviceIndex, codec)) {
                // The device was already set up at this point, so it is stopped before the error
                // is returned.
                this.grabber.stopDevice(this.deviceIndex);
                return -1000;
            }
            // Sized from the dimensions the device reports after setup, not from the requested w
            // and h; type 5 is TYPE_3BYTE_BGR, whose DataBufferByte grabRegion writes into
            // directly.
            this.imageBuffer = new BufferedImage(getWidth(), getHeight(), 5);
            // The setup option only opens the device settings window; the result is 1 either way.
            if (settings) {
                this.grabber.showSettingsWindow(this.deviceIndex);
                return 1;
            }
            return 1;
        } catch (Exception ex) {
            Log.log((byte) 4, ex);
            return -122;
        }
    }

    @Override // lib.CaptureSource
    public final int close() {
        try {
            // If open never created a grabber this throws, and the catch reports 0.
            this.grabber.stopDevice(this.deviceIndex);
            this.grabber.close();
            return 1;
        } catch (Exception ex) {
            Log.log((byte) 4, ex);
            return 0;
        }
    }

    @Override // lib.CaptureSource
    public final String getTitle() {
        return SourceType.type;
    }

    @Override // lib.CaptureSource
    public final String getSubtitle() {
        return videoInput.getDeviceName(this.deviceIndex).getString();
    }

    @Override // lib.CaptureSource
    public final String getSource() {
        return "0.1995";
    }

    @Override // lib.CaptureSource
    public final String getDescription() {
        return "1";
    }

    @Override // lib.CaptureSource
    public final int getWidth() {
        return this.grabber.getWidth(this.deviceIndex);
    }

    @Override // lib.CaptureSource
    public final int getHeight() {
        return this.grabber.getHeight(this.deviceIndex);
    }

    @Override // lib.CaptureSource
    public final ImageCodec grabRegion(int camera, int x, int y, int w, int h) {
        // Copies the raw frame straight into imageBuffer's backing byte array, so the buffer's
        // contents are overwritten on every grab.
        this.grabber.getPixels(this.deviceIndex, ((DataBufferByte) this.imageBuffer.getRaster().getDataBuffer()).getData(), false, true);
        RasterImage base = (RasterImage) ImageCodec.decode(this.imageBuffer);
        // Only the x, y, w, h region is kept, and it becomes the frame that lastFrame returns.
        this.latestFrame = ImageMath.crop(base, x, y, w, h);
        return this.latestFrame;
    }

    @Override // lib.CaptureSource
    public final ImageCodec grabFrame() {
        return grabRegion(0, 0, 0, getWidth(), getHeight());
    }

    @Override // lib.CaptureSource
    public final ImageCodec lastFrame() {
        if (this.latestFrame == null) {
            // Grabs once on first use, so the first call returns a fresh frame instead of null.
            grabFrame();
        }
        return this.latestFrame;
    }
}
