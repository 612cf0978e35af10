/*
 * Robolectric tests that launch MainActivity against a local HostServer listening on the
 * configured default host's port. Each launch first seeds the PrefManager preferences. The tests
 * cover the index URL, page and link handling, reload and back, both upload flows including
 * permission refusal, push-token registration and error reporting, the connectivity snackbar,
 * receiver cleanup and background-thread JavaScript calls. lastUrl drains the main looper so
 * posted javascript: loads become visible, and await polls for results produced by server round
 * trips.
 */
package com.ixbevia.app.webview;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.View;
import android.webkit.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aran.common.utility.Utils;
import com.fxn.utility.PermUtil;
import com.ixbevia.app.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import host.HostServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared by all tests, started on the first launch and stopped after the last test.
     */
    static HostServer server;
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    ActivityController<MainActivity> launch(String userToken, String gcmToken, boolean registred) throws Exception {
        if (server == null) {
            // The port comes from the same resource SeedDefaultConfiguration reads, so the app's
            // requests reach this server.
            server = new HostServer(Uri.parse(app.getString(R.string.configuration_global_host_default)).getPort());
        }
        // commit writes synchronously, so onCreate and onStart read the new values; RoleType is
        // always 2.
        app.getSharedPreferences("PrefManager", 0).edit().putString("UserToken", userToken).putString("RoleType", "2")
                .putString("GcmToken", gcmToken).putBoolean("ApnTokenRegistred", registred).commit();
        // setup drives the activity through create, start and resume, so onStart's token send and
        // receiver registration have run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    String lastUrl() {
        // Runs posted main-thread work first, since callJavaScript and the reload click post their
        // loads.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity._webView).getLastLoadedUrl();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each time so
     * Volley's listeners run. It then fails if the condition is still false.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Grants the given permissions before launch (none when called with no arguments), launches as
     * user u1 and returns the Device object.
     */
    WebAppInterface page(String... granted) throws Exception {
        shadowOf(app).grantPermissions(granted);
        launch("u1", null, false);
        return (WebAppInterface) shadowOf(activity._webView).getJavascriptInterface("Device");
    }

    /**
     * Takes the picker intent the helper started, registers report.txt's content with the shadow
     * resolver, and delivers the result through WebViewActivity.onActivityResult to the helper.
     */
    void pick(int resultCode, String content) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri file = Uri.parse("content://files/report.txt");
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content.getBytes()));
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(file));
    }

    @Test
    public void startLoadsIndex() throws Exception {
        page();
        // v=1 is the test build's versionCode; the progress bar shows until the page reports back.
        assertEquals("http://localhost:8089/CustomMobile/Home/Index?Token=u1&RoleType=2&v=1", lastUrl());
        assertTrue(activity._webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, activity._progressBar.getVisibility());
        assertEquals(View.GONE, activity._btnReload.getVisibility());
    }

    @Test
    public void pageEvents() throws Exception {
        page();
        WebView web = activity._webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The error code and description are arbitrary; only the visibility changes are checked.
        client.onReceivedError(web, -2, "offline", lastUrl());
        assertEquals(View.VISIBLE, activity._btnReload.getVisibility());
        assertEquals(View.GONE, activity._progressBar.getVisibility());
        // Hidden first so the assertion below proves that onPageFinished shows the view again.
        web.setVisibility(View.GONE);
        client.onPageFinished(web, lastUrl());
        // onPageFinished goes through onChange and PageFinished into a posted PageLoaded call.
        assertTrue(lastUrl().startsWith("javascript:try{PageLoaded()}"));
        assertEquals(View.GONE, activity._splashView.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // Same authority stays in the view; another host goes to an external ACTION_VIEW activity.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost:8089/Other"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/page"));
        assertEquals("https://example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void reloadAndBack() throws Exception {
        page();
        String index = lastUrl();
        // Back goes to the page, so the last load is the HandleBack script.
        activity.onBackPressed();
        assertTrue(lastUrl().startsWith("javascript:try{HandleBack()}"));
        // Made visible so the assertions below show that the click hides it and reloads the same
        // index URL.
        activity._btnReload.setVisibility(View.VISIBLE);
        activity._btnReload.performClick();
        assertEquals(index, lastUrl());
        assertEquals(View.GONE, activity._btnReload.getVisibility());
        assertEquals(View.VISIBLE, activity._progressBar.getVisibility());
    }

    @Test
    public void uploadTempFileForPreview() throws Exception {
        WebAppInterface page = page(PermUtil.permissionStr);
        int kept = server.files.size();
        // An empty TempServer targets host + /Mobile/Messaging; the cancelled pick must upload
        // nothing, checked after a short wait.
        page.UploadTempFile("");
        pick(Activity.RESULT_CANCELED, "cancelled");
        Thread.sleep(500);
        assertEquals(kept, server.files.size());
        page.UploadTempFile("");
        pick(Activity.RESULT_OK, "temp file");
        await(() -> lastUrl().startsWith("javascript:try{PreviewUploadedTempFileFromDevice('"));
        // The server's answer is the file key, found between the first pair of quotes.
        String key = lastUrl().split("'")[1];
        assertEquals("temp file", new String(server.files.get(key)));
        // The type is the octet-stream fallback, and 9 is the byte length of "temp file".
        assertTrue(lastUrl().contains("','application/octet-stream',9)"));
    }

    @Test
    public void uploadUrlFileCallsBack() throws Exception {
        WebAppInterface page = page(PermUtil.permissionStr);
        // The callback name FileSent becomes the page function that receives the server's answer.
        page.UploadUrlFile("http://localhost:8089/Mobile/File/Upload", "FileSent");
        pick(Activity.RESULT_OK, "url file");
        await(() -> lastUrl().startsWith("javascript:try{FileSent('"));
        assertEquals("url file", new String(server.files.get(lastUrl().split("'")[1])));
    }

    @Test
    public void refusedPermissionOpensNoPickerAndAsksAgain() throws Exception {
        WebAppInterface page = page();
        page.UploadTempFile("");
        // With nothing granted, a temp upload requests permissions with 9921 and opens no picker.
        assertEquals(9921, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED, so the helper's permission list is reset.
        activity.onRequestPermissionsResult(9921, PermUtil.permissionStr, new int[]{-1});
        // A URL upload still needs the full list, so it asks again, this time with 9922.
        page.UploadUrlFile("http://localhost:8089/Mobile/File/Upload", "FileSent");
        assertEquals(9922, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drains every started activity to prove the picker never opened.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        }
    }

    @Test
    public void pushToken() throws Exception {
        // onStart sends fcm8 for u8, and the server's "1" sets the registered flag.
        launch("u8", "fcm8", false);
        await(() -> app.getSharedPreferences("PrefManager", 0).getBoolean("ApnTokenRegistred", false));
        assertEquals("fcm8", server.apnTokens.get("u8"));

        // An empty token is still sent; the rejected answer leads to an error report containing an
        // empty token.
        launch("u8", "", false);
        await(() -> server.errors.contains("102:can not send fcm token  - fcmtoken is  "));

        // Without a user token nothing is sent, so the new activity never creates its queue.
        launch(null, "fcm8", false);
        assertNull(activity.requestQueue);
    }

    @Test
    public void registrationBroadcastSendsToken() throws Exception {
        // Already marked registered, so onStart sends nothing; only the broadcast triggers the
        // send.
        launch("u9", "fcm9", true);
        assertNull(server.apnTokens.get("u9"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("registrationComplete"));
        await(() -> "fcm9".equals(server.apnTokens.get("u9")));
    }

    @Test
    public void lostNetworkShowsSnackbar() throws Exception {
        page();
        // Clearing the active network makes isOnline false; the change from the initial true shows
        // the disconnected snackbar.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Called only to idle the main looper so the receiver and snackbar run.
        lastUrl();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "اینترنت قطع شد.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertFalse(Utils.InternetConnected);
    }

    @Test
    public void startClearsNotificationsAndStopUnregisters() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted before launch, so the count of zero proves that onStart cleared it.
        notifications.notify(1, new Notification());
        ActivityController<MainActivity> controller = launch("u1", null, false);
        assertEquals(0, shadowOf(notifications).size());
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // onStart registered the connectivity receiver, and stopping the activity must remove it.
        assertTrue(shadowOf(app).hasReceiverForIntent(change));
        controller.stop();
        assertFalse(shadowOf(app).hasReceiverForIntent(change));
    }

    @Test
    public void threadCallsRunOnUiThread() throws Exception {
        page();
        // Each call runs on a fresh thread that is joined, showing the UI-thread variant works off
        // the main thread; the string argument is quoted.
        for (Runnable call : new Runnable[]{activity::ReciveMessageFromThread, activity::ReloadConversationFromThread}) {
            Thread thread = new Thread(call);
            thread.start();
            thread.join();
            assertTrue(lastUrl().matches("javascript:try\\{\\w+\\('AndroidVersion'\\)}catch\\(error\\).*"));
        }
        // The calls run in order, so the last load is ReloadConversation's.
        assertTrue(lastUrl().startsWith("javascript:try{ReloadConversation("));
    }
}
