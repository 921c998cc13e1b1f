/*
 * Tests the app end to end under Robolectric: each test starts the launcher activity from the
 * manifest and talks to a local ReleaseServer over HTTPS. A test calls serve before publish, which
 * announces an APK and registers how the staged download looks to the package manager. The fields
 * server, announcedSha256 and answer are shared with the server's handler thread, and launched
 * lets tearDown destroy every activity a test left open. Results posted to the main thread are
 * only seen through await, which keeps running the main looper and polling for a dialog, toast or
 * started intent.
 */
package cloud.elsaza.oricode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.ReleaseServer;

/**
 * Starts the app as Android does, MainActivity from the manifest's launcher entry, against the
 * stub release server. Signing certificates are the device's state, which Robolectric can't read
 * from an APK: they are set through its shadows, for the installed app and the staged download.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * RELEASE needs the release.apk system property, since new File(null) throws and fails class
   * loading.
   */
  private static final String PKG = "cloud.elsaza.oricode";
  private static final File RELEASE = new File(System.getProperty("release.apk"));
  /**
   * Only equality between signers matters: signedBy turns each number into a one-byte certificate.
   */
  private static final int SIGNER = 1;
  private static final int OTHER_SIGNER = 2;

  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
  /** When set, the sha256 the stub announces instead of the file's. */
  private String announcedSha256;
  /**
   * With a count of 0 the server's manifest() never blocks; a test sets a count of 1 to hold the
   * reply back.
   */
  private CountDownLatch answer = new CountDownLatch(0);
  private ReleaseServer server;
  private PackageManager pm;

  @Before
  public void setUp() {
    // FileProvider caches its roots across tests, while each test gets a new data directory.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    pm = RuntimeEnvironment.getApplication().getPackageManager();
    // The installed app is signed by SIGNER, so a download counts as the same signer only when
    // publish passes SIGNER.
    shadowOf(pm).getInternalMutablePackageInfo(PKG).signingInfo = signedBy(SIGNER);
  }

  @After
  public void tearDown() {
    // Releases a handler thread still blocked in manifest(), so the server can stop.
    answer.countDown();
    for (ActivityController<? extends Activity> controller : launched) {
      // Skips controllers a test already destroyed, since destroying them twice would fail.
      if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }
    if (server != null) server.close();
  }

  @Test
  public void startWithoutReleaseServerShowsCheckFailed() throws Exception {
    launch();
    assertTrue(await(() -> ShadowToast.showedToast("No se pudo comprobar actualizaciones"), 10000));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void updateCheckOffersNewerVersionOnly() throws Exception {
    serve();
    launch();
    // The server answers 404 until publish, so nothing is offered.
    assertFalse("404: nothing published", await(this::anythingShown, 1500));

    publish(RELEASE, 1, "1.0", SIGNER);
    launch();
    assertFalse("equal versionCode", await(this::anythingShown, 1500));

    publish(RELEASE, 2, "2.0", SIGNER);
    Activity activity = launch().get();
    AlertDialog dialog = awaitDialog();
    assertEquals("Actualización disponible", shadowOf(dialog).getTitle());
    assertEquals("OriCode 2.0 está disponible (instalada: 1.0).", shadowOf(dialog).getMessage());
    assertEquals("Descargar actualización", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertEquals("Más tarde", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

    // Earlier launches in this test showed nothing, so one dialog exists here; a second check on
    // the same updater must not add another.
    ReflectionHelpers.<OriCodeUpdater>getField(activity, "updater").checkForUpdate();
    assertFalse("second dialog", await(() -> ShadowDialog.getShownDialogs().size() > 1, 1500));
  }

  @Test
  public void downloadVerifiesAndOpensInstaller() throws Exception {
    serve();
    publish(RELEASE, 2, "2.0", SIGNER);
    // Install permission is already granted, so the updater goes straight to the installer.
    shadowOf(pm).setCanRequestPackageInstalls(true);
    Activity activity = launch().get();
    download();

    Intent install = awaitStarted(activity);
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The staged file under the cache's updates folder is exposed through the FileProvider
    // authority PKG plus ".fileprovider".
    assertEquals("content://" + PKG + ".fileprovider/updates/oricode-update.apk",
        install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
    // Masking checks that both flags are set while allowing any others.
    assertEquals(flags, install.getFlags() & flags);
    assertArrayEquals(Files.readAllBytes(RELEASE.toPath()), Files.readAllBytes(staged().toPath()));
  }

  @Test
  public void rejectedDownloadsAreRemoved() throws Exception {
    serve();
    shadowOf(pm).setCanRequestPackageInstalls(true);

    // Same bytes as a valid release, but the staged archive reports OTHER_SIGNER while the
    // installed app has SIGNER.
    publish(RELEASE, 2, "2.0", OTHER_SIGNER);
    assertRejected("another signer");

    // The archive info comes from RELEASE itself, whose versionCode differs from the announced 3.
    publish(RELEASE, 3, "3.0", SIGNER);
    assertRejected("versionCode other than announced");

    File changed = new File(temp.getRoot(), RELEASE.getName());
    Files.copy(RELEASE.toPath(), changed.toPath());
    publish(changed, 2, "2.0", SIGNER);
    // The hash was taken at publish time, so appending one zero byte makes the served file no
    // longer match the announced sha256.
    try (FileOutputStream out = new FileOutputStream(changed, true)) {
      out.write(0);
    }
    assertRejected("bytes changed after publishing");
  }

  @Test
  public void resumeAfterSettingsInstallsOnce() throws Exception {
    serve();
    publish(RELEASE, 2, "2.0", SIGNER);
    // Without install permission the updater sends the user to settings instead of the installer.
    shadowOf(pm).setCanRequestPackageInstalls(false);
    ActivityController<? extends Activity> controller = launch();
    Activity activity = controller.get();
    download();

    Intent settings = awaitStarted(activity);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + PKG, settings.getDataString());
    assertEquals("Permite instalar apps de esta fuente para actualizar",
        ShadowToast.getTextOfLatestToast());

    shadowOf(pm).setCanRequestPackageInstalls(true);
    // The full return from settings ends in onResume, where the updater retries the install now
    // that it is allowed.
    controller.pause().stop().restart().start().resume();
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    // A later resume must not start the installer a second time.
    controller.pause().resume();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void closedActivityShowsNothing() throws Exception {
    serve();
    publish(RELEASE, 2, "2.0", SIGNER);
    // Holds the manifest reply until the activity is destroyed, then releases it; the late answer
    // must show nothing.
    answer = new CountDownLatch(1);
    launch().pause().stop().destroy();
    answer.countDown();
    assertFalse(await(this::anythingShown, 1500));
  }

  @Test
  public void manifestRules() throws Exception {
    // Each entry differs from the accepted form by scheme, host, port, userinfo, query, fragment,
    // path prefix or dot segments (plain or percent-encoded), or is empty.
    String[] untrusted = {
      "http://app-updates.example/descargas/a.apk",
      "https://evil.example/descargas/a.apk",
      "https://app-updates.example.evil.example/descargas/a.apk",
      "https://app-updates.example:8443/descargas/a.apk",
      "https://user@app-updates.example/descargas/a.apk",
      "https://app-updates.example/descargas/a.apk?v=2",
      "https://app-updates.example/descargas/a.apk#x",
      "https://app-updates.example/otros/a.apk",
      "https://app-updates.example/descargas/../a.apk",
      "https://app-updates.example/descargas/./a.apk",
      "https://app-updates.example/descargas/%2e%2e/a.apk",
      "",
    };
    for (String url : untrusted) {
      assertFalse(url, trusted(url));
    }
    assertTrue(trusted("https://app-updates.example/descargas/a.apk"));
    // An explicit default port 443 is accepted like the bare host.
    assertTrue(trusted("https://app-updates.example:443/descargas/a.apk"));

    serve();
    publish(RELEASE, 2, "2.0", SIGNER);
    String sha = server.manifest().getString("sha256");
    // Dropping the first character and appending "g" keeps 64 characters, but "g" is no hex digit.
    announcedSha256 = sha.substring(1) + "g";
    launch();
    assertFalse("sha256 not 64 hex digits", await(this::anythingShown, 1500));

    // Uppercase hex digits are accepted, so the dialog appears.
    announcedSha256 = sha.toUpperCase(Locale.US);
    launch();
    awaitDialog();
  }

  private static boolean trusted(String url) {
    // isTrustedUrl is reached by reflection because it is not accessible from here.
    return ReflectionHelpers.callStaticMethod(
        OriCodeUpdater.class, "isTrustedUrl", ClassParameter.from(String.class, url));
  }

  private void assertRejected(String why) throws Exception {
    // Clears the toast from the previous rejection so it can't satisfy this wait.
    ShadowToast.reset();
    Activity activity = launch().get();
    download();
    assertTrue(why, await(
        () -> ShadowToast.showedToast("No se pudo descargar la actualización"), 10000));
    // A rejected download must be deleted from the cache, not left staged.
    assertFalse(why, staged().exists());
    assertNull(why, shadowOf(activity).getNextStartedActivity());
  }

  private void serve() throws Exception {
    // The keystore and its password come from system properties.
    server = new ReleaseServer(new File(System.getProperty("release.keystore")),
        System.getProperty("release.password").toCharArray()) {
      @Override
      public JSONObject manifest() throws Exception {
        // Blocks the server's handler thread, not the test thread; the test's own call in
        // manifestRules passes at once because the count is 0.
        answer.await();
        JSONObject manifest = super.manifest();
        // This override is also what the HTTP handler serves, so announcedSha256 changes what the
        // app downloads.
        return announcedSha256 == null ? manifest : manifest.put("sha256", announcedSha256);
      }
    };
  }

  /** Publishes the APK, and lets the device see the staged download as signed by signer. */
  private void publish(File apk, int versionCode, String versionName, int signer)
      throws Exception {
    server.publish(apk, versionCode, versionName);
    // Archive info is parsed from the published file, then its signer is overridden.
    PackageInfo parsed = pm.getPackageArchiveInfo(apk.getPath(), 0);
    parsed.signingInfo = signedBy(signer);
    // Registered at the staged path, because the updater inspects the downloaded copy there, not
    // the source file.
    shadowOf(pm).setPackageArchiveInfo(staged().getPath(), parsed);
  }

  private static SigningInfo signedBy(int signer) {
    // SigningInfo is built through Robolectric's shadow, which also sets its signatures.
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    Shadow.<ShadowSigningInfo>extract(info).setSignatures(
        new Signature[] {new Signature(new byte[] {(byte) signer})});
    return info;
  }

  private static File staged() {
    return new File(RuntimeEnvironment.getApplication().getCacheDir(),
        "updates/oricode-update.apk");
  }

  private ActivityController<? extends Activity> launch() throws Exception {
    // The activity class is taken from the manifest's launcher intent, so the test starts whatever
    // the app declares.
    Intent intent = pm.getLaunchIntentForPackage(PKG);
    Class<? extends Activity> start =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(start, intent).setup();
    launched.add(controller);
    return controller;
  }

  private void download() throws Exception {
    // The positive button starts the download.
    awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  private static AlertDialog awaitDialog() throws Exception {
    assertTrue("no dialog", await(MainActivityTest::dialogShown, 10000));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static Intent awaitStarted(Activity activity) throws Exception {
    assertTrue("nothing started",
        await(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
    // Peeks first so the wait doesn't consume the intent, then takes it for the caller.
    return shadowOf(activity).getNextStartedActivity();
  }

  private static boolean dialogShown() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // isShowing excludes dialogs already dismissed.
    return dialog != null && dialog.isShowing();
  }

  private boolean anythingShown() {
    return dialogShown() || ShadowToast.getLatestToast() != null;
  }

  /** Runs what the updater posts to the main thread until shown holds, for at most millis. */
  private static boolean await(BooleanSupplier shown, long millis) throws Exception {
    // A negative check waits the full time, about 75 rounds for 1500 ms.
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      // Runs tasks that background threads posted to the main looper, so their dialogs and toasts
      // appear.
      ShadowLooper.idleMainLooper();
      if (shown.getAsBoolean()) return true;
      // Gives the network and server threads time to progress between polls.
      Thread.sleep(20);
    }
    return false;
  }
}
