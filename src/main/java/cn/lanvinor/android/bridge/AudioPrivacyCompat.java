/*
 * Keeps sensitive input out of the system's content capture (Android 11 and later).
 */
package cn.lanvinor.android.bridge;

import android.view.View;

public final class AudioPrivacyCompat {
    private AudioPrivacyCompat() {
    }

    public static void disableContentCapture(View view) {
        view.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
    }
}
