/*
 * Lets page scripts save an image passed as Base64. The text length is bounded before decoding,
 * the bytes must begin with a JPEG or PNG signature, and the file name is cut to a restricted
 * character set with an extension matching the content. From Android 10 the file is inserted
 * through MediaStore into a subfolder of Pictures; before that it is written to the app's own
 * Pictures directory.
 */
package online.zenlemex.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Pont JavaScript strictement limité aux actions métier natives.
 *
 * Les entrées sont réduites et validées côté natif avant toute écriture fichier.
 */
public class PontNatif {
    /**
     * This is 15 MiB of decoded image. Base64 grows data by 4/3, so the text limit is 20,971,520
     * characters plus 16 of slack.
     */
    private static final int TAILLE_MAX = 15 * 1024 * 1024;

    private final Activity activite;

    public PontNatif(Activity activite) {
        this.activite = activite;
    }

    /**
     * Page JavaScript calls this on a WebView background thread, not the UI thread, so toasts go
     * through runOnUiThread. Every failure returns false to the page.
     */
    @JavascriptInterface
    public boolean enregistrerImage(String base64, String nomFichier) {
        try {
            // Checking the length first means an oversized string is never decoded into memory.
            if (base64 == null || base64.length() > (TAILLE_MAX * 4 / 3) + 16) return false;
            byte[] octets = Base64.decode(base64, Base64.DEFAULT);
            boolean jpeg = octets.length > 3 && (octets[0] & 0xff) == 0xff && (octets[1] & 0xff) == 0xd8;
            boolean png = octets.length > 8
                && (octets[0] & 0xff) == 0x89 && octets[1] == 0x50 && octets[2] == 0x4e && octets[3] == 0x47;
            if (!jpeg && !png) return false;

            String nom = nomFichier == null ? "CAMCO-document" : nomFichier;
            // Each run of other characters becomes one hyphen, so "Reçu de paie.jpg" becomes
            // "Re-u-de-paie.jpg".
            nom = nom.replaceAll("[^A-Za-z0-9._-]+", "-");
            if (nom.length() > 90) nom = nom.substring(0, 90);
            // The extension check ignores case and follows the detected content, so "photo.png"
            // holding JPEG bytes is saved as "photo.png.jpg". The 90-character cap is applied
            // before the extension is added.
            if (!nom.toLowerCase().endsWith(jpeg ? ".jpg" : ".png")) nom += jpeg ? ".jpg" : ".png";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues valeurs = new ContentValues();
                valeurs.put(MediaStore.MediaColumns.DISPLAY_NAME, nom);
                valeurs.put(MediaStore.MediaColumns.MIME_TYPE, jpeg ? "image/jpeg" : "image/png");
                valeurs.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CAMCO");
                ContentResolver resolver = activite.getContentResolver();
                Uri destination = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valeurs);
                if (destination == null) return false;
                try (OutputStream sortie = resolver.openOutputStream(destination)) {
                    if (sortie == null) return false;
                    sortie.write(octets);
                }
            } else {
                File dossier = activite.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (dossier == null) return false;
                dossier.mkdirs();
                try (FileOutputStream sortie = new FileOutputStream(new File(dossier, nom))) {
                    sortie.write(octets);
                }
            }
            // The lambda needs an effectively final copy, because nom was reassigned above.
            String nomEnregistre = nom;
            activite.runOnUiThread(() -> Toast.makeText(
                activite, activite.getString(R.string.image_enregistree, nomEnregistre), Toast.LENGTH_SHORT
            ).show());
            return true;
        } catch (Exception erreur) {
            activite.runOnUiThread(() -> Toast.makeText(
                activite, R.string.telechargement_impossible, Toast.LENGTH_LONG
            ).show());
            return false;
        }
    }
}
