/*
 * Wraps one web portal in a WebView and adds native features around its login form. Injected
 * JavaScript and a JavaScript bridge store submitted credentials in SharedPreferences and later
 * refill them after a biometric or device-credential check. onCreate sets the static activity,
 * preferences and WebView references that the static authenticate method and the bridge rely on,
 * so it must run before either is used. Links off the portal host open in other apps, and the
 * page's camera and file requests go through Android permission and chooser flows. A persisted
 * launch counter drives a review prompt, and a push topic is subscribed once notifications are
 * allowed.
 */
package de.pellelix.android;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Weak-class biometrics or the device PIN, pattern or password; the same mask builds the
     * prompt and checks availability, so the two always agree.
     */
    private static final int ALLOWED_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    /**
     * Set in onCreate so the static authenticate, called from the JavaScript bridge, can reach the
     * activity and the WebView.
     */
    private static AppCompatActivity appCompatActivity;
    public static SharedPreferences sharedPreferences;
    private static WebView webView;
    private static boolean firstStart = true;
    private final Handler handler = new Handler();

    /**
     * Does nothing unless a username and a password were both stored earlier by the bridge. The
     * prompt is built on the UI thread because bridge calls arrive off the main thread. On success
     * the stored values are written into the login fields and the first submit button is clicked;
     * errors and failed attempts change nothing.
     */
    public static void authenticate() {
        if (sharedPreferences.contains("username") && sharedPreferences.contains("password")) {
            appCompatActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BiometricPrompt biometricPrompt = new BiometricPrompt(appCompatActivity,
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                            }

                            @Override
                            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                // Values are inserted as escaped JavaScript string literals
                                String js = String.format("document.getElementById('login_userName').value = %s;\n" +
                                        "                         document.getElementById('login_userPassword').value = %s;\n" +
                                        "                         document.getElementsByClassName('btn mobile colored register-button')[0].click();",
                                    JSONObject.quote(sharedPreferences.getString("username", "")),
                                    JSONObject.quote(sharedPreferences.getString("password", "")));
                                webView.evaluateJavascript(js, value -> {

                                });
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                            }
                        });

                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
                        .setConfirmationRequired(false)
                        .setTitle(appCompatActivity.getString(R.string.authentication_prompt_title))
                        .build();

                    // If no allowed authenticator is available or enrolled, the prompt is skipped
                    // and the user logs in by hand.
                    if (BiometricManager.from(appCompatActivity).canAuthenticate(ALLOWED_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS) {
                        biometricPrompt.authenticate(promptInfo);
                    }
                }
            });
        }
    }

    /**
     * Accepts the portal host or any subdomain: "portal.example" and "m.portal.example" match,
     * while "otherportal.example" fails because the suffix includes the leading dot. A null URI or
     * one without a host gives false.
     */
    private static boolean isPortalHost(Uri uri) {
        String host = uri == null ? null : uri.getHost();
        return host != null && (host.equals("portal.example") || host.endsWith(".portal.example"));
    }

    /**
     * Pending WebView callbacks, held from the page's request until the Android chooser or
     * permission result answers them.
     */
    private static ValueCallback<Uri[]> filePathCallback;
    private static PermissionRequest permissionRequest;
    /**
     * A cancelled chooser or a result without a URI answers the page with an empty array, so the
     * file input finishes without a file.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            Intent data = result.getData();
            if (data != null && data.getData() != null) {
                filePathCallback.onReceiveValue(new Uri[]{data.getData()});
            } else {
                filePathCallback.onReceiveValue(new Uri[]{});
            }
        }
    );

    private void createNotificationChannel() {
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(
            getString(R.string.default_notification_channel_id),
            NotificationManagerCompat.IMPORTANCE_HIGH)
            .setName(getString(R.string.notification_channel_name))
            .setDescription(getString(R.string.notification_channel_description))
            .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Subscribes only on a grant; after a denial, the next onCreate asks again.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                subscribeToTopic();
            }
        });

    /**
     * From Android 13 posting notifications needs a runtime grant, so subscribing waits for it;
     * older versions subscribe at once.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                subscribeToTopic();
            } else if (shouldShowRequestPermissionRationale(POST_NOTIFICATIONS)) {
                requestPermissionLauncher.launch(POST_NOTIFICATIONS);
            } else {
                requestPermissionLauncher.launch(POST_NOTIFICATIONS);
            }
        } else {
            subscribeToTopic();
        }
    }

    private void subscribeToTopic() {
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.firebase_topic));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Back steps through WebView history first. With no history left, the callback disables
        // itself so the dispatcher falls through to default handling, then re-enables itself for
        // the next press.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        appCompatActivity = this;
        sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // On the third launch the count reaches 3; from then on, until feedback is answered, a
        // review dialog appears after 3000 ms.
        int launchCount = sharedPreferences.getInt("launchCount", 0) + 1;
        sharedPreferences.edit().putInt("launchCount", launchCount).apply();

        if (launchCount >= 3 && !sharedPreferences.getBoolean("feedbackGiven", false)) {
            // Either button sets feedbackGiven, so the dialog stops after one answer; only "yes"
            // starts the review flow, and only if the review info request succeeds.
            handler.postDelayed(() -> new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.alert_dialog_title)
                .setNegativeButton(R.string.no, (dialog, which) -> sharedPreferences.edit().putBoolean("feedbackGiven", true).apply())
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    sharedPreferences.edit().putBoolean("feedbackGiven", true).apply();
                    ReviewManager manager = ReviewManagerFactory.create(this);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            manager.launchReviewFlow(this, reviewInfo);
                        }
                    });
                })
                .create()
                .show(), 3000);
        }

        // Drops cookies without an expiry so a previous run's session is not reused; persistent
        // cookies stay.
        CookieManager.getInstance().removeSessionCookies(null);

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest permissionRequest) {
                if (!isPortalHost(permissionRequest.getOrigin())) {
                    permissionRequest.deny();
                    return;
                }
                if (checkSelfPermission(CAMERA) == PackageManager.PERMISSION_DENIED) {
                    MainActivity.permissionRequest = permissionRequest;
                    requestPermissions(new String[]{ CAMERA }, 1337);
                    return;
                }
                permissionRequest.grant(permissionRequest.getResources());
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the app will answer the callback, which the
                // chooser launcher does.
                MainActivity.filePathCallback = filePathCallback;
                fileChooserLauncher.launch(fileChooserParams.createIntent());
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (isPortalHost(uri)) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException ignored) {}
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hook the login form up to the biometric prompt and credential storage
                webView.evaluateJavascript("document.getElementById('login_userName').addEventListener('focus', function() {" +
                        "                                window.MyJavaScriptInterface.authenticate()" +
                        "                         });", value -> {

                });
                webView.evaluateJavascript("document.getElementsByClassName('btn mobile colored register-button')[0].addEventListener('click', function() {" +
                        "                                window.MyJavaScriptInterface.saveCredentials(document.getElementById('login_userName').value, document.getElementById('login_userPassword').value)" +
                        "                         });", value -> {
                });

                // The static flag limits the automatic prompt to the first finished load in this
                // process.
                if (firstStart) {
                    firstStart = false;
                    MainActivity.authenticate();
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.addJavascriptInterface(new MyJavaScriptInterface(), "MyJavaScriptInterface");

        webView.loadUrl("https://portal.example");

        createNotificationChannel();
        requestNotificationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1337 && permissionRequest != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionRequest.grant(permissionRequest.getResources());
            } else {
                permissionRequest.deny();
            }
            permissionRequest = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to persistent storage whenever the activity leaves the foreground.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending review dialog if the activity is destroyed within the 3000 ms delay.
        handler.removeCallbacksAndMessages(null);
    }
}
