package de.pellelix.android;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() throws ReflectiveOperationException {
        // A new process holds no Firebase state of an earlier test, and starts the manifest's providers, which Robolectric leaves out
        FirebaseApp.clearInstancesForTest();
        Field topicsStore = Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference");
        topicsStore.setAccessible(true);
        topicsStore.set(null, null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    private SharedPreferences firebaseQueue() {
        return application.getSharedPreferences("com.google.android.gms.appid", 0);
    }
    @Test
    public void startsWithThePortal() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://portal.example", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadow.getJavascriptInterface("MyJavaScriptInterface") instanceof MyJavaScriptInterface);
    }

    @Test
    public void subscribesToTheTopicWhenNotificationsAreAllowed() throws InterruptedException {
        shadowOf(application).grantPermissions(POST_NOTIFICATIONS);
        Robolectric.setupActivity(MainActivity.class);

        NotificationChannel channel = application.getSystemService(NotificationManager.class).getNotificationChannel("portal");
        assertEquals("Portal", channel.getName());
        assertEquals("News from the portal", channel.getDescription());
        long end = System.currentTimeMillis() + 5000;
        while (!firebaseQueue().getString("topic_operation_queue", "").contains("S!portal") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(firebaseQueue().getString("topic_operation_queue", "").contains("S!portal"));
    }

    @Test
    public void asksForNotificationsInsteadOfSubscribing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(firebaseQueue().contains("topic_operation_queue"));
    }
}
