/*
 * Tests the VerificationNotifications worker against a local HTTPS portal process, started once
 * for the class and shared by every test. One test goes the whole way: MainActivity schedules
 * unique work, WorkManager runs it on a validated network, notifications are posted, and tapping
 * one opens its page in the activity. The other tests call doWork directly to check its rules:
 * when it returns success without posting, when it returns retry, how long before important
 * notifications are shown again and how many times, and what empty text becomes. The worker keeps
 * its display times in the "notifications" SharedPreferences under "vu_" keys, in milliseconds.
 */
package online.zenlemex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class VerificationNotificationsTest {
    /**
     * The server process; it outlives each test and is destroyed only after the class ends.
     */
    private static Process portail;
    private Application application;
    private ShadowNotificationManager notifications;

    /** The stand-in portal, started as the README says. */
    @BeforeClass
    public static void demarrerPortail() throws Exception {
        // Runs the server source file in a separate JVM with its key store and members data; the
        // paths are relative, so the tests must run from the project root.
        portail = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/PortailMembres.java", "target/portail.p12", "stubs/membres.properties").start();
        // Blocks until the server prints its line, which comes after start(); null means the
        // process ended before printing.
        String pret = new BufferedReader(new InputStreamReader(portail.getInputStream())).readLine();
        assertTrue("the stand-in portal did not start", pret != null);
    }

    @AfterClass
    public static void arreterPortail() {
        portail.destroy();
    }

    @Before
    public void preparer() {
        // Same reset as MainActivityTest, so the WorkManager started here belongs to this test's
        // application.
        MainActivityTest.hote();
        application = RuntimeEnvironment.getApplication();
        notifications = shadowOf(application.getSystemService(NotificationManager.class));
    }

    /** The member signed in on the site, with notifications allowed. */
    private void connecter(String session) {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The session cookie is set on the portal origin as Secure and HttpOnly, like one the site
        // sets, and the worker sends it with its request.
        CookieManager.getInstance().setCookie(MainActivityTest.SITE, "session=" + session + "; Path=/; Secure; HttpOnly");
    }

    /** The worker as WorkManager makes it, for the rules below. */
    private Result verifier() {
        // Builds the worker directly: a random id, empty input, no tags, run attempt 0, and
        // Runnable::run as the executor, so doWork runs on the test thread and its result is
        // returned here.
        return new VerificationNotifications(application, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
            List.of(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }

    @Test
    public void notificationsDuMembre() throws Exception {
        // The host's part: the device is online, so WorkManager runs the checks that MainActivity schedules.
        ConnectivityManager reseau = application.getSystemService(ConnectivityManager.class);
        // A validated network capability, so the scheduled work's network condition holds and
        // WorkManager runs it.
        NetworkCapabilities capacites = ShadowNetworkCapabilities.newInstance();
        shadowOf(capacites).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(reseau).setNetworkCapabilities(reseau.getActiveNetwork(), capacites);
        connecter("marie-7f3c");
        ActivityController<MainActivity> controleur = MainActivityTest.lancer(null);

        WorkManager travail = WorkManager.getInstance(application);
        // Polls up to 1000 times, about 10 seconds with the sleeps. It stops when two
        // notifications are posted and every work item under the immediate unique name has
        // finished; each pass idles the main looper to deliver what WorkManager posted.
        for (int i = 0; notifications.size() < 2
            || !travail.getWorkInfosForUniqueWork("facameg-notifications-maintenant").get().stream()
                .allMatch(info -> info.getState().isFinished()); i++) {
            assertTrue("the scheduled check did not end", i < 1000);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, notifications.size());
        Notification cotisation = notifications.getNotification(101);
        assertEquals("Cotisation 2027", cotisation.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Votre appel de cotisation est disponible.", cotisation.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Assemblée générale", notifications.getNotification(102).extras.getString(Notification.EXTRA_TITLE));
        // This tap intent carries the portal's notifications page as its data URL.
        assertEquals(MainActivityTest.SITE + "/mon-espace/notifications",
            shadowOf(notifications.getNotification(102).contentIntent).getSavedIntent().getDataString());

        Intent ouverture = shadowOf(cotisation.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), ouverture.getComponent().getClassName());
        // Delivering the tap intent to the running activity loads the cotisations page, showing
        // that each notification carries its own target.
        controleur.newIntent(ouverture);
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivityTest.SITE + "/mon-espace/cotisations",
            shadowOf(controleur.get().getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void rienSansPermissionNiCookieNiSessionConnue() {
        // Three cases, each ending in success (not retry) with nothing posted: a cookie but no
        // notification permission, the permission but no cookie, and a session the portal reports
        // as not signed in.
        CookieManager.getInstance().setCookie(MainActivityTest.SITE, "session=marie-7f3c");
        assertEquals(Result.success(), verifier());

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals(Result.success(), verifier());

        CookieManager.getInstance().setCookie(MainActivityTest.SITE, "session=inconnue");
        assertEquals(Result.success(), verifier());
        assertEquals(0, notifications.size());
    }

    @Test
    public void rappelDesImportantesApresVingtHeuresTroisFoisAuPlus() {
        connecter("marie-7f3c");
        // A first run posts the notifications and records their display times.
        verifier();
        SharedPreferences memoire = application.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // The expected outcome of each run: 19 hours is too soon, so nothing is posted. Runs 1 to
        // 3, each 21 hours later, post one reminder, for 101 only. Run 4 posts nothing, so an
        // important notification is shown again at most three times.
        String[] rappels = {null, "Rappel : Cotisation 2027", "Rappel : Cotisation 2027", "Rappel : Cotisation 2027", null};
        long[] heures = {19, 21, 21, 21, 21};
        for (int i = 0; i < rappels.length; i++) {
            // As if the last showings were that many hours earlier.
            SharedPreferences.Editor edition = memoire.edit();
            for (Map.Entry<String, ?> vue : memoire.getAll().entrySet()) {
                // The "vu_" values are longs in milliseconds; 3,600,000 ms is one hour, so each
                // run moves every display time back by that run's hours.
                if (vue.getKey().startsWith("vu_")) edition.putLong(vue.getKey(), (Long) vue.getValue() - heures[i] * 3_600_000L);
            }
            edition.commit();
            // Clears what is shown, so size() counts only what this run posts.
            application.getSystemService(NotificationManager.class).cancelAll();

            assertEquals(Result.success(), verifier());
            assertEquals("run " + i, rappels[i] == null ? 0 : 1, notifications.size());
            if (rappels[i] != null) {
                assertEquals(rappels[i], notifications.getNotification(101).extras.getString(Notification.EXTRA_TITLE));
            }
        }
    }

    @Test
    public void idNonNumeriqueRelanceSansRienRetenir() {
        connecter("paul-8d21");
        // A non-numeric notification id makes the worker ask for a retry and leaves the store
        // empty, so nothing from the failed run is counted as already shown.
        assertEquals(Result.retry(), verifier());
        assertTrue(application.getSharedPreferences("notifications", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void texteVideOuNul() {
        connecter("lea-5b90");
        assertEquals(Result.success(), verifier());
        for (int id : new int[]{401, 402}) {
            Notification notification = notifications.getNotification(id);
            // For both notifications, missing or empty portal text gives the collapsed view a
            // fixed label and leaves the expanded text empty.
            assertEquals("CAMCO", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        }
    }
}
