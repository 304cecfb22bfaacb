// Stand-in for org.opencv.OpenCV (the OpenCV Android loader, not available here: it only
// loads native libraries). Written from the caller MainActivity. Nothing native is needed
// by the stand-in decoder, so initialising only records that it happened.
package org.opencv;

import android.content.Context;

public final class OpenCV {

    private static volatile boolean initialized;

    private OpenCV() {
    }

    public static void initAsync(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
