/*
 * Hosts the portal in the Capacitor bridge's WebView and adapts that WebView at creation. It
 * appends a per-device hash to the user-agent and copies the user-agent's version and ID into a
 * first-party cookie. It refuses third-party cookies, exposes PontNatif to page scripts and sends
 * downloads to the system DownloadManager. View intents, at launch and when the activity is
 * reused, pass through ouvrirLien before loading. Notification checks are scheduled in onCreate
 * and again on each resume, and cookies are flushed on pause so the background worker can read the
 * session.
 */
package online.zenlemex.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activité principale — le site CAMCO s'y affiche en plein écran.
 *
 * Les fichiers se téléchargent dans Download, le bouton retour parcourt
 * l'historique du site.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle etatPrecedent) {
        super.onCreate(etatPrecedent);

        getBridge().setWebViewClient(new ClientWeb(getBridge()));

        WebView vueWeb = getBridge().getWebView();
        WebSettings reglages = vueWeb.getSettings();

        // L'user-agent porte une empreinte stable de l'appareil.
        String ua = reglages.getUserAgentString();
        // The marker check stops the hash being appended twice to a user-agent that already
        // carries it.
        if (ua != null && !ua.contains("FACAMEG-ID/")) {
            reglages.setUserAgentString(ua + " FACAMEG-ID/" + empreinte());
        }

        // Duplique l'identification de l'user-agent (version et empreinte)
        // dans le cookie first-party fa_ua.
        Matcher versionUa = Pattern.compile("FACAMEG-App/\\d+\\.\\d+\\.\\d+(?: FACAMEG-ID/[a-f0-9]{16,64})?")
                .matcher(reglages.getUserAgentString());
        // A match needs a version marker of the form App/x.y.z already in the user-agent, so
        // without one no cookie is written. The ID part is optional, so the cookie may hold the
        // version alone. The 32 hex digits from empreinte() fall within the 16 to 64 the pattern
        // allows.
        if (versionUa.find()) {
            try {
                // URLEncoder uses form encoding, which turns spaces into '+'. Swapping them for
                // %20 leaves a plain percent-encoded value, so the user-agent's spaces and slashes
                // never reach the cookie raw.
                String source = URLEncoder.encode(versionUa.group(), "UTF-8").replace("+", "%20");
                // Max-Age 31536000 seconds is 365 days. Any failure here is swallowed, and the app
                // carries on without the cookie.
                CookieManager.getInstance().setCookie(
                    "https://portail-membres.example",
                    "fa_ua=" + source + "; Path=/; Max-Age=31536000; Secure; SameSite=Lax"
                );
                CookieManager.getInstance().flush();
            } catch (Exception ignore) {}
        }

        // Cookies first-party acceptés, cookies tiers refusés.
        CookieManager.getInstance().setAcceptCookie(true);
        // Session cookies set by the portal stay in CookieManager, where the download listener and
        // the notification worker read them.
        CookieManager.getInstance().setAcceptThirdPartyCookies(vueWeb, false);

        // Contact direct avec le site pour les actions métier natives.
        vueWeb.addJavascriptInterface(new PontNatif(this), "FacamegNatif");

        // Téléchargements (et documents servis en téléchargement) dans Download.
        vueWeb.setDownloadListener((url, userAgent, contentDisposition, mimetype, longueur) -> {
            try {
                String nomFichier = URLUtil.guessFileName(url, contentDisposition, mimetype);

                // DownloadManager fetches the file outside the WebView, so the session cookies and
                // user-agent are copied onto the request. Without them, a file behind the login
                // would be requested anonymously.
                DownloadManager.Request requete = new DownloadManager.Request(Uri.parse(url));
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) requete.addRequestHeader("Cookie", cookies);
                requete.addRequestHeader("User-Agent", userAgent);
                requete.setMimeType(mimetype);
                requete.setTitle(nomFichier);
                requete.setDescription(getString(R.string.app_name));
                requete.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                );

                // From Android 10 the file goes to the shared Download folder. Before that, it
                // goes to the app's own external Download directory, which needs no storage
                // permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requete.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, nomFichier
                    );
                } else {
                    requete.setDestinationInExternalFilesDir(
                        this, Environment.DIRECTORY_DOWNLOADS, nomFichier
                    );
                }

                DownloadManager gestionnaire = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                gestionnaire.enqueue(requete);

                // The toast only confirms the request was queued; the system notification set
                // above reports completion. Any exception, such as an unparsable URL, shows the
                // failure toast instead.
                Toast.makeText(this, getString(R.string.telechargement_en_cours, nomFichier), Toast.LENGTH_LONG).show();
            } catch (Exception erreur) {
                Toast.makeText(this, R.string.telechargement_impossible, Toast.LENGTH_LONG).show();
            }
        });

        // A link that launched the activity is handled here; later ones arrive through
        // onNewIntent.
        ouvrirLien(getIntent());

        VerificationNotifications.creerCanal(this);
        // From Android 13 notifications need a runtime grant, so it is requested on each creation
        // while missing. Until it is granted, the worker returns without fetching anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 41
            );
        }
        VerificationNotifications.planifier(this);

        // Bouton retour matériel : recule dans l'historique du site.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first walks the WebView history, and only with none left does the activity
                // finish.
                WebView vue = getBridge().getWebView();
                if (vue.canGoBack()) {
                    vue.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Empreinte stable de l'appareil : SHA-256 de l'ANDROID_ID (ou, à défaut,
     * d'un UUID local mémorisé), tronqué à 16 octets.
     */
    private String empreinte() {
        // Three cases fall back to a random UUID kept in private preferences: no ANDROID_ID, an
        // empty one, or the single listed value. The UUID is reused on later launches, so the hash
        // stays stable until app data is cleared.
        String source = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (source == null || source.isEmpty() || "9774d56d682e549c".equals(source)) {
            SharedPreferences local = getSharedPreferences("facameg", MODE_PRIVATE);
            source = local.getString("appareil", null);
            if (source == null) {
                source = UUID.randomUUID().toString();
                local.edit().putString("appareil", source).apply();
            }
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Only the first 16 of the 32 digest bytes are kept, each as two lowercase hex digits,
            // which gives 32 characters.
            byte[] hash = digest.digest(("facameg-appareil:" + source).getBytes(StandardCharsets.UTF_8));
            StringBuilder empreinte = new StringBuilder();
            for (int i = 0; i < 16; i++) empreinte.append(String.format("%02x", hash[i]));
            return empreinte.toString();
        } catch (Exception erreur) {
            // This fallback also gives 16 hex digits, since %08x prints any int as 8 digits,
            // negative ones as two's complement.
            return String.format("%08x%08x", source.hashCode(), source.length());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ouvrirLien(intent);
    }

    /** Ouvre un lien https provenant d'un deep link ou d'une notification. */
    private void ouvrirLien(Intent intent) {
        // Only VIEW intents with an https URI on the portal host are loaded; anything else is
        // ignored and the current page stays.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri uri = intent.getData();
        if (uri == null || !"https".equals(uri.getScheme())) return;
        if (!"portail-membres.example".equals(uri.getHost())) return;

        // post queues the load behind the messages already pending on the view's thread.
        getBridge().getWebView().post(
            () -> getBridge().getWebView().loadUrl(uri.toString())
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // The periodic job is kept as it is, but the one-off check replaces any pending one, so
        // each return to the app starts a fresh check.
        VerificationNotifications.planifier(this);
    }

    @Override
    public void onPause() {
        // The flush puts the session cookie on disk, so the worker can still find it after the app
        // process has ended.
        super.onPause();
        // Force l'écriture des cookies sur disque.
        CookieManager.getInstance().flush();
    }
}
