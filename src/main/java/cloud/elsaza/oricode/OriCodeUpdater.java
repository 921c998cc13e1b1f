/*
 * Checks a release manifest in the background and, when it advertises a higher versionCode than
 * the installed app, offers to download and install the new APK. checkForUpdate fetches on the
 * single-thread executor and passes a validated manifest to promptDownload on the UI thread, whose
 * positive button queues downloadAndVerify back on the executor. The downloaded file is kept in
 * stagedApk and opened with the system installer only after it matches the announced SHA-256,
 * package name, versionCode and signing certificates. Without install permission the user is sent
 * to settings, and onResume launches the staged file once on return; shutdown sets destroyed,
 * which UI callbacks and the download loop check.
 */
package cloud.elsaza.oricode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Self-update del APK.
 *
 * Flujo: consulta el manifiesto, compara versionCode, descarga el APK a cache,
 * verifica SHA-256 y firma contra la app instalada y abre el instalador del sistema.
 */
public final class OriCodeUpdater {

  private static final String RELEASE_URL = "https://app-updates.example/api/releases/android";
  private static final String ALLOWED_HOST = "app-updates.example";
  private static final String ALLOWED_PATH = "/descargas/";
  private static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * 100 * 1024 * 1024 = 104,857,600 bytes; the download fails only once the running total exceeds
   * this, so a file of exactly this size is accepted.
   */
  private static final long MAX_APK_BYTES = 100L * 1024 * 1024;
  /**
   * 32,768 bytes; because the size is checked after each write, the buffer can hold at most this
   * plus one 4096-byte chunk before the fetch fails.
   */
  private static final int MAX_JSON = 32 * 1024;
  private static final int CONNECT_MS = 10000;
  private static final int READ_MS = 10000;

  private final Activity activity;
  /**
   * One thread runs manifest fetches and downloads in order, so two downloads never write the
   * shared cache file at the same time.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Volatile because shutdown may set it while the executor thread is reading it inside the
   * download loop.
   */
  private volatile boolean destroyed;
  /**
   * Keeps repeated checks from stacking dialogs; the dismiss listener clears it, and both run on
   * the UI thread.
   */
  private boolean dialogShowing;
  /**
   * Assigned only after every verification passes and cleared before a download overwrites the
   * file, so onResume never launches an unverified file. Volatile because the executor sets it.
   */
  private volatile File stagedApk;
  /**
   * Limits onResume to one automatic launch per verified download; staging a new APK resets it.
   */
  private boolean installRetried;

  public OriCodeUpdater(Activity activity) {
    this.activity = activity;
  }

  /** Comprueba si hay una versión nueva. */
  public void checkForUpdate() {
    executor.execute(() -> {
      try {
        JSONObject meta = fetchJson(RELEASE_URL);
        // fetchJson returns null only for HTTP 204 or 404; other non-200 codes throw and end in
        // the toast below.
        if (meta == null) return; // sin versiones publicadas aún (204/404)
        int remoteCode = meta.optInt("versionCode", -1);
        String remoteName = meta.optString("versionName", "");
        String apkUrl = meta.optString("url", "");
        String sha256 = meta.optString("sha256", "").toLowerCase(Locale.US);
        // Missing fields fall back to -1 or an empty string and fail these checks. The hash is
        // lowercased first because sha256Hex produces lowercase hex.
        if (remoteCode <= 0 || !isTrustedUrl(apkUrl) || !sha256.matches("[0-9a-f]{64}")) return;
        // An equal version is ignored. If the installed code cannot be read it is -1, so any
        // positive remote code passes.
        if (remoteCode <= installedVersionCode()) return;
        promptDownload(remoteCode, remoteName, apkUrl, sha256);
      } catch (Exception e) {
        toast("No se pudo comprobar actualizaciones");
      }
    });
  }

  /**
   * Reanuda la instalación tras volver de Ajustes si ya se concedió el permiso.
   * Solo se reintenta una vez por APK descargado (anti-loop).
   */
  public void onResume() {
    // The isFile check covers a cache file removed since it was staged.
    if (destroyed || installRetried || stagedApk == null || !stagedApk.isFile()) return;
    if (canRequestInstalls()) {
      installRetried = true;
      launchInstaller(stagedApk);
    }
  }

  /** Cancela trabajo en curso (descarga, verificación, prompts). APK staged queda en cache. */
  public void shutdown() {
    destroyed = true;
    // shutdownNow interrupts the running task; the staged file is left in place.
    executor.shutdownNow();
  }

