/*
 * Implements the commands of an automation script runner. Each public command pauses, searches the
 * screen, opens a target, logs, speaks or manages a queue of click coordinates, then hands a
 * success flag to dispatch. dispatch applies the matching policy: it aborts, returns false,
 * returns true, or sets the runner's target. The commands share static state: the trace mode, the
 * screen rectangle set by initialize and used by the offset and mirror helpers, one random source
 * and the click queue. Polling commands loop while Flags.running and ctx.isActive() hold and keep
 * going only while dispatch returns true, which happens only under policy 2.
 */
package lib;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinReg;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

/**
 * Script commands. Each annotated public static method implements one command
 * and ends by handing its outcome to {@link #dispatch}.
 */
@Meta(id = 9100)
public class ScriptCommands {

    // --- Static state ---

    private static byte mode = ModeOptions.MODE_NORMAL;

    /**
     * Random source shared by applyOffset and randomToggle.
     */
    private static final RandomSource jitter = new RandomSource();

    /**
     * Screen bounds filled in by initialize. Its origin shifts script coordinates, and its right
     * and bottom edges give the default region sizes, so initialize must run before commands read
     * it.
     */
    private static final Rect screen = new Rect();

    /**
     * Holds int[]{x, y} pairs added by 91091 and taken by 91092 and 91093; release empties it.
     */
    private static Sink clickQueue = new BoundedBlockingQueue();

    // --- Helpers ---

    /** Parses a color given as rgb/rgba/argb/hsv components or as hex digits. */
    public static int parseColor(String s) {
        // Leading and trailing spaces are removed so the comma index test and hex parsing see only
        // the value.
        s = s.trim();
        // A comma at index 3 or 4 marks the component form, following a three-letter name (rgb,
        // hsv) or a four-letter one (rgba, argb); any other string is read as hex digits.
        if (s.length() > 3 && (s.charAt(3) == ',' || s.charAt(4) == ',')) {
            // args[0] holds the format name and the following entries hold its components in the
            // order given.
            String[] args = TextScanner.split(s, ',', 5);
            switch (TextScanner.toLowerCase(args[0].trim())) {
                case "rgb":
                    // rgb takes red, green and blue and has no alpha component.
                    return Pixels.packOpaque(Integer.parseInt(args[1].trim()), Integer.parseInt(args[2].trim()), Integer.parseInt(args[3].trim()));
                // In rgba the alpha comes last, so it is read separately and moved to the first
                // argument of packArgb.
                case "rgba": {
                    int green = Integer.parseInt(args[2].trim());
                    int blue = Integer.parseInt(args[3].trim());
                    int alpha = Integer.parseInt(args[4].trim());
                    return ImageMath.packArgb(alpha, Integer.parseInt(args[1].trim()), green, blue);
                }
                // In argb the components already appear in packArgb's alpha, red, green, blue
                // order.
                case "argb": {
                    int alpha = Integer.parseInt(args[1].trim());
                    int red = Integer.parseInt(args[2].trim());
                    int green = Integer.parseInt(args[3].trim());
                    return ImageMath.packArgb(alpha, red, green, Integer.parseInt(args[4].trim()));
                }
                case "hsv":
                    // Hue is in degrees, while saturation and value are percentages scaled here to
                    // 0..1.
                    float h = Float.parseFloat(args[1].trim());
                    float s2 = Float.parseFloat(args[2].trim()) / 100.0F;
                    float v  = Float.parseFloat(args[3].trim()) / 100.0F;

                    // Saturation or value above 100 percent is rejected, and the message carries
                    // the scaled value; "hsv,10,150,50" reports 1.5.
                    if (s2 > 1.0F || v > 1.0F) {
                        throw new IllegalArgumentException(s2 > 1.0F ? String.valueOf(s2) : String.valueOf(v));
                    }

                    int r = 0, g = 0, b = 0;

                    // Zero saturation gives a gray with all three channels at v*255 rounded; v =
                    // 0.5 gives 127.5 + 0.5 = 128.
                    if (s2 == 0.0F) {
                        int gray = (int) (v * 255.0F + 0.5F);
                        b = gray;
                        g = gray;
                        r = gray;
                    } else {
                        // Hue is reduced to [0, 1) by subtracting its floor, so negative or large
                        // hues wrap, then scaled to a sextant in [0, 6). A hue of -30 gives
                        // -0.0833, then 0.9167, then 5.5.
                        h = h / 360.0F;
                        h = (h - (float) Math.floor(h)) * 6.0F;
                        // f is the position inside the sextant. p, q and t are the low, falling
                        // and rising channel levels that the switch assigns.
                        float f = h - (float) Math.floor(h);
                        float p = v * (1.0F - s2);
                        float q = v * (1.0F - s2 * f);
                        float t = v * (1.0F - s2 * (1.0F - f));

                        // The sextant picks which level each channel gets. For "hsv,90,100,100": h
                        // = 1.5, f = 0.5, p = 0, q = 0.5, so sextant 1 gives r = 128, g = 255, b =
                        // 0.
                        switch ((int) h) {
                            case 0:
                                r = (int) (v * 255.0F + 0.5F);
                                g = (int) (t * 255.0F + 0.5F);
                                b = (int) (p * 255.0F + 0.5F);
                                break;
                            case 1:
                                r = (int) (q * 255.0F + 0.5F);
                                g = (int) (v * 255.0F + 0.5F);
                                b = (int) (p * 255.0F + 0.5F);
                                break;
                            case 2:
                                r = (int) (p * 255.0F + 0.5F);
                                g = (int) (v * 255.0F + 0.5F);
                                b = (int) (t * 255.0F + 0.5F);
                                break;
                            case 3:
                                r = (int) (p * 255.0F + 0.5F);
                                g = (int) (q * 255.0F + 0.5F);
                                b = (int) (v * 255.0F + 0.5F);
                                break;
                            case 4:
                                r = (int) (t * 255.0F + 0.5F);
                                g = (int) (p * 255.0F + 0.5F);
                                b = (int) (v * 255.0F + 0.5F);
                                break;
                            case 5:
                                r = (int) (v * 255.0F + 0.5F);
                                g = (int) (p * 255.0F + 0.5F);
                                b = (int) (q * 255.0F + 0.5F);
                                break;
                        }
                    }

                    return ColorHsv.packRgb(r, g, b);
                default:
                    // An unknown format name fails with the whole input string as the message.
                    throw new IllegalArgumentException(s);
            }
        }

        // Plain hex input such as the default mask "888888" lands here.
        return DataUtils.hexToInt(s.toCharArray(), s.length());
    }

