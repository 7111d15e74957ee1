// Stand-in for the ML Kit accurate pose library's internal token type that the app's
// AccuratePoseDetectorOptions constructor takes (always passed as null); it carries nothing.
package com.google.mlkit.vision.pose.accurate;

final class zza {
    private zza() {
    }
}
