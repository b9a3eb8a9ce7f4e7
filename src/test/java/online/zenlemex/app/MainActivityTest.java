/*
 * Robolectric tests that build MainActivity through its lifecycle with lancer and then inspect its
 * bridge's WebView through shadows. They cover the first page loaded and the WebView client, the
 * user-agent token and its matching cookie, and downloads handed to DownloadManager. They also
 * cover the "FacamegNatif" JavaScript object (a PontNatif) that saves images through MediaStore,
 * the filtering of deep links, and back navigation. Before each test, hote resets the process-wide
 * host state so every launch starts as in a fresh process; VerificationNotificationsTest reuses it
 * for the same reason.
 */
package online.zenlemex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Portal origin: the tests compare loaded URLs against it and set and read cookies on it, so
     * the deep-link and cookie checks all depend on this exact scheme and host.
     */
    static final String SITE = "https://portail-membres.example";
    /**
     * Small image payloads: the tests expect PNG to be stored as image/png and JPEG as image/jpeg,
     * even when the file name says otherwise, so the type comes from these bytes.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0};
    static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0};

    /**
     * Runs hote before every test, because the WorkManager and start-up singletons would otherwise
     * keep the previous test's application.
     */
    @Before
    public void preparer() {
        hote();
    }

    /**
     * The host's part, as a device's new process has it: an installed WebView, and the start-up provider that
     * initializes WorkManager from the manifest (its singletons, kept between tests here, begin empty).
     */
    static void hote() {
        // Gives the shadow WebView an installed provider package, so code that asks for the
        // current WebView package gets one, as on a device.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The statics are cleared before the provider is set up below; in the other order the
        // provider would find the old instances and skip initializing against this test's
        // application.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(Trackers.class, "sInstance", null);
        // The authority has to match the start-up provider declared in the manifest, i.e. the
        // application id followed by ".androidx-startup".
        Robolectric.setupContentProvider(InitializationProvider.class, "online.zenlemex.app.androidx-startup");
    }

    /**
     * setup() takes the activity through create, start, resume and visible; a null intent is a
     * plain launch with no deep link.
     */
    static ActivityController<MainActivity> lancer(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void demarrageChargeLePortail() {
        WebView vue = lancer(null).get().getBridge().getWebView();

        assertEquals(SITE, shadowOf(vue).getLastLoadedUrl());
        assertTrue(shadowOf(vue).getWebViewClient() instanceof ClientWeb);
        String ua = vue.getSettings().getUserAgentString();
        // The token must end the user-agent: the app version, then an ID of 32 lowercase hex
        // digits. group() keeps the whole match for the cookie check below.
        Matcher jeton = Pattern.compile("FACAMEG-App/1\\.0\\.0 FACAMEG-ID/[0-9a-f]{32}$").matcher(ua);
        assertTrue(ua, jeton.find());
        String cookies = CookieManager.getInstance().getCookie(SITE);
        // The cookie carries the same token URL-encoded, so each "/" becomes %2F and each space
        // %20.
        assertTrue(cookies, cookies.contains("fa_ua=" + jeton.group().replace("/", "%2F").replace(" ", "%20")));
    }

    /**
     * Launches a new activity each time and keeps the user-agent only from the ID marker onward,
     * so two calls can be compared on the device identifier alone.
     */
    private static String empreinte() {
        String ua = lancer(null).get().getBridge().getWebView().getSettings().getUserAgentString();
        return ua.substring(ua.indexOf("FACAMEG-ID/"));
    }

    /**
     * With no ANDROID_ID, the ID comes from a remembered UUID. Setting the first value leaves the
     * result unchanged, so the activity treats that value as if no ID were set. The second value
     * changes the ID, so a real ANDROID_ID takes precedence over the stored UUID.
     */
    @Test
    public void empreinteSansAndroidIdReposeSurUnUuidMemorise() {
        ContentResolver contenu = RuntimeEnvironment.getApplication().getContentResolver();
        String sansId = empreinte();
        Settings.Secure.putString(contenu, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(sansId, empreinte());
        Settings.Secure.putString(contenu, Settings.Secure.ANDROID_ID, "3f1c0a9d2b7e4c65");
        assertNotEquals(sansId, empreinte());
    }

    @Test
    public void telechargementDansDownload() {
        WebView vue = lancer(null).get().getBridge().getWebView();
        // The cookie is set after launch, so the listener has to read cookies when the download
        // starts, not when the page was set up.
        CookieManager.getInstance().setCookie(SITE, "session=marie-7f3c");
        DownloadListener ecoute = shadowOf(vue).getDownloadListener();
        ecoute.onDownloadStart(SITE + "/documents/releve.pdf", "Agent/1.0",
            "attachment; filename=\"releve-2026.pdf\"", "application/pdf", 2048);

        ShadowDownloadManager gestionnaire =
            shadowOf((DownloadManager) vue.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, gestionnaire.getRequestCount());
        ShadowDownloadManager.ShadowRequest requete = shadowOf(gestionnaire.getRequest(0));
        assertEquals(SITE + "/documents/releve.pdf", requete.getUri().toString());
        assertTrue(requete.getRequestHeaders().toString(), requete.getRequestHeaders().toString().contains("session=marie-7f3c"));
        assertTrue(requete.getRequestHeaders().toString().contains("User-Agent Agent/1.0"));
        assertEquals("application/pdf", requete.getMimeType());
        // The title and file name come from the quoted filename in Content-Disposition, not from
        // the last part of the URL.
        assertEquals("releve-2026.pdf", requete.getTitle());
        assertTrue(requete.getDestination().getPath().endsWith("/Download/releve-2026.pdf"));
        assertEquals("Téléchargement de releve-2026.pdf en cours…", ShadowToast.getTextOfLatestToast());

        // With a null URL no request is queued; the count stays at 1 and only the error toast
        // appears.
        ecoute.onDownloadStart(null, "Agent/1.0", null, "application/pdf", 0);
        assertEquals(1, gestionnaire.getRequestCount());
        assertEquals("Téléchargement impossible", ShadowToast.getTextOfLatestToast());
    }

    private static PontNatif pont() {
        // Gets the object the activity registered under the JavaScript name "FacamegNatif"; the
        // cast would fail if that object were not a PontNatif.
        return (PontNatif) shadowOf(lancer(null).get().getBridge().getWebView()).getJavascriptInterface("FacamegNatif");
    }

    private static ShadowContentResolver contenu() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }

    @Test
    public void imageEnregistreeDansPicturesCamco() {
        PontNatif pont = pont();
        ByteArrayOutputStream recu = new ByteArrayOutputStream();
        // The test relies on the shadow resolver returning the first inserted row as the base URI
        // plus "1", so the stream registered there receives the decoded bytes.
        contenu().registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), recu);

        assertTrue(pont.enregistrerImage(Base64.encodeToString(PNG, Base64.DEFAULT), "reçu de cotisation"));
        assertArrayEquals(PNG, recu.toByteArray());
        var valeurs = contenu().getInsertStatements().get(0).getContentValues();
        // Each character outside the kept set, including spaces and "ç", becomes "-", and an
        // extension matching the content (".png") is appended.
        assertEquals("re-u-de-cotisation.png", valeurs.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", valeurs.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/CAMCO", valeurs.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Image enregistrée : re-u-de-cotisation.png", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nomsNettoyes() {
        PontNatif pont = pont();
        // One stream for each of the four inserts below, numbered in insert order from 1.
        for (int i = 1; i <= 4; i++) {
            contenu().registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + i), new ByteArrayOutputStream());
        }
        String longNom = "a".repeat(120);
        assertTrue(pont.enregistrerImage(Base64.encodeToString(JPEG, Base64.DEFAULT), "../../données/photo.jpeg"));
        assertTrue(pont.enregistrerImage(Base64.encodeToString(PNG, Base64.DEFAULT), longNom + ".png"));
        assertTrue(pont.enregistrerImage(Base64.encodeToString(PNG, Base64.DEFAULT), "SCAN.PNG"));
        assertTrue(pont.enregistrerImage(Base64.encodeToString(JPEG, Base64.DEFAULT), null));

        List<String> noms = new ArrayList<>();
        contenu().getInsertStatements().forEach(i -> noms.add(i.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        // Slashes and "é" become "-" while dots stay; ".jpeg" is not taken as the JPEG extension,
        // so ".jpg" is appended. 120 "a"s are cut to 90 before ".png". "SCAN.PNG" keeps its
        // upper-case extension as is. A null name becomes a default name plus ".jpg".
        assertEquals(List.of("..-..-donn-es-photo.jpeg.jpg", "a".repeat(90) + ".png", "SCAN.PNG", "CAMCO-document.jpg"), noms);
        assertEquals("image/jpeg", contenu().getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void seulsPngEtJpegDeTailleAdmiseSontEnregistres() {
        PontNatif pont = pont();
        // The content decides: PDF bytes are refused even under a .png name.
        assertFalse(pont.enregistrerImage(Base64.encodeToString("%PDF-1.7 relevé".getBytes(), Base64.DEFAULT), "releve.png"));
        assertFalse(pont.enregistrerImage(null, "vide.png"));
        // 15 × 1024 × 1024 × 4 / 3 = 20,971,520 base64 characters encode 15 MiB; 17 more put the
        // input over what the bridge accepts.
        assertFalse(pont.enregistrerImage("A".repeat(15 * 1024 * 1024 * 4 / 3 + 17), "enorme.png"));
        // No row was inserted for any refused input, so each check runs before anything is written
        // to MediaStore.
        assertTrue(contenu().getInsertStatements().isEmpty());
    }

    @Test
    public void liensProfondsVersLePortailSeulement() {
        ActivityController<MainActivity> controleur =
            lancer(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/mon-espace/factures")));
        WebView vue = controleur.get().getBridge().getWebView();
        assertEquals(SITE + "/mon-espace/factures", shadowOf(vue).getLastLoadedUrl());

        // The first link loads. A different host or plain http is ignored, so the last loaded URL
        // stays on cotisations for every step.
        for (String lien : new String[]{SITE + "/mon-espace/cotisations", "https://ailleurs.example/mon-espace", "http://portail-membres.example/"}) {
            controleur.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(lien)));
            // Lets work posted to the main looper run before the check.
            shadowOf(getMainLooper()).idle();
            assertEquals(SITE + "/mon-espace/cotisations", shadowOf(vue).getLastLoadedUrl());
        }
    }

    @Test
    public void retourDansLHistoriqueDuSitePuisFermeture() {
        MainActivity activite = lancer(null).get();
        WebView vue = activite.getBridge().getWebView();
        // The engine's part: the pages the member went through.
        shadowOf(vue).pushEntryToHistory(SITE);
        shadowOf(vue).pushEntryToHistory(SITE + "/mon-espace");

        // With two history entries, the first back goes back to the previous page and keeps the
        // activity open; at the first entry, back closes the activity.
        activite.onBackPressed();
        assertEquals(SITE, vue.getUrl());
        assertFalse(activite.isFinishing());
        activite.onBackPressed();
        assertTrue(activite.isFinishing());
    }
}
