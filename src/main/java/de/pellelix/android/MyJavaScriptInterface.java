/*
 * Exposes two methods to page JavaScript: one stores the given username and password in
 * MainActivity's preferences, the other starts its biometric login.
 */
package de.pellelix.android;

import android.webkit.JavascriptInterface;

public class MyJavaScriptInterface {
    @JavascriptInterface
    public void saveCredentials(String username, String password) {
        MainActivity.sharedPreferences.edit().putString("username", username).apply();
        MainActivity.sharedPreferences.edit().putString("password", password).apply();
    }

    @JavascriptInterface
    public void authenticate() {
        MainActivity.authenticate();
    }
}
