/*
 * Asks a fixed HTTPS update host for a newer release of the running app, offers it in a dialog,
 * then downloads, verifies and hands the APK to the system installer. Network and file work run as
 * tasks on one single-thread executor, and their results come back through runOnUiThread, where
 * the flags, dialog and pending release are updated. The checking, visible and downloading flags
 * keep at most one check, one dialog and one download active. A verified APK stays in the cache
 * directory so a later attempt can reuse it, and pending carries a ready release across a trip to
 * the install-permission settings until resume runs. close ends the updater for good.
 */
package net.torvodex.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ApkUpdater {
    /**
     * One thread means a check task and a download task run in submission order, never at the same
     * time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private boolean checking;
    private boolean downloading;
    private boolean visible;
    /**
     * Volatile because the download loop on the worker thread polls it to abort.
     */
    private volatile boolean closed;
    private AlertDialog dialog;
    /**
     * Release whose verified APK is ready to install; it stays set while the user is sent to grant
     * install permission.
     */
    private JSONObject pending;

    public ApkUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * From API 28 the long version code is used; older platforms only offer the int versionCode.
     */
    private long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Opens a connection only to the fixed update host and fails unless the response is HTTP 200.
     * Redirects are not followed, so a 3xx answer fails that check instead of leaving the host.
     * The caller gets an open connection and must disconnect it.
     */
    private HttpsURLConnection connect(String url) throws Exception {
        URL parsed = new URL(url);
        // Only the update host over HTTPS on the default port is accepted.
        if (!"https".equals(parsed.getProtocol()) || !"downloads.example".equals(parsed.getHost())
                || parsed.getPort() != -1) throw new IOException("Servidor de actualización inválido");
        HttpsURLConnection connection = (HttpsURLConnection) parsed.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Servidor no disponible");
        }
        return connection;
    }

    /**
     * Starts one background release lookup unless a check, the dialog or a download is active, or
     * the updater is closed. Failures in the task (network, non-200, an oversized body, bad JSON)
     * are swallowed, so they only mean that no dialog appears.
     */
    public void check() {
        if (checking || visible || downloading || closed || activity.isFinishing()) return;
        checking = true;
        worker.execute(() -> {
            JSONObject release = null;
            try {
                long current = code(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                HttpsURLConnection connection = connect("https://downloads.example/api/app-updates/"
                        + "latest?package_name=" + activity.getPackageName() + "&version_code=" + current);
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        // The limit is checked after each write, so at most one extra 4 KiB buffer
                        // beyond 64 KiB is held before the read aborts.
                        if (output.size() > 65536) throw new IOException();
                    }
                    // The answer must be a JSON object with a "release" object inside; without
                    // one, release is null and nothing is shown.
                    release = new JSONObject(output.toString("UTF-8")).optJSONObject("release");
                } finally {
                    connection.disconnect();
                }
                // Ignore releases for another package or not newer than the installed one.
                if (release != null && (!activity.getPackageName().equals(release.getString("package_name"))
                        || release.getLong("version_code") <= current)) release = null;
            } catch (Exception ignored) {
            }
            // checking is cleared on the UI thread even when nothing was found, so a later call
            // can check again; usable is rechecked because the activity may have finished while
            // the request ran.
            JSONObject found = release;
            activity.runOnUiThread(() -> {
                checking = false;
                if (found != null && usable()) show(found);
            });
        });
    }

    private boolean usable() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Builds the offer dialog; a mandatory release gets no "later" button and cannot be cancelled
     * with back or an outside touch. The positive button's listener is replaced in the show
     * listener, so tapping it starts the download while the dialog stays open.
     */
    private void show(JSONObject release) {
        if (visible) return;
        visible = true;
        boolean mandatory = release.optBoolean("mandatory");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Versión " + release.optString("version") + " disponible")
                .setMessage(release.optString("notes"))
                .setCancelable(!mandatory)
                .setPositiveButton("Actualizar ahora", null);
        if (!mandatory) builder.setNegativeButton("Más tarde", (dialogInterface, id) -> {
        });
        dialog = builder.create();
        // visible clears on any dismissal, which lets a later check show the dialog again.
        dialog.setOnDismissListener(dismissed -> visible = false);
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> download(release)));
        dialog.show();
    }

    /**
     * Ignores a second tap while a download runs. Both buttons are disabled and cancelling is
     * blocked until the worker reports back through runOnUiThread.
     */
    private void download(JSONObject release) {
        if (downloading || !usable()) return;
        downloading = true;
        dialog.setCancelable(false);
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.setMessage("Descargando y verificando la actualización…");
        worker.execute(() -> {
            File verified = new File(activity.getCacheDir(), "verified-update.apk");
            File part = new File(activity.getCacheDir(), "update-download.part");
            try {
                // A missing key throws a JSON exception, which takes the failure path below like
                // any other error.
                long expectedSize = release.getLong("size");
                long expectedVersion = release.getLong("version_code");
                String expectedSha256 = release.getString("sha256");
                String expectedUrl = "https://downloads.example/static/apk/" + activity.getPackageName()
                        + '/' + expectedVersion + ".apk";
                // The download URL must equal one built from the package name and the expected
                // version, so the release data cannot point anywhere else on the host.
                if (expectedSize <= 0 || expectedSize > 300_000_000L
                        || !expectedSha256.matches("[a-f0-9]{64}")
                        || !expectedUrl.equals(release.getString("download_url")))
                    throw new IOException();
                // A previously verified download is reused when it still matches.
                if (ApkFileIntegrity.matches(verified, expectedSize, expectedSha256)) {
                    // A hash match alone does not check the package, version and signers against
                    // the installed app, so verify still runs on the cached file.
                    verify(verified, expectedVersion);
                    activity.runOnUiThread(() -> {
                        downloading = false;
                        if (!usable()) return;
                        restoreButtons(release);
                        pending = release;
                        install();
                    });
                    return;
                }
                // Bytes go to a .part file while being hashed; only after size, hash and signature
                // all pass is it renamed to the verified name.
                HttpsURLConnection connection = connect(expectedUrl);
                long downloaded = 0;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (closed || Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException();
                        downloaded += read;
                        // An oversized body stops as soon as the count passes expectedSize, for
                        // example the first chunk that takes a 10,000,000-byte download to
                        // 10,000,001 bytes; a short body is caught after the loop.
                        if (downloaded > expectedSize) throw new IOException("Tamaño incorrecto");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                } finally {
                    connection.disconnect();
                }
                StringBuilder actual = new StringBuilder();
                for (byte value : digest.digest())
                    actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                if (downloaded != expectedSize || !expectedSha256.equals(actual.toString()))
                    throw new IOException("Integridad incorrecta");
                verify(part, expectedVersion);
                // Checked again after verify, which can take a while, so a closed updater does not
                // store the file.
                if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                if (!part.renameTo(verified)) throw new IOException("No se pudo guardar la APK verificada");
                activity.runOnUiThread(() -> {
                    downloading = false;
                    if (!usable()) return;
                    restoreButtons(release);
                    pending = release;
                    install();
                });
            } catch (Exception ignored) {
                // Only the partial file is removed; an earlier verified copy is left in place. The
                // retry button is re-enabled only if the dialog is still showing.
                part.delete();
                activity.runOnUiThread(() -> {
                    downloading = false;
                    if (!usable() || dialog == null || !dialog.isShowing()) return;
                    restoreButtons(release);
                    dialog.setMessage("No se pudo descargar o verificar la APK. Reintenta con conexión al servidor.");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                });
            }
        });
    }

    /**
     * Puts back cancelling and the "later" button as the release allows; the positive button is
     * left to the caller.
     */
    private void restoreButtons(JSONObject release) {
        dialog.setCancelable(!release.optBoolean("mandatory"));
        if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
    }

    /**
     * From API 28 the current signers come from signingInfo, an empty set when it is absent; older
     * platforms use the signatures array. Each signature becomes its char string, so the sets
     * compare by content.
     */
    private Set<String> signers(PackageInfo info) {
        Signature[] raw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        Set<String> result = new HashSet<>();
        if (raw != null) for (Signature signature : raw) result.add(signature.toCharsString());
        return result;
    }

    /**
     * Parses the APK with PackageManager and compares it with the installed app through
     * ApkIdentity; an unparseable archive gives null and fails. A mismatch throws.
     */
    private void verify(File apk, long expectedVersion) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null || !ApkIdentity.matches(installed.packageName, archive.packageName,
                code(installed), code(archive), expectedVersion, signers(installed),
                signers(archive))) throw new IOException("Firma o versión inválida");
    }

    /**
     * From API 26 the app needs the user's install permission; without it, this opens that
     * settings page and keeps pending for resume. Otherwise it verifies the cached APK again and
     * starts the installer. pending is cleared on success and on failure so resume does not
     * relaunch it, and the positive button is re-enabled for a retry.
     */
    private void install() {
        if (pending == null || !usable()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                dialog.setMessage("Autoriza a TecnoCampo para instalar aplicaciones y regresa para continuar.");
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            verify(new File(activity.getCacheDir(), "verified-update.apk"), pending.getLong("version_code"));
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The installer reads the APK through a content URI under the app's own authority, and
            // the read grant flag lets it open that URI.
            install.setDataAndType(Uri.parse("content://" + activity.getPackageName()
                    + ".updates/update.apk"), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            pending = null;
            dialog.setMessage("Confirma la actualización en el instalador de Android. Si la cancelas, puedes reintentarlo.");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        } catch (Exception ignored) {
            pending = null;
            dialog.setMessage("No se pudo iniciar el instalador. Reintenta.");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * With a pending release and install permission now granted, or not needed below API 26,
     * installation continues; without permission, pending is dropped and the button is re-enabled
     * so the user can start again.
     */
    public void resume() {
        if (pending != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls())) install();
        else if (pending != null && dialog != null) {
            pending = null;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * closed is set first so a running download loop sees it; shutdownNow interrupts the worker,
     * and the executor accepts no new tasks afterwards.
     */
    public void close() {
        closed = true;
        pending = null;
        if (dialog != null) dialog.dismiss();
        worker.shutdownNow();
    }
}
