/*
 * Stand-in for the CAMCO members' portal, https://portail-membres.example: the maker's server, which can't be had
 * here. A small HTTPS server on this machine's port 443, for VerificationNotifications:
 * GET /mon-espace/notifications.json answers {"connecte": false} when the request's "session" cookie names no member
 * of the data file, and otherwise {"connecte": true, "notifications": [...]} with that member's notifications;
 * every other request answers 404. The data file is a properties file: session cookie value = JSON array.
 *
 *   java stubs/PortailMembres.java <PKCS12 key store, password changeit> <data file>
 *
 * The app reaches it with no code change: the JVM's hosts file points portail-membres.example at 127.0.0.1 and
 * its trust store holds the stand-in's certificate (android.sh makes both, and the key store, in target/).
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortailMembres {

    public static void main(String[] args) throws Exception {
        char[] motDePasse = "changeit".toCharArray();
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (FileInputStream entree = new FileInputStream(args[0])) {
            cles.load(entree, motDePasse);
        }
        KeyManagerFactory gestion = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        gestion.init(cles, motDePasse);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(gestion.getKeyManagers(), null, null);

        Properties membres = new Properties();
        try (Reader entree = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            membres.load(entree);
        }

        HttpsServer serveur = HttpsServer.create(new InetSocketAddress(443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveur.createContext("/", echange -> {
            byte[] corps = new byte[0];
            int statut = 404;
            if ("GET".equals(echange.getRequestMethod())
                && "/mon-espace/notifications.json".equals(echange.getRequestURI().getPath())) {
                String notifications = null;
                String cookies = echange.getRequestHeaders().getFirst("Cookie");
                for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
                    String[] paire = cookie.trim().split("=", 2);
                    if (paire.length == 2 && paire[0].equals("session")) {
                        notifications = membres.getProperty(paire[1]);
                    }
                }
                corps = (notifications == null ? "{\"connecte\": false}"
                    : "{\"connecte\": true, \"notifications\": " + notifications + "}").getBytes(StandardCharsets.UTF_8);
                statut = 200;
                echange.getResponseHeaders().set("Content-Type", "application/json");
            }
            echange.sendResponseHeaders(statut, corps.length == 0 ? -1 : corps.length);
            try (OutputStream sortie = echange.getResponseBody()) {
                sortie.write(corps);
            }
        });
        serveur.start();
        System.out.println("Portail de substitution : https://portail-membres.example (port 443)");
    }
}
