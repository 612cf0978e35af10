// Stand-in for the image-picker library's PermUtil (not served here): the one member the app reads.
package com.fxn.utility;

import android.Manifest;

public class PermUtil {

    // The permissions the file picker needs
    public static final String[] permissionStr = {Manifest.permission.READ_EXTERNAL_STORAGE};
}
