package lib;

/**
 * A source of captured frames (a camera or a screen): list its devices, open one with options,
 * close it, describe it, and grab frames or parts of them.
 */
public interface CaptureSource {

	/** The names of the devices this source can open. */
	String[] listDevices();

	/** Opens the named device with "key=value" options separated by ';'; 1 on success, a negative code otherwise. */
	int open(String device, String options);

	/** Closes the open device; 1 on success, 0 on failure. */
	int close();

	/**
	 * These four strings describe the source; their contents are up to each implementation.
	 */
	String getTitle();

	String getSubtitle();

	String getSource();

	String getDescription();

	/** The frame width. */
	int getWidth();

	/** The frame height. */
	int getHeight();

	/** Grabs a frame and returns the part at x, y of size w x h. */
	ImageCodec grabRegion(int device, int x, int y, int w, int h);

	/** Grabs a whole frame. */
	ImageCodec grabFrame();

	/** The last frame grabbed, or a new one when there is none. */
	ImageCodec lastFrame();
}
