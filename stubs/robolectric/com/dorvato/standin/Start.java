// The app's start under Robolectric, the way Android's launcher starts it: the Application that the
// manifest names, then the launcher activity that the package manager finds in the manifest, on a
// device stand-in with Vulkan 1.1. The game stand-in prints what it receives.
//   mvn test -Dtest=Start                    a plain build
//   mvn test -Dtest=Start -Dgame.test=true   a test build (the testers' report)
//   mvn test -Dtest=Start -Dgame.clean=true  a clean build (no FPS label)
package com.dorvato.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Declares Vulkan 1.1 on the device stand-in. */
    public static void vulkan() {
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        vulkan.version = 0x401000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(vulkan);
    }

    /** Starts the launcher activity of the manifest, as the launcher does; its window then gets the focus. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    }

    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        vulkan();
        Activity activity = launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        System.out.println("activity: " + activity.getClass().getName() + ", content: "
                + describe(activity.findViewById(android.R.id.content)));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static String describe(View view) {
        String name = view.getClass().getSimpleName();
        if (view instanceof TextView) return name + " \"" + ((TextView) view).getText() + "\"";
        if (!(view instanceof ViewGroup)) return name;
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            kids.append(i == 0 ? "" : ", ").append(describe(((ViewGroup) view).getChildAt(i)));
        return name + " [" + kids + "]";
    }
}
