/*
 * Runs as a WorkManager job that fetches the signed-in user's notifications with the WebView's
 * cookies and posts new ones as system notifications. planifier keeps one periodic job every four
 * hours and also queues an immediate run, both requiring a connected network. Each notification
 * id's last display time and reminder count are kept in private preferences. A notification is
 * shown once, and an important one is shown again at most three more times, each over 20 hours
 * after the previous showing. Tapping a notification reopens MainActivity on its link.
 */
package online.zenlemex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vérifie périodiquement les notifications propres à l'utilisateur connecté.
 *
 * WorkManager conserve cette surveillance après la fermeture de l'application.
 * L'API n'est jamais appelée sans cookie de session.
 */
public class VerificationNotifications extends Worker {
    /**
     * 20 h × 60 × 60 × 1000 gives 72,000,000 ms between two showings of the same important
     * notification.
     */
    private static final long DELAI_RAPPEL = 20L * 60L * 60L * 1000L;
    private static final int RAPPELS_MAX = 3;
    static final String CANAL = "facameg_infos";
    static final String SITE = "https://portail-membres.example";

    public VerificationNotifications(Context contexte, WorkerParameters parametres) {
        super(contexte, parametres);
    }

    static void planifier(Context contexte) {
        Constraints contraintes = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        PeriodicWorkRequest requete = new PeriodicWorkRequest.Builder(
            VerificationNotifications.class, 4, TimeUnit.HOURS
        ).setConstraints(contraintes).build();
        WorkManager travail = WorkManager.getInstance(contexte);
        // KEEP leaves an already scheduled periodic job untouched, so repeated calls never reset
        // its four-hour period. The one-off job below uses REPLACE, so at most one immediate check
        // is pending at a time.
        travail.enqueueUniquePeriodicWork(
            "facameg-notifications", ExistingPeriodicWorkPolicy.KEEP, requete
        );
        // Exécution immédiate, sans attendre la période suivante.
        travail.enqueueUniqueWork(
            "facameg-notifications-maintenant",
            ExistingWorkPolicy.REPLACE,
            new OneTimeWorkRequest.Builder(VerificationNotifications.class)
                .setConstraints(contraintes)
                .build()
        );
    }

    /**
     * Channels exist only from Android 8. Creating a channel whose id already exists changes at
     * most its name and description, so repeated calls leave the user's settings in place.
     */
    static void creerCanal(Context contexte) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel canal = new NotificationChannel(
            CANAL, contexte.getString(R.string.canal_notifications), NotificationManager.IMPORTANCE_HIGH
        );
        canal.setDescription(contexte.getString(R.string.canal_description));
        contexte.getSystemService(NotificationManager.class).createNotificationChannel(canal);
    }

    /**
     * Success is returned whenever there is nothing to do, so WorkManager does not retry. That
     * covers a missing notification permission, no cookie, a signed-out response and a missing
     * list. A non-200 response or any exception returns retry.
     */
    @Override
    public Result doWork() {
        Context contexte = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(contexte, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return Result.success();
        }

        try {
            // These are the cookies the WebView stored for the site. After the app process has
            // ended, they are only available if they were flushed.
            String session = CookieManager.getInstance().getCookie(SITE);
            if (session == null || session.isEmpty()) return Result.success();

            HttpURLConnection connexion = (HttpURLConnection) new URL(
                SITE + "/mon-espace/notifications.json"
            ).openConnection();
            connexion.setConnectTimeout(15_000);
            connexion.setReadTimeout(20_000);
            connexion.setRequestProperty("Cookie", session);
            connexion.setRequestProperty("Accept", "application/json");
            connexion.setRequestProperty("User-Agent", "FACAMEG-App (notifications)");
            if (connexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connexion.disconnect();
                return Result.retry();
            }

            StringBuilder lecture = new StringBuilder();
            try (BufferedReader lecteur = new BufferedReader(
                new InputStreamReader(connexion.getInputStream(), StandardCharsets.UTF_8)
            )) {
                // Lines are joined without separators, which still parses, because raw newlines in
                // valid JSON only sit between tokens.
                for (String ligne; (ligne = lecteur.readLine()) != null; ) lecture.append(ligne);
            }
            connexion.disconnect();

            JSONObject reponse = new JSONObject(lecture.toString());
            if (!reponse.optBoolean("connecte")) return Result.success();
            JSONArray notifications = reponse.optJSONArray("notifications");
            if (notifications == null) return Result.success();

            creerCanal(contexte);
            SharedPreferences memoire = contexte.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor edition = memoire.edit();
            long maintenant = System.currentTimeMillis();

            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                int id = notification.getInt("id");
                // vu_<id> holds when the notification was last shown, with 0 meaning never.
                // rappels_<id> counts the reminders already shown.
                long vueLe = memoire.getLong("vu_" + id, 0L);
                int rappels = memoire.getInt("rappels_" + id, 0);
                boolean importante = notification.optBoolean("important");
                boolean premierAffichage = vueLe == 0L;
                // Rappel d'une notification importante déjà vue, au plus RAPPELS_MAX fois.
                boolean rappel = !premierAffichage
                    && importante
                    && rappels < RAPPELS_MAX
                    && maintenant - vueLe > DELAI_RAPPEL;
                // Example: an important notification first shown at time T is skipped until a run
                // after T + 20 h. It is then shown with the reminder prefix, vu_ is set to that
                // run's time and rappels_ to 1. After the third reminder it never shows again. A
                // non-important one appears only on the first run that sees it.
                if (!premierAffichage && !rappel) continue;

                String titre = notification.optString("titre");
                if (rappel) titre = contexte.getString(R.string.rappel_prefixe, titre);
                afficher(
                    contexte,
                    id,
                    titre,
                    notification.optString("texte", ""),
                    notification.optString("lien", SITE + "/mon-espace/notifications"),
                    importante
                );
                edition.putLong("vu_" + id, maintenant);
                if (rappel) edition.putInt("rappels_" + id, rappels + 1);
            }
            // All edits are applied together here, so an exception inside the loop returns retry
            // with none of them saved.
            edition.apply();
            return Result.success();
        } catch (Exception ignore) {
            return Result.retry();
        }
    }

    private static void afficher(
        Context contexte,
        int id,
        String titre,
        String texte,
        String lien,
        boolean important
    ) {
        // The intent names MainActivity explicitly. Its link then passes through ouvrirLien, which
        // ignores anything outside the portal host.
        Intent ouverture = new Intent(Intent.ACTION_VIEW, Uri.parse(lien), contexte, MainActivity.class);
        ouverture.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the notification id as request code gives each notification its own PendingIntent,
        // even when two share a link. FLAG_UPDATE_CURRENT therefore never changes where another
        // notification's tap leads.
        PendingIntent ouvertureEnAttente = PendingIntent.getActivity(
            contexte, id, ouverture, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder notification = new NotificationCompat.Builder(contexte, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF0B6B3A)
            .setContentTitle(titre)
            .setContentText(texte == null || texte.isEmpty() || "null".equals(texte) ? "CAMCO" : texte)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(texte == null || "null".equals(texte) ? "" : texte))
            .setPriority(important ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(ouvertureEnAttente);
        try {
            // Posting with the same id replaces the earlier notification, so a reminder takes the
            // original's place.
            NotificationManagerCompat.from(contexte).notify(id, notification.build());
        } catch (SecurityException ignore) {
            // Permission de notification retirée entre-temps.
        }
    }
}
