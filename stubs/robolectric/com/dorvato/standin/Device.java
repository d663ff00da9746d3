// Stand-in for the device's Vulkan level. Robolectric's package manager answers
// hasSystemFeature(name, version) with false whatever it is told; this one answers it from the
// features the run declares (addSystemAvailableFeature), so a run that declares none has no Vulkan.
package com.dorvato.standin;

import android.content.pm.FeatureInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class Device extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected boolean hasSystemFeature(String name, int version) {
        FeatureInfo[] declared = getSystemAvailableFeatures();
        for (int i = 0; declared != null && i < declared.length; i++)
            if (name.equals(declared[i].name) && declared[i].version >= version) return true;
        return false;
    }
}