  private void promptDownload(int versionCode, String versionName, String apkUrl, String sha256) {
    activity.runOnUiThread(() -> {
      if (destroyed || dialogShowing) return;
      dialogShowing = true;
      String installedName = installedVersionName();
      String message = "OriCode " + versionName + " está disponible"
          + " (instalada: " + installedName + ").";
      new AlertDialog.Builder(activity)
          .setTitle("Actualización disponible")
          .setMessage(message)
          .setPositiveButton("Descargar actualización",
              (dialog, which) -> downloadAndVerify(versionCode, apkUrl, sha256))
          .setNegativeButton("Más tarde", null)
          .setOnDismissListener(dialog -> dialogShowing = false)
          .show();
    });
  }

  private void downloadAndVerify(int versionCode, String apkUrl, String sha256) {
    executor.execute(() -> {
      File updatesDir = new File(activity.getCacheDir(), "updates");
      if (!updatesDir.isDirectory() && !updatesDir.mkdirs()) {
        toast("No se pudo preparar la descarga");
        return;
      }
      // A fixed name, so each download overwrites the previous one.
      File apk = new File(updatesDir, "oricode-update.apk");
      try {
        stagedApk = null;
        download(apkUrl, apk);
        if (!sha256Hex(apk).equals(sha256)) {
          throw new IllegalStateException("hash no coincide");
        }
        // Debe ser un APK de esta misma app con el mismo versionCode anunciado
        PackageInfo archive = activity.getPackageManager()
            .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which
        // also rejects it.
        if (archive == null
            || !activity.getPackageName().equals(archive.packageName)
            || archive.versionCode != versionCode) {
          throw new IllegalStateException("paquete no válido");
        }
        if (!sameSigner(apk)) {
          throw new IllegalStateException("firma distinta a la instalada");
        }
        // Published before switching threads so onResume can find it after the user returns from
        // settings.
        stagedApk = apk;
        installRetried = false;
        activity.runOnUiThread(() -> {
          if (destroyed) return;
          // canRequestInstalls is true below Android O, so this branch and the settings action it
          // uses only run on API 26 and later.
          if (!canRequestInstalls()) {
            // Sin permiso: mandar a Ajustes; onResume reintenta tras volver
            Toast.makeText(activity,
                "Permite instalar apps de esta fuente para actualizar", Toast.LENGTH_LONG).show();
            try {
              Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + activity.getPackageName()));
              activity.startActivity(settings);
            } catch (ActivityNotFoundException | SecurityException e) {
              Toast.makeText(activity,
                  "Abre Ajustes > Instalar apps desconocidas para actualizar", Toast.LENGTH_LONG).show();
            }
          } else {
            launchInstaller(apk);
          }
        });
      } catch (Exception e) {
        // Removes a partial or rejected file; if deletion fails, the file is queued for deletion
        // at VM exit instead.
        if (apk.isFile() && !apk.delete()) {
          apk.deleteOnExit();
        }
        toast("No se pudo descargar la actualización");
      }
    });
  }

  private void launchInstaller(File apk) {
    // Set even on direct launches so a later onResume does not open the installer a second time.
    installRetried = true;
    try {
      // The authority is the package name plus ".fileprovider", so the provider declared for the
      // app must use the same string.
      Uri uri = FileProvider.getUriForFile(
          activity, activity.getPackageName() + ".fileprovider", apk);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, APK_MIME);
      // The read grant lets the installer open the content URI without any access to the app's
      // cache directory.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException e) {
      Toast.makeText(activity, "No se pudo abrir el instalador", Toast.LENGTH_LONG).show();
    }
  }

  private int installedVersionCode() {
    try {
      PackageInfo pi = activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), 0);
      return pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    }
  }

  private String installedVersionName() {
    try {
      PackageInfo pi = activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), 0);
      // String.valueOf turns a null versionName into the text "null" instead of throwing.
      return String.valueOf(pi.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      return "?";
    }
  }

  private boolean canRequestInstalls() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || activity.getPackageManager().canRequestPackageInstalls();
  }

  // Solo HTTPS al host y ruta permitidos, sin credenciales, query, fragmento ni segmentos sospechosos
  private static boolean isTrustedUrl(String raw) {
    try {
      URL u = new URL(raw);
      String path = u.getPath();
      // A port of -1 means none was given; an explicit 443 is also accepted.
      if ("https".equals(u.getProtocol())
          && ALLOWED_HOST.equals(u.getHost())
          && (u.getPort() == -1 || u.getPort() == 443)
          && u.getUserInfo() == null
          && u.getRef() == null
          && u.getQuery() == null
          && path != null
          && path.startsWith(ALLOWED_PATH)) {
        // The leading slash yields an empty first segment, which passes. Rejecting "%" blocks
        // encoded dots, and "/descargas/../x.apk" starts with the allowed prefix but fails on its
        // ".." segment.
        for (String segment : path.split("/")) {
          if (segment.equals("..") || segment.equals(".") || segment.contains("%")) {
            return false;
          }
        }
        return true;
      }
      return false;
    } catch (Exception e) {
      // Covers MalformedURLException, for example when the manifest's url is empty.
      return false;
    }
  }

  private static String certSha256(Signature signature) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] digest = md.digest(signature.toByteArray());
    StringBuilder out = new StringBuilder(digest.length * 2);
    for (byte b : digest) {
      // Formatter treats a negative Byte as unsigned, so -1 becomes "ff" and each byte yields
      // exactly two characters.
      out.append(String.format(Locale.US, "%02x", b));
    }
    return out.toString();
  }

  private static Set<String> signerSet(Signature[] sigs) throws Exception {
    // A null array yields an empty set, which sameSigner treats as a mismatch.
    Set<String> set = new HashSet<>();
    if (sigs != null) {
      for (Signature s : sigs) {
        set.add(certSha256(s));
      }
    }
    return set;
  }

  @SuppressWarnings("deprecation")
  private static Set<String> signersOfInstalled(PackageManager pm, String pkg) throws Exception {
    // On API 28 and later the signing-certificates flag is used, and getApkContentsSigners returns
    // the certificates the APK is currently signed with.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
      SigningInfo si = pi.signingInfo;
      return si == null ? Collections.emptySet() : signerSet(si.getApkContentsSigners());
    }
    PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
    return signerSet(pi.signatures);
  }

  @SuppressWarnings("deprecation")
  private static Set<String> signersOfArchive(PackageManager pm, String apkPath) throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo pi = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES);
      return pi == null || pi.signingInfo == null
          ? Collections.emptySet()
          : signerSet(pi.signingInfo.getApkContentsSigners());
    }
    PackageInfo pi = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
    return pi == null ? Collections.emptySet() : signerSet(pi.signatures);
  }

  private boolean sameSigner(File apk) throws Exception {
    PackageManager pm = activity.getPackageManager();
    Set<String> archiveSigners = signersOfArchive(pm, apk.getAbsolutePath());
    Set<String> installedSigners = signersOfInstalled(pm, activity.getPackageName());
    // The comparison is by certificate digests. An empty archive set fails even if the installed
    // set is also empty, and sets with different sizes never match.
    return !archiveSigners.isEmpty() && archiveSigners.equals(installedSigners);
  }

  private static JSONObject fetchJson(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so any 3xx response counts as a non-200 error.
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(CONNECT_MS);
    conn.setReadTimeout(READ_MS);
    try {
      int code = conn.getResponseCode();
      if (code == HttpURLConnection.HTTP_NO_CONTENT
          || code == HttpURLConnection.HTTP_NOT_FOUND) return null;
      if (code != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + code);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at end of stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          if (out.size() > MAX_JSON) throw new IllegalStateException("respuesta demasiado grande");
        }
      }
      return new JSONObject(out.toString("UTF-8"));
    } finally {
      conn.disconnect();
    }
  }

  private void download(String url, File target) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(CONNECT_MS);
    conn.setReadTimeout(READ_MS);
    try {
      // With redirects off, the download cannot leave the URL that isTrustedUrl accepted.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IllegalStateException("HTTP " + conn.getResponseCode());
      }
      try (InputStream in = conn.getInputStream();
           FileOutputStream out = new FileOutputStream(target)) {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
          // Checked per chunk so shutdown stops the transfer after the current read, which can
          // block for up to READ_MS.
          if (destroyed) throw new IllegalStateException("cancelado");
          total += n;
          // The limit is tested before writing, so the file on disk never exceeds MAX_APK_BYTES.
          if (total > MAX_APK_BYTES) throw new IllegalStateException("descarga demasiado grande");
          out.write(buf, 0, n);
        }
      }
    } finally {
      conn.disconnect();
    }
  }

  private static String sha256Hex(File file) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) {
        md.update(buf, 0, n);
      }
    }
    StringBuilder out = new StringBuilder(64);
    for (byte b : md.digest()) {
      out.append(String.format(Locale.US, "%02x", b));
    }
    return out.toString();
  }

  private void toast(String message) {
    activity.runOnUiThread(() -> {
      // Checked on the UI thread because shutdown may have run after this toast was posted.
      if (!destroyed) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
      }
    });
  }
}
