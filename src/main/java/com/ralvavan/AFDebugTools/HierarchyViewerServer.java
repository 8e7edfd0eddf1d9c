package com.ralvavan.AFDebugTools;

import android.app.Activity;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a debug window server (as used by view hierarchy tools): it only keeps track of
 * the windows added and of the focused one; it opens no socket and serves nothing.
 */
public class HierarchyViewerServer {

    private static HierarchyViewerServer _sinstance;

    private final List<Window> _windows = new ArrayList<Window>();
    private Window _focusedWindow;

    public static synchronized HierarchyViewerServer get(Activity activity) {
        if (_sinstance == null) {
            _sinstance = new HierarchyViewerServer();
        }
        return _sinstance;
    }

    private HierarchyViewerServer() {
    }

    /**
     * Tracks the activity's window (its decor view is not touched, so features may still be
     * requested afterwards).
     */
    public synchronized void addWindow(Activity activity) {
        Window window = activity.getWindow();
        if (!_windows.contains(window)) {
            _windows.add(window);
        }
    }

    public synchronized void removeWindow(Activity activity) {
        Window window = activity.getWindow();
        _windows.remove(window);
        if (_focusedWindow == window) {
            _focusedWindow = null;
        }
    }

    public synchronized void setFocusedWindow(Activity activity) {
        _focusedWindow = activity.getWindow();
    }
}
