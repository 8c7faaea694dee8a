package lib;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Window search of findWindow (Windows only, through User32): finds a window by its title,
 * brings it to the front when asked and makes its rectangle the script's screen.
 */
final class WindowFinder {
    private WindowFinder() {
    }

    /**
     * An exact title is looked up directly, any other comparison walks the top-level windows.
     */
    static boolean findAndPosition(String title, int equals, Rect screen, boolean moveFlag, boolean unownedOnly) {
        // This path checks neither visibility nor owner, so unownedOnly applies only to the walk.
        if (equals == TitleMatchOptions.TITLE_EQUALS) {
            WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, title);
            if (hwnd == null) {
                return false;
            }
            position(hwnd, screen, moveFlag);
            return true;
        }
        AtomicInteger found = new AtomicInteger(-1);
        // EnumWindows runs the callback on this thread and returns afterwards, so found is final
        // here.
        User32.INSTANCE.EnumWindows(new WindowCallback(found, title, equals, screen, moveFlag, unownedOnly), null);
        return found.get() == 0;
    }

    static void position(WinDef.HWND hwnd, Rect screen, boolean moveFlag) {
        // Restoring first makes a minimized window report its normal rectangle below, not its
        // minimized one.
        if (moveFlag) {
            User32.INSTANCE.ShowWindow(hwnd, WinUser.SW_RESTORE);
            User32.INSTANCE.SetForegroundWindow(hwnd);
        }
        WinDef.RECT rect = new WinDef.RECT();
        User32.INSTANCE.GetWindowRect(hwnd, rect);
        // RECT holds edges: left 100, right 900 gives width 800.
        screen.setBounds(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
    }

    /**
     * Compares by TitleMatchOptions; in TITLE_WILDCARD a '*' in the pattern stands for any text.
     */
    static boolean matchesTitle(String text, String pattern, int equals) {
        switch (equals) {
            case TitleMatchOptions.TITLE_EQUALS:
                // All comparisons are case-sensitive.
                return text.equals(pattern);
            case TitleMatchOptions.TITLE_STARTS_WITH:
                return text.startsWith(pattern);
            case TitleMatchOptions.TITLE_ENDS_WITH:
                return text.endsWith(pattern);
            case TitleMatchOptions.TITLE_CONTAINS:
                return text.contains(pattern);
            default:
                StringBuilder regex = new StringBuilder();
                // The -1 limit keeps trailing empty parts: "a*" gives parts "a" and "", so the
                // match is any text starting with a.
                for (String part : pattern.split("\\*", -1)) {
                    // Each part is quoted, so regex characters in the title match literally. A
                    // leading "*" yields an empty quoted part that still counts as content, so
                    // ".*" goes before the next part.
                    regex.append(regex.length() == 0 ? "" : ".*").append(java.util.regex.Pattern.quote(part));
                }
                // matches needs the whole title, so "a*b" does not match "xab".
                return text.matches(regex.toString());
        }
    }
}