    // --- Dispatch ---

    /**
     * Called at the end of every command with its outcome.
     * Policy 0 saves an optional screenshot and aborts, 1 returns false, 2 returns true, 3 jumps to the given target.
     */
    static boolean dispatch(ScriptRunner ctx, int x, int y, boolean success, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1) {
        // The outcome selects which of the two policies and argument pairs apply.
        int action = success ? truePolicy : falsePolicy;
        // Every dispatch is traced with the position, the outcome, whether a jump is taken and the
        // current mode.
        StepTrace.logAt(x, y, success, action == 3, ScriptCommands.mode);

        switch (action) {
            case 0:
                // The config value picks the abort screenshot: 1 saves the session's last frame, 2
                // grabs a new frame, and any other value saves nothing. The file goes under
                // FMS/pub relative to the working directory.
                switch ((Integer) ScriptConfig.getInstance().getTyped("KEY_1014_AUTO_SHOT", Integer.class)) {
                    case 1:
                        ImageCodec shot = ProviderRegistry.getSession().lastFrame();
                        new File("FMS", "pub").mkdirs();
                        shot.save(FileOps.join(File.separatorChar, new String[] {"FMS", "pub", "KEY_1014_AUTO_SHOT.png"}));
                        break;
                    case 2:
                        shot = ProviderRegistry.getSession().grabFrame();
                        new File("FMS", "pub").mkdirs();
                        shot.save(FileOps.join(File.separatorChar, new String[] {"FMS", "pub", "KEY_1014_AUTO_SHOT.png"}));
                }

                // The exception is thrown whatever the screenshot setting, so policy 0 never
                // returns and ends the command.
                throw new RuntimeException(CacheStore.getString("kmscript", 91001, 1));
            case 1:
                return false;
            case 2:
                return true;
            // A jump sets the runner's target from the matching argument pair and returns false,
            // so polling loops stop after jumping.
            case 3:
                if (success) {
                    ctx.setTarget(trueArg0, trueArg1, 0);
                } else {
                    ctx.setTarget(falseArg0, falseArg1, 0);
                }

                return false;
            default:
                throw new IllegalArgumentException(String.valueOf(action));
        }
    }

