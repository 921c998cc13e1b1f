/*
 * Stand-in for the release server app-updates.example, which can't be had here: a small HTTPS
 * server on port 443 of this machine (the build's hosts file and trust store point the app at it).
 * It publishes one APK: GET /api/releases/android answers its JSON manifest, with the SHA-256 of
 * the file's bytes at publish time, and GET /descargas/<file name> answers the file as it is now.
 * Anything else, and everything while nothing is published, answers 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ReleaseServer implements AutoCloseable {

  private static final String HOST = "app-updates.example";
  private static final String MANIFEST_PATH = "/api/releases/android";
  private static final String DOWNLOADS = "/descargas/";

  private final HttpsServer server;
  private volatile File apk;
  private volatile int versionCode;
  private volatile String versionName;
  private volatile String sha256;

  /** Starts serving on 127.0.0.1:443 with the key in the given PKCS12 store. */
  public ReleaseServer(File keyStore, char[] password) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyStore)) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Publishes the file as the given version; its URL ends in the file's name. */
  public void publish(File apk, int versionCode, String versionName) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
    StringBuilder hex = new StringBuilder(64);
    for (byte b : digest) {
      hex.append(String.format(Locale.US, "%02x", b));
    }
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.sha256 = hex.toString();
    this.apk = apk;
  }

  /** The manifest of the published APK. */
  public JSONObject manifest() throws Exception {
    return new JSONObject()
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("url", "https://" + HOST + DOWNLOADS + apk.getName())
        .put("sha256", sha256);
  }

  private void handle(HttpExchange exchange) {
    try (exchange) {
      File published = apk;
      String path = exchange.getRequestURI().getPath();
      byte[] body = null;
      if (published != null && "GET".equals(exchange.getRequestMethod())) {
        if (path.equals(MANIFEST_PATH)) {
          body = manifest().toString().getBytes(StandardCharsets.UTF_8);
          exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (path.equals(DOWNLOADS + published.getName())) {
          body = Files.readAllBytes(published.toPath());
        }
      }
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
