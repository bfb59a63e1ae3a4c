/*
 * Stand-in for the ARCore client library (not served by Maven Central): a plain device on which
 * AR is supported and installed and the session runs, but the camera never tracks.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

public final class ArCoreApk {
    public enum Availability {
        SUPPORTED_INSTALLED, UNSUPPORTED_DEVICE_NOT_CAPABLE;

        public boolean isUnsupported() { return this == UNSUPPORTED_DEVICE_NOT_CAPABLE; }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    public Availability checkAvailability(Context context) { return Availability.SUPPORTED_INSTALLED; }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
        return InstallStatus.INSTALLED;
    }
}
