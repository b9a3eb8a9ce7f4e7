package online.zenlemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The host's part: an installed WebView, and the start-up provider that initializes WorkManager. */
    @Before
    public void hote() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(InitializationProvider.class, "online.zenlemex.app.androidx-startup");
    }

    static ActivityController<MainActivity> lancer(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void demarrageChargeLePortail() {
        WebView vue = lancer(null).get().getBridge().getWebView();

        assertEquals("https://portail-membres.example", shadowOf(vue).getLastLoadedUrl());
        assertTrue(shadowOf(vue).getWebViewClient() instanceof ClientWeb);
        String ua = vue.getSettings().getUserAgentString();
        Matcher jeton = Pattern.compile("FACAMEG-App/1\\.0\\.0 FACAMEG-ID/[0-9a-f]{32}$").matcher(ua);
        assertTrue(ua, jeton.find());
        String cookies = CookieManager.getInstance().getCookie("https://portail-membres.example");
        assertTrue(cookies, cookies.contains("fa_ua=" + jeton.group().replace("/", "%2F").replace(" ", "%20")));
    }
}
