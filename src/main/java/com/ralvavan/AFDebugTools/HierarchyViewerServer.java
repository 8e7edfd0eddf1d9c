package com.ralvavan.AFDebugTools;

import android.app.Activity;

/**
 * Stand-in for a debug window server (as used by view hierarchy tools): it opens no socket and
 * serves nothing, so the windows it is given are not kept.
 */
public class HierarchyViewerServer {

    private static HierarchyViewerServer _sinstance;

    /**
     * One instance per process; the activity argument is not used.
     */
    public static synchronized HierarchyViewerServer get(Activity activity) {
        if (_sinstance == null) {
            _sinstance = new HierarchyViewerServer();
        }
        return _sinstance;
    }

    private HierarchyViewerServer() {
    }

    /**
     * These three do nothing with the activity passed.
     */
    public void addWindow(Activity activity) {
    }

    public void removeWindow(Activity activity) {
    }

    public void setFocusedWindow(Activity activity) {
    }
}
