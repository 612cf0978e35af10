/*
 * Returns this app's versionCode from the package manager, or 0 when its package info cannot be
 * found.
 */
package com.aran.common.utility;

import android.content.Context;
import android.content.pm.PackageManager;

public class LibraryUtils {

    public static int appVersionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
