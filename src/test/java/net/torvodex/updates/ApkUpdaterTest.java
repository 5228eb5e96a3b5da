/*
 * Drives MainActivity's ApkUpdater end to end under Robolectric against a local UpdateServer. Each
 * test publishes release 43 into a temporary releases folder and starts the activity. It then
 * waits on the updater's private worker, drains the main looper, and inspects the latest dialog
 * and the intents the activity started. setUp gives the installed package the release signing key,
 * so only APKs signed with that key can pass, and it clears the install permission.
 */
package net.torvodex.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.torvodex.riversoft_technician.MainActivity;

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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    private static final String PACKAGE = "net.torvodex.riversoft_technician";
    /**
     * The same bytes that publish("release", …) copies, so downloads and the verified copy can be
     * compared byte for byte.
     */
    private static final File RELEASE = new File("target/stubs/release-43.apk");

    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private UpdateServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The server binds loopback port 443 when it is built, so stopServer must close it before
        // the next test's setUp binds again.
        server = new UpdateServer(releases.getRoot());
        // The installed app is signed with the release key, as on a phone.
        Signature signer = new Signature(Files.readAllBytes(new File("target/stubs/release.der").toPath()));
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {signer});
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Robolectric keeps this flag across tests; a phone starts without the permission.
        packageManager.setCanRequestPackageInstalls(false);
        // Both the SigningInfo and the older signatures array carry the key, so the installed
        // package reports the release key through either API.
        PackageInfo installed = packageManager.getInternalMutablePackageInfo(PACKAGE);
        installed.signingInfo = signingInfo;
        installed.signatures = new Signature[] {signer};
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Serves release 43 of the app, signed by signer ("release" is the app's own key). */
    private void publish(String signer, boolean mandatory) throws Exception {
        File folder = releases.newFolder(PACKAGE);
        // The server expects P/N.apk, with N as the version code, and the properties file under
        // the same number.
        Files.copy(new File("target/stubs/" + signer + "-43.apk").toPath(), new File(folder, "43.apk").toPath());
        Files.write(new File(folder, "43.properties").toPath(), ("version=4.3\nnotes=Corrige la sincronización\n"
                + "mandatory=" + mandatory + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private ExecutorService worker() {
        // Reads the activity's private updater field and that object's private worker by
        // reflection, so renaming either field breaks these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "updater"), "worker");
    }

    /** Waits for the updater's worker to finish its tasks, then runs what they handed to the main thread. */
    private void awaitWorker() throws Exception {
        // The timeout turns a hung worker task into a failing test instead of a test that never
        // ends.
        worker().submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Idling the main looper runs what the worker posted back, such as showing or updating the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog startAndCheck() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitWorker();
        // Gives null when no dialog was shown, which the no-update test depends on.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private AlertDialog startAndDownload(String signer) throws Exception {
        publish(signer, false);
        AlertDialog dialog = startAndCheck();
        // The positive button starts the download, and the second awaitWorker lets download,
        // verification and the dialog update finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitWorker();
        return dialog;
    }

    private File verified() {
        return new File(controller.get().getCacheDir(), "verified-update.apk");
    }

    private Intent nextStarted() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void checkShowsNewerRelease() throws Exception {
        publish("release", false);
        AlertDialog dialog = startAndCheck();
        assertTrue(dialog.isShowing());
        assertEquals("Versión 4.3 disponible", shadowOf(dialog).getTitle().toString());
        assertEquals("Corrige la sincronización", shadowOf(dialog).getMessage().toString());
        assertEquals("Actualizar ahora", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Más tarde", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void mandatoryReleaseCannotBePutOff() throws Exception {
        publish("release", true);
        AlertDialog dialog = startAndCheck();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void nothingNewerOrNoServerShowsNoDialog() throws Exception {
        // With nothing published, the package folder is absent and the server answers with a null
        // release. The second start has a release but a closed server, so the failed request must
        // also show nothing.
        assertNull(startAndCheck());
        publish("release", false);
        server.close();
        assertNull(startAndCheck());
    }

    @Test
    public void verifiedDownloadAsksForInstallPermissionAndIsReused() throws Exception {
        AlertDialog dialog = startAndDownload("release");
        assertArrayEquals(Files.readAllBytes(RELEASE.toPath()), Files.readAllBytes(verified().toPath()));
        assertEquals("Autoriza a TecnoCampo para instalar aplicaciones y regresa para continuar.",
                shadowOf(dialog).getMessage().toString());
        Intent settings = nextStarted();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        // Back without the permission: nothing is installed and the button works again.
        controller.pause().resume();
        assertNull(nextStarted());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // A second tap reuses the verified file; the server no longer answers.
        server.close();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitWorker();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", nextStarted().getAction());
    }

    @Test
    public void releaseFromAnotherSignerIsRejected() throws Exception {
        AlertDialog dialog = startAndDownload("other");
        assertEquals("No se pudo descargar o verificar la APK. Reintenta con conexión al servidor.",
                shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // A rejected signer leaves no verified file behind, so ApkProvider has nothing to serve.
        assertFalse(verified().exists());
    }

    @Test
    public void grantedPermissionHandsApkToInstallerThroughProvider() throws Exception {
        AlertDialog dialog = startAndDownload("release");
        // Discards the settings intent from the first attempt, so the next intent read is the
        // installer's.
        nextStarted();
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://" + PACKAGE + ".updates/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the URI through the content resolver reaches ApkProvider.openFile, which shows
        // the URI serves exactly the verified bytes.
        try (InputStream input = controller.get().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(RELEASE.toPath()), input.readAllBytes());
        }
        assertEquals("Confirma la actualización en el instalador de Android. Si la cancelas, puedes reintentarlo.",
                shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void destroyingDuringDownloadStartsNothing() throws Exception {
        publish("release", false);
        AlertDialog dialog = startAndCheck();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Destroying right after the tap closes the updater mid-download. awaitTermination can
        // return true only once close() has shut the worker down.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        assertTrue(worker().awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // Results posted after destruction must not open settings or the installer.
        assertNull(nextStarted());
    }
}
