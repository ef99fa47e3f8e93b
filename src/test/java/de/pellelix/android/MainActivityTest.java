/*
 * Robolectric tests that drive MainActivity through its WebView, its web and Chrome clients, the
 * back dispatcher, permission results, biometrics and the launch-count rate dialog, and check what
 * each step leaves behind in shared preferences, started intents and shadows. Each test builds a
 * fresh activity after the setup method resets Firebase statics and starts its init provider.
 * Several tests need a fixed order of calls: onPageFinished before reading evaluated script, a
 * permission or file-chooser request before feeding back its result, and main-looper idling before
 * checking delayed or posted work.
 */
package de.pellelix.android;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric gives each test its own application, so preferences written here start empty in
     * every test.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() throws ReflectiveOperationException {
        // A new process holds no Firebase state of an earlier test, and starts the manifest's providers, which Robolectric leaves out
        FirebaseApp.clearInstancesForTest();
        // The field is static, so set(null, null) writes to the class itself; clearing it keeps a
        // store cached by an earlier test from being reused.
        Field topicsStore = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
        topicsStore.setAccessible(true);
        topicsStore.set(null, null);
        // Runs the provider that initializes FirebaseApp, which the activity's messaging calls
        // need.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /**
     * The file where Firebase Messaging keeps its pending topic operations; the tests read its
     * "topic_operation_queue" entry.
     */
    private SharedPreferences firebaseQueue() {
        return application.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    @Test
    public void startsWithThePortal() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        // The shadow records the URL passed to loadUrl, so this proves the portal is the first
        // page loaded on startup.
        assertEquals("https://portal.example", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadow.getJavascriptInterface("MyJavaScriptInterface") instanceof MyJavaScriptInterface);
    }

    @Test
    public void subscribesToTheTopicWhenNotificationsAreAllowed() throws InterruptedException {
        // Granting before launch takes the path where the activity subscribes instead of asking
        // for the permission.
        shadowOf(application).grantPermissions(POST_NOTIFICATIONS);
        Robolectric.setupActivity(MainActivity.class);

        NotificationChannel channel = application.getSystemService(NotificationManager.class).getNotificationChannel("portal");
        assertEquals("Portal", channel.getName());
        assertEquals("News from the portal", channel.getDescription());
        // The queue entry can be written after setup returns, so the test polls for up to 5000 ms
        // in 50 ms steps; the assertion after the loop reports a timeout as a failure.
        long end = System.currentTimeMillis() + 5000;
        while (!firebaseQueue().getString("topic_operation_queue", "").contains("S!portal") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(firebaseQueue().getString("topic_operation_queue", "").contains("S!portal"));
    }

    @Test
    public void asksForNotificationsInsteadOfSubscribing() {
        // The test application holds no POST_NOTIFICATIONS grant, so launch must request it.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // An absent key means no topic operation was queued at all.
        assertFalse(firebaseQueue().contains("topic_operation_queue"));
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * The proxy answers every interface method with the parsed Uri, so it fits only callers that
     * read getUrl.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void keepsPortalLinksAndHandsOtherLinksToOtherApps() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Drops intents started during setup so the null check below sees only what the link
        // handling starts.
        shadowOf(application).clearNextStartedActivities();

        // False lets the WebView load the link itself; both the bare portal host and its www form
        // stay inside the app.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/news")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.portal.example/")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // True means the activity took the link and started an ACTION_VIEW intent for it instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://other.example/", intent.getDataString());

        // With this set, Robolectric throws ActivityNotFoundException when no activity resolves
        // the intent; returning true again shows the activity survives having no handler.
        shadowOf(application).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")));
    }

    @Test
    public void backGoesBackInThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Two history entries make canGoBack true, so the first back press is routed to the page.
        shadowOf(webView(activity)).pushEntryToHistory("https://portal.example");
        shadowOf(webView(activity)).pushEntryToHistory("https://portal.example/news");

        activity.getOnBackPressedDispatcher().onBackPressed();

        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After the one step back no earlier entry remains, so this press falls through and
        // finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Fake media request that always asks for video capture and records whether it was granted,
     * with which resources, or denied.
     */
    private static class MediaRequest extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;

        MediaRequest(String origin) {
            this.origin = origin;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Answers the pending permission request the way the system does: the result code is always
     * RESULT_OK, and grant or denial is carried only by the results array matched to the names
     * array.
     */
    private static void answerCamera(Activity activity, int result) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void grantsTheCameraToThePortalOnly() {
        // Granted up front so launch asks for no notification permission and the camera request is
        // the only one the activity starts.
        shadowOf(application).grantPermissions(POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebChromeClient client = shadowOf(webView(activity)).getWebChromeClient();

        MediaRequest portal = new MediaRequest("https://portal.example/");
        client.onPermissionRequest(portal);
        // Nothing is granted until the system camera permission is answered.
        assertNull(portal.granted);
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerCamera(activity, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, portal.granted);

        MediaRequest refused = new MediaRequest("https://portal.example/");
        // Same portal origin, but the system answer is a denial, which must turn into deny() on
        // the web request.
        client.onPermissionRequest(refused);
        answerCamera(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);
        assertNull(refused.granted);

        MediaRequest other = new MediaRequest("https://other.example/");
        // A foreign origin is denied at once, without asking for the camera.
        client.onPermissionRequest(other);
        assertTrue(other.denied);
        assertNull(other.granted);
    }

    @Test
    public void handsThePickedFileToThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebChromeClient client = shadowOf(webView(activity)).getWebChromeClient();
        // One-element holder because the lambda below can't assign a local variable.
        Uri[][] picked = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        Uri file = Uri.parse("content://files/1");

        // True tells the WebView the activity owns the callback and will call it exactly once.
        assertTrue(client.onShowFileChooser(webView(activity), value -> picked[0] = value, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);

        // A second chooser with a fresh callback; a cancel must deliver an empty array, not null,
        // so picked[0].length is 0.
        client.onShowFileChooser(webView(activity), value -> picked[0] = value, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, picked[0].length);
    }

    /**
     * Preferences file named after the package, where the activity keeps credentials and rating
     * state.
     */
    private SharedPreferences appPreferences() {
        return application.getSharedPreferences(application.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void savesTheCredentialsTypedIntoTheLoginForm() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView webView = shadowOf(webView(activity));

        // Finishing a page injects script that wires the login form to the interface's
        // saveCredentials.
        webView.getWebViewClient().onPageFinished(webView(activity), "https://portal.example");
        assertTrue(webView.getLastEvaluatedJavascript().contains("MyJavaScriptInterface.saveCredentials("));
        ((MyJavaScriptInterface) webView.getJavascriptInterface("MyJavaScriptInterface")).saveCredentials("anna", "secret");

        assertEquals("anna", appPreferences().getString("username", null));
        assertEquals("secret", appPreferences().getString("password", null));
        // A zero FLAG_ALLOW_BACKUP bit means the stored password is left out of Android backups.
        assertEquals(0, application.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    /**
     * The static firstStart flag outlives activities, so it is forced true to get the first-start
     * login path; biometrics are reported available, and idling runs the work posted by
     * onPageFinished.
     */
    private ShadowWebView firstPageFinished() throws ReflectiveOperationException {
        Field firstStart = MainActivity.class.getDeclaredField("firstStart");
        firstStart.setAccessible(true);
        firstStart.set(null, true);
        ShadowBiometricManager biometrics = Shadow.extract(application.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), "https://portal.example");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity));
    }

    @Test
    public void logsInWithTheSavedCredentialsAfterBiometrics() throws ReflectiveOperationException {
        // The quote in the password checks that the injected script escapes it: se"cret must
        // appear as se\"cret inside the string literal.
        appPreferences().edit().putString("username", "anna").putString("password", "se\"cret").commit();
        ShadowWebView webView = firstPageFinished();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        // Success is delivered on the main looper, so the looper must idle before the login script
        // is evaluated.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();

        String js = webView.getLastEvaluatedJavascript();
        assertTrue(js.contains("getElementById('login_userName').value = \"anna\";"));
        assertTrue(js.contains("getElementById('login_userPassword').value = \"se\\\"cret\";"));
        assertTrue(js.contains("[0].click();"));
    }

    @Test
    public void showsNoBiometricPromptWithoutSavedCredentials() throws ReflectiveOperationException {
        // Biometrics are available but nothing is saved, so the prompt must not appear.
        firstPageFinished();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    /**
     * Launches once, lets three seconds of main-looper time pass for the delayed prompt, and
     * returns the newest dialog, or null if none was ever shown.
     */
    private Dialog launchAndWaitForTheRatePrompt() {
        Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void asksForARatingFromTheThirdLaunchUntilAnswered() {
        // First launch shows nothing; the second, checked here, shows nothing either.
        launchAndWaitForTheRatePrompt();
        assertNull(launchAndWaitForTheRatePrompt());
        // The third launch is destroyed before its three-second delay ends, and no dialog may
        // appear after that.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());
        Robolectric.setupActivity(MainActivity.class);
        // On the fourth launch nothing shows at two seconds, and the dialog appears once the third
        // second passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(appPreferences().getBoolean("feedbackGiven", false));
        // The same dialog still being the latest means no new prompt was shown after the negative
        // answer.
        assertSame(dialog, launchAndWaitForTheRatePrompt());
    }

    @Test
    public void yesAsksPlayForAReview() {
        // A stored count of 2 makes this launch the third, so the prompt shows on the first try.
        appPreferences().edit().putInt("launchCount", 2).commit();
        Dialog dialog = launchAndWaitForTheRatePrompt();

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(appPreferences().getBoolean("feedbackGiven", false));
    }
}
