/*
 * Exposes methods to page JavaScript under the name Device. Each method starts a file pick through
 * the shared FileUploadHelper, sending the file either to the default host's temp upload path or
 * to a page-given URL with a callback name.
 */
package com.ixbevia.app.webview;

import android.webkit.JavascriptInterface;

import com.aran.common.config.PrefManager;
import com.ixbevia.app.helper.FileUploadHelper;

// The page's `Device` bridge
public class WebAppInterface {

    protected final WebViewActivity activity;
    protected final FileUploadHelper fileUploadHelper;

    public WebAppInterface(WebViewActivity activity, FileUploadHelper fileUploadHelper) {
        this.activity = activity;
        this.fileUploadHelper = fileUploadHelper;
    }

    @JavascriptInterface
    public void UploadTempFile(String TempServer) {
        // An empty or null TempServer becomes /Mobile/Messaging on the default host; the null
        // callback selects the temp-file preview reply.
        fileUploadHelper.PickFile(PrefManager.GetDefHostUrl() + activity.DefaultTempUrl(TempServer), null);
    }

    @JavascriptInterface
    public void UploadUrlFile(String Url, String CallBack) {
        fileUploadHelper.PickFile(Url, CallBack);
    }
}
