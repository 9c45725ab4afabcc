/*
 * Decides once, in the constructor, whether the device meets a set of requirements, and caches the
 * answer for isSupported. checkSupport requires DeviceInfo.isSupported(), Google Play services
 * reporting SUCCESS, an OpenGL ES major version of at least 2, and a version code above 1 for the
 * com.android.vending package. If any check fails, or a system service or configuration is null,
 * the result stays false.
 */
package com.pelsafen.weather.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.core.format.DeviceInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class DeviceCapabilities {

    private boolean supported;

    public DeviceCapabilities(Context context) {
        supported = checkSupport(context);
    }

    private boolean isDeviceCapable() {
        return DeviceInfo.isSupported();
    }

    public boolean isSupported() {
        return supported;
    }

    private boolean checkSupport(Context context) {
        boolean supported = false;
        if (isDeviceCapable() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
                if (configurationInfo != null) {
                    // reqGlEsVersion holds the major version in its upper 16 bits, so 0x00030000
                    // gives 3, which passes this check.
                    if (getGlMajorVersion(configurationInfo.reqGlEsVersion) >= 2) {
                        int versionPlayServices = getPackageVersionCode(context, "com.android.vending");
                        if (versionPlayServices > 1) {
                            supported = true;
                        }
                    }
                }
            }
        }
        return supported;
    }

    @SuppressWarnings("SameParameterValue")
    private int getPackageVersionCode(Context context, String packageName) {
        // Stays 0 when the context or the package manager is null or the package is not installed,
        // and 0 fails the version check in checkSupport.
        int packageVersionCode = 0;
        try {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    PackageInfo pi = pm.getPackageInfo(packageName, 0);
                    if (pi != null) {
                        packageVersionCode = pi.versionCode;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return packageVersionCode;
    }

    private static int getGlMajorVersion(int reqGlEsVersion) {
        // Masks the upper half and shifts it down, so 0x00020000 becomes 2.
        return (reqGlEsVersion & 0xffff0000) >> 16;
    }
}
