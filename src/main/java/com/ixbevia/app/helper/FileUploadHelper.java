/*
 * Lets the page upload one local file. PickFile checks runtime permissions and opens the system
 * picker. onActivityResult, fed by the activity, reads the chosen file fully into memory and POSTs
 * its raw bytes to the remembered URL with Volley. The server's answer goes back through
 * activity.onCallFunction in one of two forms. With no callback name it is UploadTempFile (answer,
 * MIME type, byte count); otherwise it is UploadUrlFile (callback name, answer). url and callBack
 * are shared between the two calls, so only the latest pick's target is kept.
 */
package com.ixbevia.app.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.aran.common.utility.RequestQueueSingleton;
import com.fxn.utility.PermUtil;
import com.ixbevia.app.webview.WebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public class FileUploadHelper {

    /**
     * Request code that ties the picker result back to this helper; onActivityResult ignores any
     * other code.
     */
    private static final int PICK_FILE = 9923;

    private final WebViewActivity activity;
    /**
     * Every entry must be granted before the picker opens; WebViewActivity resets this through
     * SetPermission after a refusal.
     */
    private String[] permissions = PermUtil.permissionStr;
    private String url;
    private String callBack;

    public FileUploadHelper(WebViewActivity activity) {
        this.activity = activity;
    }

    public void SetPermission(String[] permissions) {
        this.permissions = permissions;
    }

    public void PickFile(final String url, final String callBack) {
        // JavaScript-interface calls arrive off the main thread, so the permission checks and
        // activity calls are moved onto the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (String permission : permissions) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        // One missing permission requests the whole set and returns without
                        // picking. 9921 marks a temp upload (no callback) and 9922 a URL upload;
                        // both go to WebViewActivity.onRequestPermissionsResult. Nothing reopens
                        // the picker after a grant, so the page must call again.
                        activity.requestPermissions(permissions, callBack == null ? 9921 : 9922);
                        return;
                    }
                }
                // Saved only when the picker is about to open, so a refused call leaves the
                // previous target in place.
                FileUploadHelper.this.url = url;
                FileUploadHelper.this.callBack = callBack;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(intent, PICK_FILE);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and empty results leave everything untouched and
        // send nothing.
        if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        final Uri uri = data.getData();
        String type = activity.getContentResolver().getType(uri);
        // Falls back to the generic binary type when the provider reports none; the test's file
        // ends up as application/octet-stream.
        final String fileType = type == null ? "application/octet-stream" : type;
        final byte[] bytes;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8 KB chunks until read returns -1, so the whole file is held in memory before
            // sending.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure is only logged; the page gets no callback.
            return;
        }
        // Copied to a final local so a later PickFile that changes the field cannot redirect this
        // response.
        final String uploadCallBack = callBack;
        // The error listener is null, so a failed upload produces no call back to the page.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String answer) {
                if (uploadCallBack == null) {
                    // bytes.length is the size in bytes, e.g. 9 for the content "temp file".
                    activity.onCallFunction("UploadTempFile", answer, fileType, String.valueOf(bytes.length));
                } else {
                    activity.onCallFunction("UploadUrlFile", uploadCallBack, answer);
                }
            }
        }, null) {
            @Override
            public byte[] getBody() {
                return bytes;
            }

            @Override
            public String getBodyContentType() {
                return fileType;
            }

            @Override
            public Map<String, String> getHeaders() {
                return Collections.singletonMap("FileName", uri.getLastPathSegment());
            }
        };
        // Queued on the shared Volley queue; the response listener runs later on the main thread.
        RequestQueueSingleton.getInstance(activity).getRequestQueue(activity).add(request);
    }
}