    /**
     * Applies random jitter when max is non-zero.
     */
    static int applyOffset(int value, int max) {
        // A zero max leaves the value untouched; otherwise the result comes from randomInt between
        // value and value + max. For ms = 1000 and max = 200, the pause falls within 1000..1200 as
        // bounded by RandomSource.
        return max == 0 ? value : jitter.randomInt(value, value + max);
    }

    /**
     * Returns the shared rectangle itself, so any change a caller makes to it shifts every later
     * offset and mirror.
     */
    static Rect getScreen() {
        return screen;
    }

    /**
     * Converts a script x, given relative to the screen origin, to an absolute x.
     */
    static int offsetX(int x) {
        return x + screen.x;
    }

    /**
     * Wraps a value in single quotes so it is passed as one literal argument.
     */
    private static String quoteArgument(Object value) {
        // POSIX shell quoting: each embedded quote becomes '\'' (close, escaped quote, reopen), so
        // it's turns into 'it'\''s'. A null value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    static int offsetY(int y) {
        return y + screen.y;
    }

    /**
     * Distance from x to the screen's right edge, used as the width when none is given. With
     * screen x 0 and width 1920, x = 100 gives 1820.
     */
    static int mirrorX(int x) {
        return screen.x + screen.width() - x;
    }

    /**
     * Same as mirrorX for the bottom edge, used as the default height.
     */
    static int mirrorY(int y) {
        return screen.y + screen.height() - y;
    }

