package com.velrotra.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.velrotra.R;
import com.velrotra.util.SharedPreferencesUtil;

/**
 * The login screen that screens open when the user is not logged in: it shows the H5 login page,
 * whose prompts (user_login, then user_changeorg once the org is chosen, or user_reg) reach
 * Common_Utils through {@link BaseWebViewActivity}'s bridge and store the session. Once the
 * session is stored (ISLOGIN) the screen closes and the opener is shown again.
 */
public class LoginActivity extends BaseWebViewActivity {
    private final String TAG = LoginActivity.class.getSimpleName();

    /** The H5 login page. */
    public static final String LOGIN_URL = "http://m.learning.example/#/login";

    private SharedPreferences prefs;

    private final SharedPreferences.OnSharedPreferenceChangeListener loginListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if ("ISLOGIN".equals(key) && sharedPreferences.getBoolean(key, false)) {
                        Log.i(TAG, "logged in, closing the login page");
                        spf.putBoolean("jumptosecond", true);
                        finishActivity(LoginActivity.this);
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.login_title));
        showToolbarLeftIcon();
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackOrClose();
            }
        });
        prefs = getApplicationContext().getSharedPreferences(SharedPreferencesUtil.FILE_NAME, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(loginListener);
        webView.loadUrl(LOGIN_URL + "?v=" + spf.getString("H5_VERSION", ""));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBackOrClose() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            spf.putBoolean("jumptosecond", true);
            finishActivity(this);
        }
    }

    @Override
    public void JsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
        Log.i(TAG, "prompt not for this page: " + message);
    }

    @Override
    public void OverrideUrlLoading(WebView webView, String Url) {
    }

    @Override
    public void destroy() {
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(loginListener);
        }
    }

    @Override
    public void pagefinished(WebView webView, String url) {
    }
}
