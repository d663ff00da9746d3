// Stand-in for io.avm.r7, the third-party update-check library that Entry calls and that can't be
// had here: only the one member Entry calls. It reaches no server; it logs that the check ran.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {

    private s() {}

    /** The update check for the activity shown. */
    public static void g(Activity activity) {
        Log.i("update-check", "update check ran for " + activity.getClass().getName() + " (stand-in: no server asked)");
    }
}
