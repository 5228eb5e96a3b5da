package net.torvodex.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.torvodex.riversoft_technician.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    private static final String PACKAGE = "net.torvodex.riversoft_technician";

    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer(releases.getRoot());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Serves release 43 of the app, signed by signer ("release" is the app's own key). */
    private void publish(String signer, boolean mandatory) throws Exception {
        File folder = releases.newFolder(PACKAGE);
        Files.copy(new File("target/stubs/" + signer + "-43.apk").toPath(), new File(folder, "43.apk").toPath());
        Files.write(new File(folder, "43.properties").toPath(), ("version=4.3\nnotes=Corrige la sincronización\n"
                + "mandatory=" + mandatory + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the updater's worker to hand its result to the main thread, then runs it. */
    private static void awaitWorker() throws Exception {
        for (int waited = 0; shadowOf(Looper.getMainLooper()).isIdle(); waited += 10) {
            assertTrue("worker never answered", waited < 20000);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog startAndCheck() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitWorker();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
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
        assertNull(startAndCheck());
        publish("release", false);
        server.close();
        assertNull(startAndCheck());
    }
}
