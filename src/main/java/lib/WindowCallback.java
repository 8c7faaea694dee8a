package lib;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * EnumWindows callback of findWindow (Windows only): the first visible window whose title
 * matches sets found to 0 and is positioned by WindowFinder.position; the walk then stops.
 */
final class WindowCallback implements User32.WNDENUMPROC {
    private final AtomicInteger found;
    private final String title;
    private final int equals;
    private final Rect bounds;
    private final boolean moveFlag;
    private final boolean unownedOnly;

    WindowCallback(AtomicInteger found, String title, int equals, Rect bounds, boolean moveFlag, boolean unownedOnly) {
        this.found = found;
        this.title = title;
        this.equals = equals;
        this.bounds = bounds;
        this.moveFlag = moveFlag;
        this.unownedOnly = unownedOnly;
    }

    @Override
    public boolean callback(WinDef.HWND hwnd, Pointer data) {
        // Invisible windows are skipped, and owned windows too when unownedOnly is set; returning
        // true continues the walk.
        if (!User32.INSTANCE.IsWindowVisible(hwnd)
                || (unownedOnly && User32.INSTANCE.GetWindow(hwnd, new WinDef.DWORD(User32.GW_OWNER)) != null)) {
            return true;
        }
        // GetWindowText copies at most 511 chars, so a longer title is compared cut short.
        char[] text = new char[512];
        int length = User32.INSTANCE.GetWindowText(hwnd, text, text.length);
        if (!WindowFinder.matchesTitle(new String(text, 0, length), title, equals)) {
            return true;
        }
        WindowFinder.position(hwnd, bounds, moveFlag);
        // found stays -1 when no window matched.
        found.set(0);
        // false stops EnumWindows at the first match.
        return false;
    }
}
