/*
 * Base activity that hosts the web app in a WebView and bridges it to Android. In onCreate, a
 * subclass binds the views, then calls SeedDefaultConfiguration, the two receiver factories and
 * InitWebView. InitWebView configures the view, installs CustomWebView and the Device interface,
 * and loads an index URL built from stored preferences. Native-to-page calls are made by loading
 * javascript: URLs, and page-to-native results come back through IActionListener. onStart and
 * onStop register and unregister the receivers, and onStart resends the push token until the
 * server confirms it.
 */
package com.ixbevia.app.webview;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.aran.common.baseclasses.CancelableCallback;
import com.aran.common.baseclasses.CustomWebView;
import com.aran.common.baseclasses.IActionListener;
import com.aran.common.config.PrefManager;
import com.aran.common.model.dic;
import com.aran.common.service.ErrorReporting;
import com.aran.common.service.SystemConfigService;
import com.aran.common.utility.LibraryUtils;
import com.aran.common.utility.NotificationUtils;
import com.aran.common.utility.RequestQueueSingleton;
import com.aran.common.utility.Utils;
import com.fxn.utility.PermUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixbevia.app.helper.FileUploadHelper;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public abstract class WebViewActivity extends AppCompatActivity implements IActionListener {

    protected BroadcastReceiver mNetworkReceiver;
    protected BroadcastReceiver mRegistrationBroadcastReceiver;
    protected ProgressBar _progressBar;
    protected WebView _webView;
    protected ImageView _btnReload;
    protected ImageView _splashView;
    protected Context ctx;
    /**
     * Last known connectivity, starting true, so a first broadcast shows a snackbar only when the
     * device is offline.
     */
    protected boolean ConnectedToInternet = true;
    /**
     * Created lazily in sendRegistrationToServer; stays null when no user token is stored.
     */
    protected RequestQueue requestQueue;
    /**
     * Created in InitWebView; onActivityResult and onRequestPermissionsResult use it, so they rely
     * on InitWebView having run.
     */
    FileUploadHelper fileUploadHelper;

    protected static DownloadManager Photodm;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GetIndexUrl reads preferences through this context.
        ctx = this;

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void InitWebView() {

        // Created before the interface below so that the page and the activity's result handlers
        // share one helper.
        fileUploadHelper = new FileUploadHelper(this);
        WebSettings webSettings = _webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // File URLs may not reach other files or cross-origin content, while DOM storage and
        // databases stay enabled for the web app.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);

        // The host is read once here, so which links stay in the view is fixed for this client.
        _webView.setWebViewClient(new CustomWebView(this, _progressBar, _btnReload, this, PrefManager.GetDefHostUrl()));

        // Registered as Device, the name page script calls; the empty braces make an anonymous
        // subclass that adds nothing.
        _webView.addJavascriptInterface(new WebAppInterface(this, fileUploadHelper) {
        }, "Device");

        String Url = GetIndexUrl();

        // Progress shows and reload hides until CustomWebView reports a finish or an error.
        _progressBar.setVisibility(View.VISIBLE);
        _btnReload.setVisibility(View.GONE);

        _webView.loadUrl(Url);
    }

    public String GetFirebaseRegId() {
        PrefManager prefManager = new PrefManager(getApplicationContext());
        return prefManager.GetGcmToken();
    }

    /**
     * Builds javascript:try{name(args)}catch(error){console.error(error.message);} and loads it on
     * the UI thread, so it may be called from any thread. Strings are put in single quotes as they
     * are, and other values use their toString; e.g. ("F", "k", 9L) gives try{F('k',9)}.
     */
    public void callJavaScriptOnUI(final WebView myWebView, final String methodName, final Object... params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("javascript:try{");
                stringBuilder.append(methodName);
                stringBuilder.append("(");
                // Empty before the first argument and a comma after it, so there is no leading
                // comma.
                String separator = "";
                for (Object param : params) {
                    stringBuilder.append(separator);
                    separator = ",";
                    if (param instanceof String) {
                        stringBuilder.append("'");
                    }
                    stringBuilder.append(param);
                    if (param instanceof String) {
                        stringBuilder.append("'");
                    }
                }
                stringBuilder.append(")}catch(error){console.error(error.message);}");
                myWebView.loadUrl(stringBuilder.toString());
            }
        });
    }

    /**
     * Builds the same script as callJavaScriptOnUI, but posts it through a Handler bound to the
     * calling thread's looper. It must therefore be called from a thread with a looper, normally
     * the main thread.
     */
    public void callJavaScript(final WebView myWebView, final String methodName, final Object... params) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("javascript:try{");
                stringBuilder.append(methodName);
                stringBuilder.append("(");
                String separator = "";
                for (Object param : params) {
                    stringBuilder.append(separator);
                    separator = ",";
                    if (param instanceof String) {
                        stringBuilder.append("'");
                    }
                    stringBuilder.append(param);
                    if (param instanceof String) {
                        stringBuilder.append("'");
                    }
                }
                stringBuilder.append(")}catch(error){console.error(error.message);}");
                myWebView.loadUrl(stringBuilder.toString());
            }
        });
    }

    /**
     * A null or empty path falls back to /Mobile/Messaging; any other value is used unchanged.
     */
    public String DefaultTempUrl(String TEMP_SERVER) {
        if (TextUtils.isEmpty(TEMP_SERVER)) {
            return "/Mobile/Messaging";
        }
        return TEMP_SERVER;
    }

    /**
     * Wrapping in runOnUiThread makes callJavaScript create its Handler on the main looper.
     */
    public void PageFinished() {
        runOnUiThread(new Runnable() {
            public void run() {
                callJavaScript(_webView, "PageLoaded");
            }
        });
    }

    /**
     * The page receives PreviewUploadedTempFileFromDevice('key','type',size), with the size
     * unquoted because it is a Long.
     */
    public void PreviewUploadedTempFileFromDevice(String filekey, String type, Long fileSize) {
        callJavaScript(_webView, "PreviewUploadedTempFileFromDevice", filekey, type, fileSize);
    }

    /**
     * The page-supplied callback name becomes the function name, with the server's answer as its
     * quoted argument.
     */
    public void CallUploadUrlFileCallback(String CallBack, String UniqueId) {
        callJavaScript(_webView, CallBack, UniqueId);
    }

    /**
     * The page decides what back does; the activity does no navigation of its own.
     */
    public void HandleBack() {
        callJavaScript(_webView, "HandleBack");
    }

    /**
     * Uses the UI-thread variant so it can be called from a background thread.
     */
    public void ReciveMessageFromThread() {
        callJavaScriptOnUI(_webView, "ReciveMessage", "AndroidVersion");
    }

    /**
     * True only when an active network exists and has Wi-Fi, cellular or Ethernet transport; a
     * missing service, network or capabilities object counts as offline.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) return false;

        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities == null) return false;

        return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * A response of "1" marks the token as registered, so onStart stops resending it. Any other
     * answer, including an empty one, sends an error report prefixed with 102: that contains the
     * token. For example, fcm8 gives "102:can not send fcm token  - fcmtoken is  fcm8".
     */
    public Response.Listener<String> getSetApnTokenPostResponseListener(final String token) {

        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("1")) {
                    PrefManager pref = new PrefManager(getApplicationContext());
                    pref.SetApnTokenRegistred(true);
                } else {
                    // Both callback bodies are empty, so the report's outcome is ignored.
                    new ErrorReporting(getApplicationContext()).SendError("102:" + Utils.Format("can not send fcm token  - fcmtoken is  {token}", new dic("token", token)), new CancelableCallback() {
                        @Override
                        public void onSuccess(Object o, retrofit.client.Response response) {

                        }

                        @Override
                        public void onFailure(RetrofitError error) {

                        }
                    });
                }


            }
        };
    }

    /**
     * Network and HTTP errors are ignored; the registered flag stays false, so the next onStart
     * tries again.
     */
    public Response.ErrorListener getSetApnTokenPostErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * Does nothing without a stored user token. Otherwise it posts form fields TokenId (user
     * token) and ApnTokenId (push token) to /Mobile/Account/SetApnTokenNew on the default host.
     */
    public void sendRegistrationToServer(final String token) {
        PrefManager pref = new PrefManager(getApplicationContext());
        if (pref.UserToken() != null) {
            if (requestQueue == null) {
                // Uses the shared process-wide queue, fetched on first use.
                requestQueue = RequestQueueSingleton.getInstance(getApplicationContext()).
                        getRequestQueue(getApplicationContext());
            }
            String POST_URL = PrefManager.GetDefHostUrl() + "/Mobile/Account/SetApnTokenNew";
            String REQ_TAG = "json_obj_sendRegistrationToServer";

            final HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("TokenId", pref.UserToken());
            postParams.put("ApnTokenId", token);

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    POST_URL, getSetApnTokenPostResponseListener(token), getSetApnTokenPostErrorListener()) {

                // Volley's default body encodes this map as URL-encoded form fields.
                @Override
                public Map getParams() {
                    return postParams;
                }
            };
            // The tag lets queued requests of this kind be cancelled together through the queue.
            stringRequest.setTag(REQ_TAG);
            requestQueue.add(stringRequest);
        }
    }

    public void registerNetworkBroadcastForNougat() {
        // Runtime registration for CONNECTIVITY_ACTION; reisterNetworkReceiver must have created
        // mNetworkReceiver first.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterNetworkChanges() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged and ignored, so repeated stops do no harm.
        try {
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only creates the receiver; onStart registers it with the local broadcast manager for three
     * actions, and onStop unregisters it.
     */
    public void registerBroadcastReceiver() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    // gcm successfully registered
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    // Sends the stored push token even when it is already marked registered;
                    // sendRegistrationToServer still skips the send when no user token exists.
                    sendRegistrationToServer(GetFirebaseRegId());

                } else if (intent.getAction().equals("pushNotification")) {
                    // push notifications are not handled here

                } else if (intent.getAction().equals("pushDataNotification")) {
                    // data notifications are not handled here
                }
            }
        };

    }

    /**
     * Only creates the receiver; registerNetworkBroadcastForNougat registers it in onStart.
     */
    public void reisterNetworkReceiver() {
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean ConnectedToInternetNow = isOnline(context);

                // A snackbar appears only on a change: the first message when the network came
                // back, the second when it was lost.
                if (ConnectedToInternet != ConnectedToInternetNow) {
                    Snackbar
                            .make(getWindow().getDecorView().getRootView(), ConnectedToInternetNow ? "دستگاه شما به اینترنت متصل شد" : "اینترنت قطع شد.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null)
                            .show();
                }
                // Both the activity field and the static Utils flag track the latest state.
                ConnectedToInternet = ConnectedToInternetNow;
                Utils.InternetConnected = ConnectedToInternetNow;
            }
        };
    }

    /**
     * Copies the string resource configuration_global_host_default into
     * PrefManager.DefaultHostUrl; if the resource is missing, the previous value stays. It must
     * run before any URL is built.
     */
    public void SeedDefaultConfiguration() {
        SystemConfigService service = new SystemConfigService(getApplicationContext());
        String ConfigHost = service.GetConfigValue("configuration_global_host_default");
        if (ConfigHost != null) {
            PrefManager.DefaultHostUrl = ConfigHost;
        }
    }

    public String GetIndexUrl() {
        PrefManager _prefManager = new PrefManager(ctx);

        String RoleType = _prefManager.RoleType();
        String UserToken = _prefManager.UserToken();
        String Version = String.valueOf(LibraryUtils.appVersionNumber(getApplicationContext()));

        String MobileVersion = "CustomMobile";
        return PrefManager.GetDefHostUrl() + "/"+ MobileVersion + "/Home/Index?Token=" + UserToken + "&RoleType=" + RoleType + "&v=" + Version;
    }

    /**
     * Hides the button and the web view, shows the progress bar and loads the index URL again;
     * CustomWebView shows the view again when loading finishes.
     */
    public View.OnClickListener getReloadClickListener(final WebView _webView, final ProgressBar _progressBar, final View btnReload) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting to the web view queues the reload after the view's pending UI work.
                runOnUiThread(() -> _webView.post(new Runnable() {
                    @Override
                    public void run() {
                        btnReload.setVisibility(View.GONE);
                        _webView.setVisibility(View.GONE);
                        _progressBar.setVisibility(View.VISIBLE);
                        _webView.loadUrl(GetIndexUrl());

                    }
                }));


            }
        };
    }


    /**
     * The default back handling is never called, so back never finishes the activity here; the
     * page's HandleBack decides instead.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onBackPressed() {
        runOnUiThread(new Runnable() {
            public void run() {
                HandleBack();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only FileUploadHelper's permission request codes; other codes are ignored.
        switch (requestCode) {
            case 9921:
            case 9922:
                // An empty result array counts as granted, because the loop never runs.
                boolean Granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Granted = false;
                        break;
                    }
                }
                // A grant does nothing further, so the page must call again. On refusal, the
                // helper's list is set to PermUtil.permissionStr, so the next pick asks again.
                if (Granted == true) {
                } else {
                    fileUploadHelper.SetPermission(PermUtil.permissionStr);
                    // permission denied
                }
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the helper can finish a pick; the helper ignores codes other than its own.
        fileUploadHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any command hides the splash, including onReceivedError; only onPageFinished also calls the
     * page's PageLoaded.
     */
    @Override
    public void onChange(String Command) {
        if ("onPageFinished".equals(Command)) {
            PageFinished();
        }
        _splashView.setVisibility(View.GONE);
    }

    /**
     * UploadTempFile needs three values: answer, type, and size as a decimal string for
     * Long.valueOf. UploadUrlFile needs two: callback name and answer. Unknown keys are ignored.
     */
    @Override
    public void onCallFunction(String key, String... values) {
        if ("UploadTempFile".equals(key)) {
            PreviewUploadedTempFileFromDevice(values[0], values[1], Long.valueOf(values[2]));

        } else if ("UploadUrlFile".equals(key)) {
            CallUploadUrlFileCallback(values[0], values[1]);
        }
    }

    @Override
    public void ReloadConversationFromThread() {
        // Uses the UI-thread variant so it may be called from background threads.
        callJavaScriptOnUI(_webView, "ReloadConversation", "AndroidVersion");

    }

    @Override
    public void onStop() {
        // Unregisters the local receiver for all three actions and the connectivity receiver,
        // undoing onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        unregisterNetworkChanges();
        super.onStop();

    }

    @Override
    public void onStart() {
        PrefManager pref = new PrefManager(getApplicationContext());
        // Resends the stored token on every start until the server confirms it with "1". Only a
        // null token is skipped, so an empty token is still sent.
        if (!pref.ApnTokenRegistred()) {
            // check for GCM registration id on start
            String GCMTOKEN = pref.GetGcmToken();
            if (GCMTOKEN != null) {
                sendRegistrationToServer(pref.GetGcmToken());
            }

        }
        // Registers the connectivity receiver first, then the same local receiver three times,
        // once per action.
        registerNetworkBroadcastForNougat();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushDataNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
        super.onStart();
    }


}
