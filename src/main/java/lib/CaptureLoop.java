/*
 * Runs screen-capture commands for a script host, which grab pixels through
 * ProviderRegistry.getSession(), test them against a loaded image, a colour range or an earlier
 * frame, write results into script variables, and report a hit or miss with
 * ScriptCommands.dispatch. The polling commands share one shape: a deadline of now plus wait,
 * checked only when wait is positive, a loop while Flags.running and host.isActive() hold, an exit
 * once dispatch returns false, and a sleep of poll milliseconds. drawStep routes template searches
 * to matchTemplate or render, and both set the result position to -1 first, so callers treat out.x
 * >= 0 as found.
 */
package lib;

@Meta(id = 9800)
public class CaptureLoop {
	/**
	 * Picks the search by mode: MODE_PLAIN (0) runs matchTemplate and MODE_BLEND (1) runs render,
	 * which line up with the BinaryMode values callers pass; any other mode throws. src is the
	 * captured frame, dst the template, and out receives the match position.
	 */
	static void drawStep(int mode, ImageCodec src, ImageCodec dst, int percent, Bounds out) {
		switch (mode) {
			case DrawMode.MODE_PLAIN:
				matchTemplate(src, dst, percent, out);
				break;
			case DrawMode.MODE_BLEND:
				render(src, dst, percent, out);
				break;
			default:
				throw new UnsupportedOperationException(String.valueOf(mode));
		}
	}

