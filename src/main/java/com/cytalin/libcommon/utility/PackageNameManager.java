/*
 * Keeps the host application's package name in a static field. setPackageName must be called
 * before getPackageName, which otherwise logs and throws a RuntimeException. isPackageNameSet lets
 * callers check first, and passing null to the setter makes the name unset again.
 */
package com.cytalin.libcommon.utility;

/**
 * Holds the SDK user's package name.
 */

public class PackageNameManager {
    private static final String TAG = PackageNameManager.class.getSimpleName();

    private static String sPackageName = null;

    // This should be invoked explicitly by business module
    public static void setPackageName(String packageName) {
        PackageNameManager.sPackageName = packageName;
    }

    public static String getPackageName() {
        if (sPackageName == null) {
            LogUtil.e(TAG, "PackageName should be set explicitly.");

            // The package name must be set before it is read.
            throw new RuntimeException("PackageName should be set before getting it.");
        }
        return sPackageName;
    }

    public static boolean isPackageNameSet() {
        return sPackageName != null;
    }

}
