/*
 * Serves HTTPS on loopback port 443 with the key store named by the JVM trust-store properties.
 * The latest-release query gets JSON built from the highest-numbered APK above the caller's
 * version code, and APK paths get the raw file bytes. Unknown paths and absent files get 404, and
 * any exception in handling, such as a missing or non-numeric version_code, gets 500.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the update server behind https://downloads.example, on 127.0.0.1:443. It serves a
 * releases folder of P/N.apk files, each with P/N.properties beside it giving version, notes and
 * mandatory; every other value is read off the APK itself.
 */
public final class UpdateServer implements AutoCloseable {
    private static final String NAME = "[\\w.]+";
    private final File releases;
    private final HttpsServer server;

    public UpdateServer(File releases) throws Exception {
        this.releases = releases;
        // The client's trust store holds this server's key too (see pom.xml).
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/api/app-updates/latest")) {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : (raw == null ? "" : raw).split("&")) {
                    String[] parts = pair.split("=", 2);
                    if (parts.length == 2) query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
                body = latest(query.get("package_name"), query.get("version_code"));
            } else if (path.matches("/static/apk/" + NAME + "/\\d+\\.apk")) {
                File apk = new File(releases, path.substring("/static/apk/".length()));
                if (apk.isFile()) body = Files.readAllBytes(apk.toPath());
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception failure) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The newest release of the package above the given version code, or null in "release". */
    private byte[] latest(String packageName, String versionCode) throws Exception {
        if (packageName == null || !packageName.matches(NAME)) return null;
        long newest = Long.parseLong(versionCode);
        File found = null;
        File[] apks = new File(releases, packageName).listFiles((folder, name) -> name.matches("\\d+\\.apk"));
        for (File apk : apks == null ? new File[0] : apks) {
            long code = Long.parseLong(apk.getName().replace(".apk", ""));
            if (code > newest) {
                newest = code;
                found = apk;
            }
        }
        Object release = JSONObject.NULL;
        if (found != null) {
            Properties info = new Properties();
            try (Reader reader = Files.newBufferedReader(new File(found.getParent(), newest + ".properties").toPath())) {
                info.load(reader);
            }
            byte[] data = Files.readAllBytes(found.toPath());
            StringBuilder sha256 = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(data))
                sha256.append(String.format("%02x", value & 0xff));
            release = new JSONObject()
                    .put("package_name", packageName)
                    .put("version_code", newest)
                    .put("version", info.getProperty("version"))
                    .put("notes", info.getProperty("notes"))
                    .put("mandatory", Boolean.parseBoolean(info.getProperty("mandatory")))
                    .put("size", data.length)
                    .put("sha256", sha256.toString())
                    .put("download_url", "https://downloads.example/static/apk/" + packageName + '/' + newest + ".apk");
        }
        return new JSONObject().put("release", release).toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