    /**
     * The grid's extent as an image: its set cells opaque white, the others transparent.
     */
    private static ImageCodec toImage(BitGrid grid) {
        int width = grid.width();
        int height = grid.height();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Cells are read relative to the grid's anchor, so the image's top-left pixel is
                // the anchor cell.
                if (grid.getPixel(grid.getAnchorX() + x, grid.getAnchorY() + y)) {
                    // Unset cells keep the array's default 0, which is fully transparent.
                    pixels[y * width + x] = 0xFFFFFFFF;
                }
            }
        }

        return ImageCodec.createEmpty(width, height, 256).withPixels(pixels);
    }

    // --- Lifecycle ---

    public static void reset() {
        ScriptVariables.reset();
    }

    /**
     * Sets the screen bounds from the capture provider and loads options.
     */
    public static void initialize() {
        // Options load before the bounds are set. The screen origin is always 0,0 and its size
        // comes from the capture session.
        ScriptVariables.loadOptions();
        screen.setBounds(0, 0, ProviderRegistry.getSession().getWidth(), ProviderRegistry.getSession().getHeight());
    }

    /**
     * Clears the cached entry, empties the click queue and resets the mode.
     */
    public static void release() {
        // Also drops queued clicks and the mode, so a following run starts without coordinates
        // from the previous one.
        ScriptVariables.clearCachedEntry();
        clickQueue.clear();
        ScriptCommands.mode = ModeOptions.MODE_NORMAL;
    }

    public static void clearCache() {
        Counters.reset();
    }

    // --- Flow Control commands ---

    // 91010 Pause And Step

    @Meta(id = 91010)
    @SneakyThrows
    public static void pauseAndStep(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 91011) @Range(fallback = 1000, max = 1) int ms, @Meta(id = 91012) @Range(fallback = 0, max = 0) int max) {
        // Skips the wait when ms is zero or less, since Object.wait(0) would block until notified.
        // A notify on the class monitor, or a spurious wakeup, can end the pause early.
        if (ms > 0) {
            synchronized (ScriptCommands.class) {
                // wait needs the monitor held, which the synchronized block provides.
                // @SneakyThrows lets InterruptedException pass unchecked.
                ScriptCommands.class.wait(applyOffset(ms, max));
            }
        }

        // The pause always reports success.
        dispatch(ctx, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    // 91020 Open Target

    @Meta(id = 91020)
    @Sensitive
    @SneakyThrows
    public static void openTarget(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 91034) @Sensitive @Range(max = 1) String target, @Meta(id = 91022) @Range(max = 0) String options) {
        String target2;

        // "reg,<root>,<key>,<value>" targets are read from the registry and resolved again
        while ((target2 = (String) ScriptVariables.resolveValue(target, null)).startsWith("reg,")) {
            String[] args = TextScanner.split(target2, ',', 4);
            WinReg.HKEY root;

            // Only HKEY_LOCAL_MACHINE is named explicitly; any other root text reads from
            // HKEY_CURRENT_USER.
            switch (args[1]) {
                case "HKEY_LOCAL_MACHINE":
                    root = WinReg.HKEY_LOCAL_MACHINE;
                    break;
                default:
                    root = WinReg.HKEY_CURRENT_USER;
            }

            // The registry string becomes the new target and is resolved again, so a value that
            // itself starts with "reg," is followed in turn.
            target = Advapi32Util.registryGetStringValue(root, args[2], args[3]);
        }

        // For a script file, dispatch runs first with both policies fixed at 1, so it only traces
        // and the configured policies are ignored; then the options are applied and the script is
        // opened.
        if (ScriptArchive.isScriptFile(target2)) {
            dispatch(ctx, cx, cy, true, 1, 0, 0, 1, 0, 0);
            ScriptVariables.applyOptions(options);
            ScriptRunner.openPath(FileOps.toNativeSeparators(target2));

        } else if (Url.isAbsolute(target2)) {
            // browse throws on failure, and @SneakyThrows passes that on, so the dispatch below is
            // reached only after the browser call succeeds and always reports success.
            Desktop.getDesktop().browse(new URI(target2));
            dispatch(ctx, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);

        } else {
            String cmd;
            String opts;

            // When the low byte of osCode is 4, the target goes through cmd.exe's start with an
            // empty title argument. Otherwise the target itself is the command and a trailing & is
            // appended.
            if ((OsInfo.osCode() & 255) == 4) {
                cmd = "cmd.exe";
                opts = "/c start \"\" " + FileOps.toNativeSeparators(target2) + (options == null ? "" : " " + options);

            } else {
                cmd = target2;
                opts = options == null ? "&" : options + " &";
            }

            int status = OsInfo.run(cmd + " " + opts);
            // Success means run returned a status of 0 or more.
            dispatch(ctx, cx, cy, status >= 0, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
        }
    }

    // 91030 Search For Image

    @Meta(id = 91030)
    public static void waitForImage(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 96011) @Range(fallback = 0, max = 0) int device, @Meta(id = 91031) @Range(max = 0, fallback = 0) int x, @Meta(id = 91032) @Range(max = 0, fallback = 0) int y, @Meta(id = 91034) @Range(min = 8, max = 1) String name, @Meta(id = 91033) @Choice(type = BinaryMode.class) @Range(fallback = 1) int op, @Meta(id = 91035) @Range(min = 1, max = 10, fallback = 90, scale = 100) int tolerance, @Meta(id = 91011) @Range(min = 1, max = 0, fallback = 300) int min) throws InterruptedException {
        // The template loads once. The search region has its size and sits at x, y shifted by the
        // screen origin.
        ImageCodec image = ScriptVariables.loadImage(name, null);
        Box result = new Box();
        int x2 = offsetX(x);
        int y2 = offsetY(y);
        int width = image.getWidth();
        int height = image.getHeight();

        while (Flags.running && ctx.isActive()) {
            ImageCodec screenshot = ProviderRegistry.getSession().grabRegion(device, x2, y2, width, height);
            // drawStep fills result, and a non-negative x means the template was found under the
            // given mode and tolerance.
            CaptureLoop.drawStep(op, screenshot, image, tolerance, result);
            boolean visible = result.x >= 0;

            // Only policy 2 keeps polling; the other policies return false, jump, or throw.
            if (!dispatch(ctx, cx, cy, visible, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
                break;
            }

            // Waits min milliseconds between grabs. The loop also ends, without a final dispatch,
            // once Flags.running or ctx.isActive() turns false.
            Thread.sleep(min);
        }
    }

    // 91039 Search For Pixel Color

    @Meta(id = 91039)
    public static void waitForPixelColor(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 96011) @Range(fallback = 0, max = 0) int device, @Meta(id = 91031) @Range(max = 0, fallback = 0) int x, @Meta(id = 91032) @Range(max = 0, fallback = 0) int y, @Meta(id = 98013) @Range(max = 0, fallback = 0) int width, @Meta(id = 98014) @Range(max = 0, fallback = 0) int height, @Meta(id = 910391) @Range(max = 1) @Fallback(value = "000000") String color, @Meta(id = 910392) @Range(max = 1) @Fallback(value = "888888") String mask, @Meta(id = 91011) @Range(min = 1, max = 0, fallback = 300) int min) throws InterruptedException {
        // Both the color and the mask accept any format parseColor handles.
        int colorValue = parseColor(color);
        int maskValue = parseColor(mask);

        int r  = Pixels.red(colorValue);
        int g  = Pixels.green(colorValue);
        // Blue is the low byte, taken directly.
        int b  = colorValue & 255;
        int r2 = Pixels.red(maskValue);
        int g2 = Pixels.green(maskValue);
        int b2 = maskValue & 255;

        int x2 = offsetX(x);
        int y2 = offsetY(y);
        // A width or height of zero or less extends the region to the screen's right or bottom
        // edge.
        if (width <= 0) {
            width = mirrorX(x2);
        }

        if (height <= 0) {
            height = mirrorY(y2);
        }

        while (Flags.running && ctx.isActive()) {
            ImageCodec screenshot = ProviderRegistry.getSession().grabRegion(device, x2, y2, width, height);
            boolean match = true;
            int[] pixels = screenshot.toPixels(null, true);

            for (int count = pixels.length, k = 0; k < count; k++) {
                int p = pixels[k];

                // Every pixel must fall inside the box set by color and mask; the first miss ends
                // the scan. An empty pixel array counts as a match.
                if (!Pixels.inRgbBox(p, r, g, b, r2, g2, b2)) {
                    match = false;
                    break;
                }
            }

            if (!dispatch(ctx, cx, cy, match, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
                break;
            }

            Thread.sleep(min);
        }
    }

    // 91040 Search For Window

    @Meta(id = 91040)
    @SneakyThrows
    public static void findWindow(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 91041) @Range(max = 1) String title, @Meta(id = 91042) @Choice(type = TitleMatchOptions.class) @Range(fallback = 4) int equals, @Meta(id = 91043) @Range(fallback = 1) boolean moveFlag, @Meta(id = 91044) @Range(fallback = 1) boolean owned2, @Meta(id = 91033) @Choice(type = WindowSearchOptions.class) @Range(fallback = 1) int op, @Meta(id = 91011) @Range(min = 1, max = 0, fallback = 1000) int min) {
        // The title is resolved once, before the loop, so variable changes during polling are not
        // seen.
        String title2 = (String) ScriptVariables.resolveValue(title, null);

        while (Flags.running && ctx.isActive()) {
            int testValue;
            switch (op) {
                // The finder path reports success as 0 and failure as -1, matching the enumeration
                // path's convention.
                case WindowSearchOptions.SEARCH_FINDER:
                    testValue = WindowFinder.findAndPosition(title2, equals, screen, moveFlag, owned2) ? 0 : -1;
                    break;
                default:
                    // found starts at -1, so a callback that never writes 0 yields failure. The
                    // AtomicInteger serves as a holder the callback can write to.
                    AtomicInteger found = new AtomicInteger(-1);
                    User32.INSTANCE.EnumWindows(new WindowCallback(found, title2, equals, screen, moveFlag, owned2), null);
                    testValue = found.get();
            }

            boolean success = testValue == 0;

            if (!dispatch(ctx, cx, cy, success, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1)) {
                break;
            }

            Thread.sleep(min);
        }
    }

    // --- Action commands ---

    // 91050 Log Message

    @Meta(id = 91050)
    public static void logMessage(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 91051) @Range(max = 1) String format, @Meta(id = 91052) @Range(max = 0) String a1, @Meta(id = 91053) @Range(max = 0) String a2) {
        // The log label comes from the string cache, and the message is logged at level 2 with up
        // to two resolved arguments.
        String label = CacheStore.getString("kmscript", 91050, 1);
        Object formatValue = ScriptVariables.resolveValue(format, null);
        Object firstValue = ScriptVariables.resolveValue(a1, null);
        Object secondValue = ScriptVariables.resolveValue(a2, null);

        Log.log((byte) 2, label, formatValue, firstValue, secondValue);
        dispatch(ctx, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    // 91055 Unsupported

    @Meta(id = 91055)
    @Disabled
    public static void unsupported(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 91051) @Range(max = 1) String format, @Meta(id = 91052) @Range(max = 0) String a1, @Meta(id = 91053) @Range(max = 0) String a2) {
        // Disabled command: any call fails immediately.
        throw new UnsupportedOperationException();
    }

    // 91060 Take Screenshot

    @Meta(id = 91060)
    public static void saveScreenshot(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 92021) @Range(max = 0) String inputVar, @Meta(id = 96011) @Range(fallback = 0, max = 0) int device, @Meta(id = 91031) @Range(max = 0, fallback = 0) int x, @Meta(id = 91032) @Range(max = 0, fallback = 0) int y, @Meta(id = 98013) @Range(max = 0, fallback = 0) int width, @Meta(id = 98014) @Range(max = 0, fallback = 0) int height, @Meta(id = 91065) @Range(max = 1) @Fallback(value = "pub/debug.png") String filename) {
        ImageCodec screenshot;

        // With no input variable, a screen region is grabbed, sized like in waitForPixelColor.
        if (TextScanner.isEmpty(inputVar)) {
            int x2 = offsetX(x);
            int y2 = offsetY(y);
            if (width <= 0) {
                width = mirrorX(x2);
            }

            if (height <= 0) {
                height = mirrorY(y2);
            }

            screenshot = ProviderRegistry.getSession().grabRegion(device, x2, y2, width, height);

        } else {
            // Regions are combined and sparse grids converted to white-on-transparent images; any
            // other value is cast to ImageCodec.
            Object input = ScriptVariables.resolveValue(inputVar, null);

            if (input instanceof Region) {
                screenshot = toImage(((Region) input).combine(1));
            } else if (input instanceof SparseBitGrid) {
                screenshot = toImage((SparseBitGrid) input);
            } else {
                screenshot = (ImageCodec) input;
            }

            // Crops the variable's image using x and y as given, with no screen offset. A positive
            // width or height is used as is; otherwise x or y is subtracted from the full size. An
            // 800x600 image with x = 100 and width 0 is cropped from x 100 at width 700.
            if (width > 0 || height > 0 || x > 0 || y > 0) {
                int secondWidth  = screenshot.getWidth();
                int secondHeight = screenshot.getHeight();

                if (width > 0) {
                    secondWidth = width;

                } else if (x > 0) {
                    secondWidth -= x;
                }

                if (height > 0) {
                    secondHeight = height;

                } else if (y > 0) {
                    secondHeight -= y;
                }

                screenshot = ImageMath.crop(screenshot, x, y, secondWidth, secondHeight);
            }
        }

        if (screenshot != null) {
            // A name containing "$" and no separator stores the image in that variable instead of
            // writing a file.
            if (!filename.contains(File.separator) && filename.contains("$")) {
                ScriptVariables.setVariable(filename, screenshot);

            } else {
                String filename2 = FileOps.toNativeSeparators(filename);
                File baseDir = new File(ConfigStore.getConfigDirectory(), "FMS");
                File target = new File(baseDir, filename2);

                // The target file must lie within the FMS folder of the config directory;
                // otherwise the command fails with the absolute path.
                if (!FileOps.isWithin(baseDir, target, true)) {
                    throw new IllegalArgumentException(target.getAbsolutePath());
                }

                target.getParentFile().mkdirs();
                screenshot.save(target.getAbsolutePath());
            }
        }

        // The screenshot is null only when the input variable resolved to null, and then the
        // outcome is false.
        dispatch(ctx, cx, cy, screenshot != null, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    // 91070 Random Choice

    @Meta(id = 91070)
    public static void randomToggle(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 91071) @Range(max = 0, fallback = 0) int base, @Meta(id = 91072) @Range(max = 1, fallback = 100) int max, @Meta(id = 92011) @Range(max = 0) String outputVar) {
        // The value drawn is bounded by base and base + max as randomInt defines.
        int value = jitter.randomInt(base, base + max);

        if (TextScanner.isEmpty(outputVar)) {
            // Without an output variable, the outcome is whether the value is odd. Java's % keeps
            // the sign, so an odd negative value counts as false.
            dispatch(ctx, cx, cy, value % 2 == 1, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
        } else {
            ScriptVariables.setVariable(outputVar, value);
            dispatch(ctx, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
        }
    }

    // 91075 Set Mode

    @Meta(id = 91075)
    public static void setMode(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 91033) @Range(fallback = 1) @Choice(type = ModeOptions.class) byte newMode) {
        // The new mode is read by every later dispatch trace and by 91091, and lasts until release
        // or another setMode.
        ScriptCommands.mode = newMode;
        dispatch(ctx, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    // 91080 Speak Message

    @Meta(id = 91080)
    @SneakyThrows
    public static void speak(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 91081) @Range(max = 1, min = 3) @Fallback(value = "cmn") String lang, @Meta(id = 91051) @Range(max = 1) String format, @Meta(id = 91052) @Range(max = 0) String a1, @Meta(id = 91053) @Range(max = 0) String a2) {
        // The speech program is looked up at one fixed path; if it is not executable, the command
        // reports failure without running anything.
        File cmd = new File("/bin/espeak-ng");

        if (!cmd.canExecute()) {
            dispatch(ctx, cx, cy, false, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);

        } else {
            // Amplitude 160 and pitch 50 are fixed. The voice and every spoken text are
            // shell-quoted, so each is passed as one argument.
            String opts = "-a 160 -p 50 -v " + quoteArgument(lang);
            int status = OsInfo.run(cmd.getAbsolutePath() + " " + opts + " " + quoteArgument(ScriptVariables.resolveValue(format, null)));

            // The extra texts are spoken only when the first run succeeded and they are non-empty;
            // their own statuses do not affect the outcome.
            if (status >= 0 && !TextScanner.isEmpty(a1)) {
                OsInfo.run(cmd.getAbsolutePath() + " " + opts + " " + quoteArgument(ScriptVariables.resolveValue(a1, null)));
            }

            if (status >= 0 && !TextScanner.isEmpty(a2)) {
                OsInfo.run(cmd.getAbsolutePath() + " " + opts + " " + quoteArgument(ScriptVariables.resolveValue(a2, null)));
            }

            dispatch(ctx, cx, cy, status >= 0, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
        }
    }

    // 91091 Queue Click

    @Meta(id = 91091)
    public static void retryWhileEmpty(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1) {
        // The command's own position is queued, for replay later by 91092.
        clickQueue.add(new int[] {cx, cy});

        // With tracing on and a jump configured, an extra non-jump entry is logged before dispatch
        // logs the jump.
        if (ScriptCommands.mode == ModeOptions.MODE_TRACE_CALLS && truePolicy == 3) {
            StepTrace.logAt(cx, cy, true, false, ModeOptions.MODE_NORMAL);
        }

        dispatch(ctx, cx, cy, true, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    // 91092 Unqueue Click

    @Meta(id = 91092)
    public static void replayClick(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1) {
        // poll yields null when the queue is empty.
        int[] coords = (int[]) clickQueue.poll();

        if (coords != null) {
            // Under true policy 3 the jump made in dispatch sets the target again, replacing this
            // queued position.
            ctx.setTarget(coords[0], coords[1], 1);
        }

        dispatch(ctx, cx, cy, coords != null, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }

    // 91093 Dequeue Clicks

    @Meta(id = 91093)
    public static void repeatWhileQueued(ScriptRunner ctx, int cx, int cy, int truePolicy, int trueArg0, int trueArg1, int falsePolicy, int falseArg0, int falseArg1, @Meta(id = 93034) @Range(min = 1, fallback = 1, max = 1) int count) {
        boolean allPresent = true;

        // Polls exactly count times and stops at the first empty result; entries removed before
        // that stay removed. A count of zero or less polls nothing and reports true.
        while (--count >= 0) {
            if (clickQueue.poll() == null) {
                allPresent = false;
                break;
            }
        }

        dispatch(ctx, cx, cy, allPresent, truePolicy, trueArg0, trueArg1, falsePolicy, falseArg0, falseArg1);
    }
}
