/*
 * Concrete web-view screen. It binds the layout's web view, progress bar, reload button and splash
 * image to WebViewActivity's fields, then runs the base class's setup steps.
 */
package com.ixbevia.app.webview;

import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.ixbevia.app.R;

public class MainActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _webView = findViewById(R.id.webView);
        _progressBar = findViewById(R.id.progressBar);
        _btnReload = findViewById(R.id.btnReload);
        _splashView = findViewById(R.id.splashView);

        // Seeding must precede InitWebView, which reads the host for the client and the index URL;
        // the receivers must exist before onStart registers them.
        FirebaseApp.initializeApp(this);
        SeedDefaultConfiguration();
        reisterNetworkReceiver();
        registerBroadcastReceiver();
        _btnReload.setOnClickListener(getReloadClickListener(_webView, _progressBar, _btnReload));
        InitWebView();
    }
}