	/**
	 * Searches the screen for the image loaded from directory on each poll and, on a hit, moves
	 * the screen bounds onto the matched area; wait bounds the total time in milliseconds, and
	 * poll is the pause between tries.
	 */
	@Meta(id = 98010)
	public static void captureLoop(
			ScriptRunner host,
			int cx, int cy,
			int truePolicy, int trueArg0,
			int trueArg1, int falsePolicy,
			int falseArg0, int falseArg1,
			@Meta(id = 96011)
			@Range(fallback = 0, max = 0) int capture,
			@Meta(id = 91031)
			@Range(max = 0, fallback = 0) int aux2,
			@Meta(id = 91032)
			@Range(max = 0, fallback = 0) int aux3,
			@Meta(id = 98013)
			@Range(max = 0, fallback = 0) int width,
			@Meta(id = 98014)
			@Range(max = 0, fallback = 0) int height,
			@Meta(id = 91034)
			@Range(min = 8, max = 1) String directory,
			@Meta(id = 91033)
			@Choice(
					type = BinaryMode.class)
			@Range(fallback = 1) int write,
			@Meta(id = 91035)
			@Range(min = 1, fallback = 90, max = 10, scale = 100) int percent,
			@Meta(id = 91011)
			@Range(min = 1, max = 10, fallback = 1000) int poll,
			@Meta(id = 91012)
			@Range(min = 1, max = 0, fallback = 0) int wait
	) throws InterruptedException {
		ImageCodec dst = ScriptVariables.loadImage(directory, null);
		// With wait 0 the deadline is never checked, so the loop runs until dispatch, the host or
		// Flags.running stops it.
		long deadline = System.currentTimeMillis() + wait;
		Box out = new Box();
		while (Flags.running && host.isActive()) {
			if (wait > 0 && System.currentTimeMillis() >= deadline) {
				ScriptCommands.dispatch(host, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
				return;
			}
			ImageCodec frame;
			int offX = ScriptCommands.offsetX(aux2);
			int offY = ScriptCommands.offsetY(aux3);
			// Region choice: an explicit width and height win; otherwise a positive aux2 or aux3
			// grabs from the offset to the bottom-right screen edge, e.g. a screen width of 1920
			// with offX 100 gives a 1820-wide region; otherwise the whole frame is taken.
			if (width > 0 && height > 0) {
				frame = ProviderRegistry.getSession().grabRegion(capture, offX, offY, width, height);
			} else {
				if (aux2 > 0 || aux3 > 0) {
					frame = ProviderRegistry.getSession()
							.grabRegion(
									capture,
									offX,
									offY,
									ProviderRegistry.getSession().getWidth() - offX,
									ProviderRegistry.getSession().getHeight() - offY
							);
				} else {
					frame = ProviderRegistry.getSession().grabFrame();
					// Full-frame coordinates already match the screen, so the offsets from offsetX
					// and offsetY must not be added to the hit.
					offX = 0;
					offY = 0;
				}
			}
			drawStep(write, frame, dst, percent, out);
			if (out.x >= 0) {
				// Hit coordinates are frame-relative, so the capture offset is added back; the box
				// takes the template's size.
				ScriptCommands.getScreen().setBounds(offX + out.x, offY + out.y, dst.getWidth(), dst.getHeight());
			}
			// dispatch returns false to stop polling; the same call reports both hits and misses.
			if (!ScriptCommands.dispatch(host, cx, cy, out.x >= 0, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
				break;
			}
			Thread.sleep(poll);
		}
	}

	/**
	 * Builds an image of the frame pixels selected by mask: an empty image reaching the mask's
	 * largest x and y, cleared, filled through ExpressionParser.applyBlend, then cropped to the
	 * mask's anchor and size, so the result covers only the mask's extent.
	 */
	private static ImageCodec renderRegion(ImageCodec frame, BitGrid mask) {
		ImageCodec out = ImageCodec.createEmpty(mask.getMaxX() + 1, mask.getMaxY() + 1, 256);
		out.getCanvas().clear(0, out.getWidth(), out.getHeight()).flush();
		ExpressionParser.applyBlend(frame, out, mask);
		return ImageMath.crop(out, mask.getAnchorX(), mask.getAnchorY(), mask.width(), mask.height());
	}

	/**
	 * Reads one pixel into target, from the screen at the translated offset when directory is
	 * empty, or from the loaded image otherwise, then reports success; it reports a miss only when
	 * the image cannot be loaded.
	 */
	@Meta(id = 98020)
	public static void captureOnce(
			ScriptRunner host,
			int cx, int cy,
			int truePolicy, int trueArg0,
			int trueArg1, int falsePolicy,
			int falseArg0, int falseArg1,
			@Meta(id = 91034)
			@Range(min = 8, max = 0) String directory,
			@Meta(id = 96011)
			@Range(fallback = 0, max = 0) int capture,
			@Meta(id = 91031)
			@Range(max = 0, fallback = 0) int aux2,
			@Meta(id = 91032)
			@Range(max = 0, fallback = 0) int aux3,
			@Meta(id = 92011)
			@Range(max = 1) String target
	) {
		if (TextScanner.isEmpty(directory)) {
			int pixel = ProviderRegistry.getSession().grabRegion(capture, ScriptCommands.offsetX(aux2), ScriptCommands.offsetY(aux3), 1, 1).getPixel(0, 0);
			// Masking with 0xffffffffL keeps the value unsigned: pixel 0xFF000000, which is
			// -16777216 as an int, is stored as 4278190080.
			ScriptVariables.setVariable(target, (long) pixel & 0xffffffffL);
		} else {
			ImageCodec dst = ScriptVariables.loadImage(directory, null);
			if (dst == null) {
				ScriptCommands.dispatch(host, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
				return;
			}
			// Unlike the screen branch, the image branch uses aux2 and aux3 as image coordinates,
			// without offsetX or offsetY.
			int pixel = dst.getPixel(aux2, aux3);
			ScriptVariables.setVariable(target, (long) pixel & 0xffffffffL);
		}
		ScriptCommands.dispatch(host, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
	}

	/**
	 * Polls a region the size of the loaded image, builds a mask with BoolGrid.combine of image
	 * and frame, grows it into a Region, and stores that Region in target; a non-empty region
	 * counts as a hit.
	 */
	@Experimental
	@Meta(id = 98030)
	public static void captureRegionLoop(
			ScriptRunner host,
			int cx, int cy,
			int truePolicy, int trueArg0,
			int trueArg1, int falsePolicy,
			int falseArg0, int falseArg1,
			@Meta(id = 91034)
			@Range(min = 8, max = 1) String directory,
			@Meta(id = 96011)
			@Range(fallback = 0, max = 0) int capture,
			@Meta(id = 91031)
			@Range(max = 0, fallback = 0) int aux2,
			@Meta(id = 91032)
			@Range(max = 0, fallback = 0) int aux3,
			@Meta(id = 98091)
			@Range(max = 0) String target,
			@Meta(id = 98092)
			@Range(max = 0) String aux5,
			@Meta(id = 91011)
			@Range(min = 1, max = 10, fallback = 1000) int poll,
			@Meta(id = 91012)
			@Range(min = 1, max = 0, fallback = 0) int wait
	) throws InterruptedException {
		ImageCodec dst = ScriptVariables.loadImage(directory, null);
		int offX = ScriptCommands.offsetX(aux2);
		int offY = ScriptCommands.offsetY(aux3);
		// The capture region always has the template's size, so dst must load; the offsets are
		// applied to the grab, while the stored region's offset uses the untranslated aux2 and
		// aux3.
		int width = dst.getWidth();
		int height = dst.getHeight();
		long deadline = System.currentTimeMillis() + wait;
		while (Flags.running && host.isActive()) {
			if (wait > 0 && System.currentTimeMillis() >= deadline) {
				ScriptCommands.dispatch(host, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
				return;
			}
			ImageCodec frame = ProviderRegistry.getSession().grabRegion(capture, offX, offY, width, height);
			BoolGrid mask = BoolGrid.combine(dst, frame);
			Region region = new Region(mask).expandAll(true);
			// aux5 is optional; when set, it also receives the pixels covered by
			// region.combine(1), rendered by renderRegion.
			if (!TextScanner.isEmpty(aux5)) {
				ScriptVariables.setVariable(aux5, renderRegion(frame, region.combine(1)));
			}
			Box out = new Box(aux2, aux3);
			region.offset = out;
			ScriptVariables.setVariable(target, region);
			if (!ScriptCommands.dispatch(host, cx, cy, !region.isEmpty(), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
				break;
			}
			Thread.sleep(poll);
		}
	}

	/**
	 * Watches a region for change against a reference grabbed once before the loop; each poll with
	 * changed pixels stores the pixel array left by Pixels.eraseMatching in last and reports a
	 * hit. A timeout reports a miss and, if dispatch allows, starts a new wait period instead of
	 * ending.
	 */
	@Meta(id = 98040)
	public static void encodeFrames(
			ScriptRunner host,
			int cx, int cy,
			int truePolicy, int trueArg0,
			int trueArg1, int falsePolicy,
			int falseArg0, int falseArg1,
			@Meta(id = 96011)
			@Range(fallback = 0, max = 0) int capture,
			@Meta(id = 91031)
			@Range(max = 0, fallback = 0) int aux2,
			@Meta(id = 91032)
			@Range(max = 0, fallback = 0) int aux3,
			@Meta(id = 98013)
			@Range(max = 0, fallback = 0) int width,
			@Meta(id = 98014)
			@Range(max = 0, fallback = 0) int height,
			@Meta(id = 91033)
			@Choice(
					type = BinaryMode.class)
			@Range(fallback = 1) int write,
			@Meta(id = 91035)
			@Range(min = 1, fallback = 95, max = 10, scale = 100) int percent,
			@Meta(id = 98092)
			@Range(max = 0) String last,
			@Meta(id = 91011)
			@Range(min = 1, max = 1, fallback = 200) int poll,
			@Meta(id = 91012)
			@Range(min = 1, max = 0, fallback = 0) int wait
	) throws InterruptedException {
		int offX = ScriptCommands.offsetX(aux2);
		int offY = ScriptCommands.offsetY(aux3);
		// A non-positive width or height falls back to ScriptCommands.mirrorX or mirrorY of the
		// offset.
		if (width <= 0) width = ScriptCommands.mirrorX(offX);
		if (height <= 0) height = ScriptCommands.mirrorY(offY);
		long deadline = System.currentTimeMillis() + wait;
		// threshold is the smallest changed-pixel count MODE_BLEND accepts, taken from the area
		// and 100 - percent; e.g. a 200x100 region at percent 95 passes 20000 and 5 to
		// applyPercent.
		int threshold = TaskUtil.applyPercent(width * height, 100 - percent);
		// Only MODE_PLAIN derives this value from 128 and 100 - percent; MODE_BLEND uses 0 and
		// filters by changed count instead.
		int fallback = write == DrawMode.MODE_PLAIN ? TaskUtil.applyPercent(128, 100 - percent) : 0;
		// The reference is never refreshed, so every frame is compared with this first capture,
		// and a lasting change reports a hit on each poll.
		ImageCodec reference = ProviderRegistry.getSession().grabRegion(capture, offX, offY, width, height);
		while (Flags.running && host.isActive()) {
			if (wait > 0 && System.currentTimeMillis() >= deadline) {
				if (!ScriptCommands.dispatch(host, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
					return;
				}
				// After a timeout the deadline restarts, so the miss repeats every wait
				// milliseconds while dispatch allows.
				deadline = System.currentTimeMillis() + wait;
			}
			ImageCodec frame = ProviderRegistry.getSession().grabRegion(capture, offX, offY, width, height);
			int[] pixels = frame.toPixels(null, true);
			int changed = Pixels.eraseMatching(
					pixels,
					frame.getWidth(),
					reference.toPixels(null, true),
					reference.getWidth(),
					0,
					0,
					width,
					height,
					fallback,
					fallback,
					fallback,
					false,
					null,
					(byte) 0
			);
			// In MODE_BLEND a change smaller than threshold counts as no change, so only changes
			// of at least threshold pixels report a hit.
			if (changed > 0 && write == DrawMode.MODE_BLEND && changed < threshold) {
				changed = 0;
			}
			if (changed > 0) {
				// Wraps the array as it stands after eraseMatching in a new image of the frame's
				// size and stores it in last.
				ImageCodec captured = ImageCodec.createEmpty(frame.getWidth(), frame.getHeight(), 256);
				captured.withPixels(pixels);
				ScriptVariables.setVariable(last, captured);
				if (!ScriptCommands.dispatch(host, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
					return;
				}
			}
			Thread.sleep(poll);
		}
	}

	/**
	 * Searches for the loaded image on each poll. With vm SLOT_ZERO it reports a single match
	 * through drawStep; any other vm collects matches into cache and passes them to
	 * ImageFactory.query to fill the result written to target.
	 */
	@Meta(id = 98050)
	public static void runTimedCapture(
			ScriptRunner host,
			int cx, int cy,
			int truePolicy, int trueArg0,
			int trueArg1, int falsePolicy,
			int falseArg0, int falseArg1,
			@Meta(id = 96011)
			@Range(fallback = 0, max = 0) int capture,
			@Meta(id = 91031)
			@Range(max = 0, fallback = 0) int aux2,
			@Meta(id = 91032)
			@Range(max = 0, fallback = 0) int aux3,
			@Meta(id = 98013)
			@Range(max = 0, fallback = 0) int width,
			@Meta(id = 98014)
			@Range(max = 0, fallback = 0) int height,
			@Meta(id = 91034)
			@Range(min = 8, max = 1) String directory,
			@Meta(id = 91033)
			@Choice(
					type = BinaryMode.class)
			@Range(fallback = 0) int write,
			@Meta(id = 91035)
			@Range(min = 1, fallback = 90, max = 10, scale = 100) int percent,
			@Meta(id = 91011)
			@Range(min = 1, max = 10, fallback = 1000) int poll,
			@Meta(id = 91012)
			@Range(min = 1, max = 0, fallback = 0) int wait,
			@Meta(id = 98051)
			@Choice(
					type = ExtendedOptions.class)
			@Range(fallback = 0) int vm,
			@Meta(id = 92011)
			@Range(max = 0) String target
	) throws InterruptedException {
		int offX = ScriptCommands.offsetX(aux2);
		int offY = ScriptCommands.offsetY(aux3);
		if (width <= 0) width = ScriptCommands.mirrorX(offX);
		if (height <= 0) height = ScriptCommands.mirrorY(offY);
		ImageCodec dst = ScriptVariables.loadImage(directory, null);
		// out starts at -1, -1, the not-found state, with the template's size; width and height
		// here are the template's, not the capture region's.
		Rect out = new Rect(-1, -1, dst.getWidth(), dst.getHeight());
		long deadline = System.currentTimeMillis() + wait;
		Sequence cache = new ListSequence();
		while (Flags.running && host.isActive()) {
			if (wait > 0 && System.currentTimeMillis() >= deadline) {
				ScriptCommands.dispatch(host, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
				return;
			}
			ImageCodec frame = ProviderRegistry.getSession().grabRegion(capture, offX, offY, width, height);
			// For SLOT_ZERO the result is shifted by the raw aux2 and aux3 only when found, so a
			// miss stores -1, -1 in target.
			if (vm == CaptureOptions.SLOT_ZERO) {
				drawStep(write, frame, dst, percent, out);
				if (out.x >= 0) {
					out.translate(aux2, aux3);
				}
				ScriptVariables.setVariable(target, out);
				if (!ScriptCommands.dispatch(host, cx, cy, out.x >= 0, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
					return;
				}
				Thread.sleep(poll);
			} else {
				// cache is created as a ListSequence and never reassigned, so this cast holds.
				ListSequence matches = (ListSequence) cache;
				switch (write) {
					case DrawMode.MODE_PLAIN:
						{
							int[] framePixels = frame.toPixels(null, true);
							int[] templatePixels = dst.toPixels(null, true);
							int threshold = TaskUtil.applyPercent(255, 100 - percent);
							// Unlike matchTemplate, MatchCollector keeps every matching position
							// in matches instead of writing one into out.
							Rect found = (Rect) PatternMatcher.findBounds(
									templatePixels,
									dst.getWidth(),
									dst.getWidth(),
									dst.getHeight(),
									dst.getBitDepth() > 0,
									new Rect()
							);
							// collects every position where the template matches
							TaskUtil.runParallel(0, frame.getHeight() - found.height + 1, null, new MatchCollector(
									frame.getWidth(),
									found,
									framePixels,
									frame.getWidth(),
									templatePixels,
									dst.getWidth(),
									threshold,
									matches,
									dst.getWidth()
							));
							break;
						}
					case DrawMode.MODE_BLEND:
						ExpressionParser.blendInto(frame, dst, percent, matches);
						break;
					default:
						throw new UnsupportedOperationException(String.valueOf(write));
				}
				// Skipped when target is null or cache is empty, and then out is left as it was;
				// otherwise query receives vm, the frame size, cache and out, and the rectangle it
				// returns is shifted by aux2 and aux3.
				if (target != null && !cache.isEmpty()) {
					((Rect) ImageFactory.query(vm, frame.getWidth(), frame.getHeight(), cache, out)).translate(aux2, aux3);
				}
				ScriptVariables.setVariable(target, out);
				if (!ScriptCommands.dispatch(host, cx, cy, !cache.isEmpty(), truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
					return;
				}
				Thread.sleep(poll);
			}
			// The shared match list is emptied after every poll, whichever branch ran.
			cache.reset();
		}
	}

	/**
	 * Marks frame pixels that fall between colours aux6 and aux7 and reports a hit when any cell
	 * of the mask is set. The frame comes from the screen when directory is null or loads nothing,
	 * or else from the loaded image, cut to aux2, aux3, width and height.
	 */
	@Experimental
	@Meta(id = 98060)
	public static void runColorLoop(
			ScriptRunner host,
			int cx, int cy,
			int truePolicy, int trueArg0,
			int trueArg1, int falsePolicy,
			int falseArg0, int falseArg1,
			@Meta(id = 92021)
			@Range(max = 0) String directory,
			@Meta(id = 96011)
			@Range(fallback = 0, max = 0) int capture,
			@Meta(id = 91031)
			@Range(max = 0, fallback = 0) int aux2,
			@Meta(id = 91032)
			@Range(max = 0, fallback = 0) int aux3,
			@Meta(id = 98013)
			@Range(max = 0, fallback = 0) int width,
			@Meta(id = 98014)
			@Range(max = 0, fallback = 0) int height,
			@Meta(id = 91033)
			@Choice(
					type = DrawMode.class)
			@Range(fallback = 0) int mode,
			@Meta(id = 910391)
			@Range(max = 1)
			@Fallback("AAAAAA")
			String aux6,
			@Meta(id = 910392)
			@Range(max = 1)
			@Fallback("FFFFFF")
			String aux7,
			@Meta(id = 98062)
			@Range(fallback = 0) boolean invert,
			@Meta(id = 98092)
			@Range(max = 0) String outputTarget,
			@Meta(id = 98063)
			@Range(fallback = 1) boolean withDiagonals,
			@Meta(id = 98064)
			@Range(min = 1, max = 0, fallback = 0) int north,
			@Meta(id = 98065)
			@Range(min = 1, max = 0, fallback = 0) int south,
			@Meta(id = 98066)
			@Range(min = 1, max = 0, fallback = 0) int west,
			@Meta(id = 98067)
			@Range(min = 1, max = 0, fallback = 0) int east,
			@Meta(id = 91011)
			@Range(min = 1, max = 10, fallback = 1000) int poll,
			@Meta(id = 91012)
			@Range(min = 1, max = 0, fallback = 0) int wait,
			@Meta(id = 98091)
			@Range(max = 0) String target
	) throws InterruptedException {
		ImageCodec dst = directory == null ? null : ScriptVariables.loadImage(directory, null);
		int offX;
		int offY;
		if (dst == null) {
			offX = ScriptCommands.offsetX(aux2);
			offY = ScriptCommands.offsetY(aux3);
			if (width <= 0) width = ScriptCommands.mirrorX(offX);
			if (height <= 0) height = ScriptCommands.mirrorY(offY);
		} else {
			// For an image source the offsets are image coordinates used as given, and the default
			// size runs to the image's right and bottom edges, e.g. a 640-wide image with aux2 40
			// gives width 600.
			offX = aux2;
			offY = aux3;
			if (width <= 0) width = dst.getWidth() - aux2;
			if (height <= 0) height = dst.getHeight() - aux3;
		}
		int p1 = ScriptCommands.parseColor(aux6);
		int p2 = ScriptCommands.parseColor(aux7);
		long deadline = System.currentTimeMillis() + wait;
		while (Flags.running && host.isActive()) {
			if (wait > 0 && System.currentTimeMillis() >= deadline) {
				ScriptCommands.dispatch(host, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
				return;
			}
			ImageCodec frame;
			if (dst == null) {
				frame = ProviderRegistry.getSession().grabRegion(capture, offX, offY, width, height);
			} else {
				// The whole image is used directly without a crop; the same dst is then tested on
				// every poll.
				if (offX == 0 && offY == 0 && width == dst.getWidth() && height == dst.getHeight()) {
					frame = dst;
				} else {
					frame = ImageMath.crop(dst, offX, offY, width, height);
				}
			}
			BoolGrid mask;
			// Three mask builders: MODE_PLAIN uses BoolGrid.fromColors, MODE_BLEND tests each row
			// in parallel with AnyChannelInRangeRow into a height-by-width array, and MODE_OVERLAY
			// uses BoolGrid.fromPixels with the fixed values 0, 0, 0, 255, 255, 255 before the two
			// colours; any other mode throws IllegalArgumentException.
			switch (mode) {
				case DrawMode.MODE_PLAIN:
					mask = BoolGrid.fromColors(frame, p1, p2, null);
					break;
				case DrawMode.MODE_BLEND:
					{
						int[] pixels = frame.toPixels(null, true);
						boolean[][] cells = new boolean[frame.getHeight()][frame.getWidth()];
						// one task per row, marking the pixels between both colours
						TaskUtil.runParallel(0, frame.getHeight(), null, new AnyChannelInRangeRow(frame.getWidth(), frame.getWidth(), pixels, cells, p1, p2));
						mask = new BoolGrid(cells, null);
						break;
					}
				case DrawMode.MODE_OVERLAY:
					mask = BoolGrid.fromPixels(frame.toPixels(null, true), frame.getWidth(), frame.getWidth(), frame.getHeight(), 0, 0, 0, 255, 255, 255, p1, p2, null);
					break;
				default:
					throw new IllegalArgumentException(Integer.toString(mode));
			}
			// Inverting happens before the emptiness test, so with invert set a hit means some
			// cell was left unmarked by the builder.
			if (invert) {
				mask.invert();
			}
			boolean matched = !mask.isRegionEmpty(mask.getAnchorX(), mask.getAnchorY(), mask.width(), mask.height());
			// On a miss neither outputTarget nor target is written, so they keep values from
			// earlier polls.
			if (matched) {
				if (!TextScanner.isEmpty(outputTarget)) {
					ScriptVariables.setVariable(outputTarget, renderRegion(frame, mask));
				}
				if (!TextScanner.isEmpty(target)) {
					// The region grows by withDiagonals and the four per-side amounts, and its
					// offset is the untranslated aux2, aux3.
					Region region = new Region(mask).expand(withDiagonals, north, south, west, east);
					Box out = new Box(aux2, aux3);
					region.offset = out;
					ScriptVariables.setVariable(target, region);
				}
			}
			if (!ScriptCommands.dispatch(host, cx, cy, matched, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
				break;
			}
			Thread.sleep(poll);
		}
	}

	/**
	 * Searches the screen on each poll for the loaded image with PatternFinder, passing aux6 and
	 * aux7 split into red, green and blue plus a tolerance from the image's larger side, and
	 * stores the hit position, shifted by aux2 and aux3, or -1, -1 in target.
	 */
	@Meta(id = 98080)
	public static void runDrawLoop(
			ScriptRunner host,
			int cx, int cy,
			int truePolicy, int trueArg0,
			int trueArg1, int falsePolicy,
			int falseArg0, int falseArg1,
			@Meta(id = 91034)
			@Range(min = 8, max = 1) String directory,
			@Meta(id = 96011)
			@Range(fallback = 0, max = 0) int capture,
			@Meta(id = 91031)
			@Range(max = 0, fallback = 0) int aux2,
			@Meta(id = 91032)
			@Range(max = 0, fallback = 0) int aux3,
			@Meta(id = 98013)
			@Range(max = 0, fallback = 0) int width,
			@Meta(id = 98014)
			@Range(max = 0, fallback = 0) int height,
			@Meta(id = 910391)
			@Range(max = 1)
			@Fallback("000000")
			String aux6,
			@Meta(id = 910392)
			@Range(max = 1)
			@Fallback("6F6F6F")
			String aux7,
			@Meta(id = 91035)
			@Range(min = 1, fallback = 100, max = 10, scale = 100) int percent,
			@Meta(id = 92011)
			@Range(max = 1) String target,
			@Meta(id = 91011)
			@Range(min = 1, max = 10, fallback = 1000) int poll,
			@Meta(id = 91012)
			@Range(min = 1, max = 0, fallback = 0) int wait
	) throws InterruptedException {
		ImageCodec dst = ScriptVariables.loadImage(directory, null);
		// Template pixels are read once, before the loop, and reused on every poll.
		int[] src = dst.toPixels(null, true);
		int offX = ScriptCommands.offsetX(aux2);
		int offY = ScriptCommands.offsetY(aux3);
		if (width <= 0) width = ScriptCommands.mirrorX(offX);
		if (height <= 0) height = ScriptCommands.mirrorY(offY);
		int p1 = ScriptCommands.parseColor(aux6);
		int p2 = ScriptCommands.parseColor(aux7);
		int r1 = Pixels.red(p1);
		int r2 = Pixels.red(p2);
		int g1 = Pixels.green(p1);
		int g2 = Pixels.green(p2);
		int b1 = p1 & 0xff;
		int b2 = p2 & 0xff;
		Box out = new Box();
		// tolerance scales the template's larger side by 100 - percent; with the default percent
		// of 100, the second argument is 0.
		int tolerance = TaskUtil.applyPercent(Math.max(dst.getWidth(), dst.getHeight()), 100 - percent);
		long deadline = System.currentTimeMillis() + wait;
		while (Flags.running && host.isActive()) {
			if (wait > 0 && System.currentTimeMillis() >= deadline) {
				ScriptCommands.dispatch(host, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
				return;
			}
			ImageCodec frame = ProviderRegistry.getSession().grabRegion(capture, offX, offY, width, height);
			int[] framePixels = frame.toPixels(null, true);
			Rect found = (Rect) PatternMatcher.findBounds(
					src,
					dst.getWidth(),
					dst.getWidth(),
					dst.getHeight(),
					dst.getBitDepth() > 0,
					new Rect()
			);
			// Reset before the parallel search, so a miss shows as out.x < 0 instead of an earlier
			// hit.
			out.setPosition(-1, -1);
			// One task per starting row where the bounds still fit: a 100-row frame and 20-row
			// bounds give rows 0 to 80.
			TaskUtil.runParallel(0, frame.getHeight() - found.height + 1, null, new PatternFinder(
					frame.getWidth(),
					found,
					out,
					framePixels,
					frame.getWidth(),
					src,
					dst.getWidth(),
					tolerance,
					r1,
					g1,
					b1,
					r2,
					g2,
					b2
			));
			if (out.x >= 0) {
				out.translate(aux2, aux3);
			}
			ScriptVariables.setVariable(target, out);
			if (!ScriptCommands.dispatch(host, cx, cy, out.x >= 0, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
				break;
			}
			Thread.sleep(poll);
		}
	}

	@Meta(id = 98090)
	@Disabled
	@Experimental
	public static void unsupportedRun(
			ScriptRunner host,
			int cx, int cy,
			int truePolicy, int trueArg0,
			int trueArg1, int falsePolicy,
			int falseArg0, int falseArg1,
			@Meta(id = 91034)
			@Range(min = 8, max = 1) String directory,
			@Meta(id = 96011)
			@Range(fallback = 0, max = 0) int capture,
			@Meta(id = 91031)
			@Range(max = 0, fallback = 0) int aux2,
			@Meta(id = 91032)
			@Range(max = 0, fallback = 0) int aux3,
			@Range(fallback = 0) int aux4,
			@Meta(id = 98094)
			@Range(min = 1, max = 0, fallback = 0) int aux5,
			@Meta(id = 98095)
			@Range(min = 1, max = 0, fallback = 0) int aux6,
			@Meta(id = 98096)
			@Range(min = 1, max = 0, fallback = 0) int aux7,
			@Meta(id = 91011)
			@Range(min = 1, max = 10, fallback = 1000) int poll,
			@Meta(id = 91012)
			@Range(min = 1, max = 0, fallback = 0) int wait,
			@Meta(id = 98091)
			@Range(max = 0) String target,
			@Meta(id = 98092)
			@Range(max = 0) String outputTarget,
			@Meta(id = 98093)
			@Range(max = 0) String min
	) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Scans src, the frame, for dst, the template, with a tolerance of 255 scaled by 100 -
	 * percent; findBounds gives the template's bounding rectangle, and MatchVisitor writes the
	 * match position into out.
	 */
	private static void matchTemplate(ImageCodec src, ImageCodec dst, int percent, Bounds out) {
		int[] srcPixels = src.toPixels(null, true);
		int[] dstPixels = dst.toPixels(null, true);
		int threshold = TaskUtil.applyPercent(255, 100 - percent);
		Rect found = (Rect) PatternMatcher.findBounds(
				dstPixels,
				dst.getWidth(),
				dst.getWidth(),
				dst.getHeight(),
				dst.getBitDepth() > 0,
				new Rect()
		);
		// out is reused across polls, so it must read -1 before the tasks start; callers test
		// out.x >= 0.
		out.setPosition(-1, -1);
		// one task per row offset at which the template still fits
		TaskUtil.runParallel(0, src.getHeight() - found.height + 1, null, new MatchVisitor(
				src.getWidth(),
				found,
				out,
				srcPixels,
				src.getWidth(),
				dstPixels,
				dst.getWidth(),
				threshold
		));
	}

	/**
	 * Same scan as matchTemplate, but the threshold comes from ExpressionParser.blendAmount over
	 * the template pixels, and MismatchFinder does the row checks.
	 */
	private static void render(ImageCodec src, ImageCodec dst, int percent, Bounds out) {
		int[] dstPixels = dst.toPixels(null, true);
		int threshold = ExpressionParser.blendAmount(dst, dstPixels, percent);
		int[] srcPixels = src.toPixels(null, true);
		Rect found = (Rect) PatternMatcher.findBounds(
				dstPixels,
				dst.getWidth(),
				dst.getWidth(),
				dst.getHeight(),
				dst.getBitDepth() > 0,
				new Rect()
		);
		out.setPosition(-1, -1);
		TaskUtil.runParallel(0, src.getHeight() - found.height + 1, null, new MismatchFinder(
				src.getWidth(),
				found,
				out,
				srcPixels,
				src.getWidth(),
				dstPixels,
				dst.getWidth(),
				threshold
		));
	}
}
