/*
 * Stand-in for org.bytedeco.videoinput.videoInput (the videoInput DirectShow camera library, which
 * has Windows natives only), with the members CameraSource calls. It is a camera made of image
 * files: the system property "videoinput.frames" names a directory (its image files, in name order)
 * or a list of image files separated by File.pathSeparator. When it is set, one device named
 * "file camera" is listed; each getPixels serves the next file (cycling), scaled to the size given
 * to setupDevice, as 24-bit pixels in videoInput's conventions (BGR bottom-up unless told
 * otherwise). Without the property no device is listed.
 */
package org.bytedeco.videoinput;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.bytedeco.javacpp.BytePointer;

public class videoInput {

	public static final String FRAMES_PROPERTY = "videoinput.frames";
	private static final String DEVICE_NAME = "file camera";

	private int width, height, next;
	private List<File> frames;

	public static void setVerbose(boolean verbose) {
	}

	public static int listDevices(boolean silent) {
		return System.getProperty(FRAMES_PROPERTY) == null ? 0 : 1;
	}

	public static BytePointer getDeviceName(int deviceID) {
		return deviceID == 0 && listDevices(true) > 0 ? new BytePointer(DEVICE_NAME) : null;
	}

	/**
	 * The rate is ignored, unlike videoInput, which requests it from the device.
	 */
	public void setIdealFramerate(int deviceID, int idealFramerate) {
	}

	public boolean setupDevice(int deviceID, int w, int h, int connection) {
		if (deviceID != 0 || listDevices(true) == 0 || w <= 0 || h <= 0) return false;
		final List<File> files = new ArrayList<File>();
		for (final String name : System.getProperty(FRAMES_PROPERTY).split(File.pathSeparator)) {
			final File file = new File(name);
			final File[] inDir = file.listFiles(File::isFile);
			if (inDir == null) files.add(file);
			else {
				Arrays.sort(inDir);
				files.addAll(Arrays.asList(inDir));
			}
		}
		if (files.isEmpty()) return false;
		frames = files;
		width = w;
		height = h;
		next = 0;
		return true;
	}

	/** The analog video standards VI_NTSC_M (0) to VI_NTSC_433 (17). */
	public boolean setFormat(int deviceID, int format) {
		// This only checks the range, while videoInput also applies the standard to the device.
		return frames != null && format >= 0 && format <= 17;
	}

	/**
	 * Does nothing, unlike videoInput, which opens the device's settings dialog.
	 */
	public void showSettingsWindow(int deviceID) {
	}

	public int getWidth(int deviceID) { return frames == null ? 0 : width; }

	public int getHeight(int deviceID) { return frames == null ? 0 : height; }

	public boolean getPixels(int deviceID, byte[] dstBuffer, boolean flipRedAndBlue, boolean flipImage) {
		if (frames == null) return false;
		final BufferedImage source;
		try {
			source = ImageIO.read(frames.get(next));
		} catch (final IOException e) {
			return false;
		}
		next = (next + 1) % frames.size();
		if (source == null) return false;

		final BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		final Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();

		// top-down BGR; the device delivers bottom-up rows, which flipImage turns top-down
		final byte[] bgr = ((DataBufferByte) frame.getRaster().getDataBuffer()).getData();
		final int row = width * 3;
		for (int y = 0; y < height; y++) {
			final int to = (flipImage ? y : height - 1 - y) * row;
			System.arraycopy(bgr, y * row, dstBuffer, to, row);
			if (flipRedAndBlue) {
				for (int i = to, end = to + row; i < end; i += 3) {
					final byte b = dstBuffer[i];
					dstBuffer[i] = dstBuffer[i + 2];
					dstBuffer[i + 2] = b;
				}
			}
		}
		return true;
	}

	public boolean stopDevice(int deviceID) {
		final boolean open = frames != null;
		frames = null;
		return open;
	}

	public void close() {
		frames = null;
	}
}
