/*
 * Drives the web view's loading UI and link routing. When a load ends, it hides the progress bar
 * and shows the page; when a load fails, it hides the bar and shows the reload button. Each
 * outcome is reported to the listener as a command string. Links on the configured host's
 * authority stay in the web view, and all other links go to an external ACTION_VIEW activity.
 */
package com.aran.common.baseclasses;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class CustomWebView extends WebViewClient {

    private final Context context;
    private final ProgressBar progressBar;
    private final ImageView btnReload;
    private final IActionListener listener;
    private final String host;

    public CustomWebView(Context context, ProgressBar progressBar, ImageView btnReload, IActionListener listener, String host) {
        this.context = context;
        this.progressBar = progressBar;
        this.btnReload = btnReload;
        this.listener = listener;
        this.host = host;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        // WebViewActivity.onChange hides the splash image and, for this command, calls the page's
        // PageLoaded function.
        listener.onChange("onPageFinished");
    }

    // Called for main-frame loads only
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        progressBar.setVisibility(View.GONE);
        btnReload.setVisibility(View.VISIBLE);
        listener.onChange("onReceivedError");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (Uri.parse(host).getAuthority().equals(uri.getAuthority())) {
            return false;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
    }
}
