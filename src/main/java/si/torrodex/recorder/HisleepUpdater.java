/*
 * Checks a fixed manifest for a newer release of this app, downloads the APK on one worker thread,
 * verifies it and hands it to the system installer through a content URI. The worker never touches
 * pending or busy directly; it posts status and install steps to the UI thread, and post drops
 * them once closed is set. Installation is deferred while a recording runs or while the app may
 * not request installs, and resume or a later check retries the deferred file. close stops the
 * worker and any open connection.
 */
package si.torrodex.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class HisleepUpdater {
    public interface Status {
        void show(String text, boolean progress);
    }

    /**
     * open still runs this fixed address through UpdateRelease.safeUrl, the same as the download
     * URL.
     */
    private static final String MANIFEST =
            "https://updates.example/downloads/hisleep-release.json";
    private final Activity activity;
    private final Status status;
    private final PackageInfo installed;
    private final BooleanSupplier recording;
    /**
     * A single thread keeps readRelease and download strictly sequential; close interrupts it with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by close and read by the worker between reads, so a running check aborts with an
     * IOException.
     */
    private volatile boolean closed;
    /**
     * Holds the connection currently in use, so close on another thread can disconnect it and
     * break a blocking connect or read.
     */
    private volatile HttpURLConnection connection;
    /**
     * A verified APK waiting for installation; check and resume reuse it instead of downloading
     * again.
     */
    private File pending;
    /**
     * True while a progress status is shown; check ignores calls until a final, non-progress
     * status clears it.
     */
    private boolean busy;

    public HisleepUpdater(Activity activity, Status status, BooleanSupplier recording) {
        this.activity = activity;
        this.status = status;
        this.recording = recording;
        try {
            // Signing certificates are requested so signatures can later compare the installed
            // signers with the downloaded archive.
            installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(),
                            PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    public String version() {
        return installed.versionName;
    }

    public void check() {
        if (closed || busy) return;
        if (pending != null) {
            install(pending);
            return;
        }
        updateStatus("正在检查更新…", true);
        worker.execute(() -> {
            File downloaded = null;
            try {
                UpdateRelease release = readRelease();
                // When the release is not usable, the message separates a higher versionCode that
                // newerThan still rejected, for example installed 40 and release 41, from no newer
                // versionCode at all.
                if (!release.newerThan(installed.getLongVersionCode(), Build.VERSION.SDK_INT)) {
                    post(() -> updateStatus(release.versionCode > installed.getLongVersionCode()
                            ? "新版需要更高版本安卓" : "当前已是最新版本", false));
                    return;
                }
                File directory = new File(activity.getCacheDir(), "app-update");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                // The file name carries the versionCode and the first 12 characters of sha256; the
                // partial copy gets an extra suffix so only a verified file ever has the final
                // name.
                String name = "release-" + release.versionCode + "-" +
                        release.sha256.substring(0, 12) + ".apk";
                File apk = new File(directory, name);
                downloaded = new File(directory, name + ".part.apk");
                post(() -> updateStatus("正在下载 " + release.versionName + "…", true));
                download(release, downloaded);
                verify(downloaded, release);
                // Moved into place only after verify succeeds; REPLACE_EXISTING overwrites an
                // earlier copy of the same release.
                Files.move(downloaded.toPath(), apk.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                post(() -> {
                    updateStatus("更新已下载，等待安装", false);
                    install(apk);
                });
            } catch (Exception reason) {
                // On any failure only the partial file is deleted.
                if (downloaded != null) downloaded.delete();
                post(() -> updateStatus("更新失败，点击重试", false));
            }
        });
    }

    private HttpURLConnection open(String url) throws Exception {
        // Refuses to connect after close or to any URL that safeUrl rejects.
        if (closed || !UpdateRelease.safeUrl(url)) throw new IOException();
        HttpURLConnection value = (HttpURLConnection) new URL(url).openConnection();
        // Published before the response code is read, so close can also cancel a connection still
        // waiting on the server.
        connection = value;
        value.setConnectTimeout(10_000);
        value.setReadTimeout(20_000);
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
        value.setInstanceFollowRedirects(false);
        value.setUseCaches(false);
        value.setRequestProperty("Cache-Control", "no-cache");
        // Identity encoding keeps Content-Length and the counted bytes equal to the raw file size,
        // which download compares with release.size.
        value.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (value.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            return value;
        } catch (Exception reason) {
            value.disconnect();
            connection = null;
            throw reason;
        }
    }

    private UpdateRelease readRelease() throws Exception {
        HttpURLConnection value = open(MANIFEST);
        try (InputStream input = value.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The size is checked before writing, so the manifest never exceeds 32768 bytes:
                // 30000 held plus a 2048-byte read is accepted, but a further 2048 bytes (34096
                // total) fail.
                if (closed || output.size() + read > 32_768) throw new IOException();
                output.write(buffer, 0, read);
            }
            // Field parsing and validation are left to UpdateRelease, which is given the string
            // "hisleep" and this app's package name.
            return new UpdateRelease(
                    new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)),
                    "hisleep", activity.getPackageName());
        } finally {
            value.disconnect();
            connection = null;
        }
    }

    private void download(UpdateRelease release, File output) throws Exception {
        HttpURLConnection value = open(release.url);
        try (InputStream input = value.getInputStream();
             FileOutputStream file = new FileOutputStream(output)) {
            long total = value.getContentLengthLong();
            // A declared Content-Length must equal release.size; a missing one (-1) skips this
            // check, and the byte counting below still applies.
            if (total > 0 && total != release.size) throw new IOException();
            byte[] buffer = new byte[65_536];
            long written = 0;
            int shown = -5;
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                written += read;
                // Fails as soon as more bytes arrive than declared, before they are written.
                if (closed || written > release.size) throw new IOException();
                file.write(buffer, 0, read);
                // Progress is posted in steps of at least 5 points. shown starts at -5 so 0% is
                // reported first; with size 1000, writing 130 bytes posts 13%, and the next post
                // needs 18% or more.
                int percent = (int) (100 * written / release.size);
                if (percent >= shown + 5) {
                    shown = percent;
                    post(() -> updateStatus("正在下载更新 " + percent + "%", true));
                }
            }
            // A stream that ends early fails here, so a short file never reaches verify.
            if (written != release.size) throw new IOException();
            // Forces the bytes to disk before verification and the move.
            file.getFD().sync();
        } finally {
            value.disconnect();
            connection = null;
        }
    }

    private void verify(File output, UpdateRelease release) throws Exception {
        release.verifyFile(output);
        // If the archive cannot be parsed as a package, or has no application info, the download
        // is rejected.
        PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(
                output.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null || archive.applicationInfo == null) throw new IOException();
        // UpdateRelease compares package name, versions, minimum SDK against this device, the
        // installed versionCode, and both sets of signer digests.
        release.verifyIdentity(archive.packageName, archive.getLongVersionCode(),
                archive.versionName, archive.applicationInfo.minSdkVersion, Build.VERSION.SDK_INT,
                installed.getLongVersionCode(), signatures(installed), signatures(archive));
    }

    /**
     * Returns the SHA-256 of each current signer certificate as lowercase hex, 64 characters each,
     * or an empty set when signing info is absent.
     */
    private static Set<String> signatures(PackageInfo info) throws Exception {
        Set<String> result = new HashSet<>();
        if (info.signingInfo == null) return result;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : info.signingInfo.getApkContentsSigners()) {
            StringBuilder value = new StringBuilder();
            for (byte item : digest.digest(signature.toByteArray()))
                value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            result.add(value.toString());
        }
        return result;
    }

    /**
     * Checks run in this order: missing file, active recording, install permission, then launch.
     * Each blocking case except the missing file keeps the APK in pending for a later retry.
     */
    private void install(File apk) {
        if (!apk.isFile()) {
            pending = null;
            updateStatus("更新包已清理，点击重新下载", false);
            return;
        }
        if (recording.getAsBoolean()) {
            pending = apk;
            updateStatus("请先结束录音，再安装更新", false);
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pending = apk;
            // After the user returns from settings, resume calls install again with the same
            // pending file.
            new AlertDialog.Builder(activity)
                    .setTitle("允许 Hisleep 安装更新")
                    .setMessage("打开系统设置，允许安装此来源的应用。返回后确认安装。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("打开设置", (dialog, which) -> {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            updateStatus("请在系统设置中允许安装", false);
                        }
                    })
                    .show();
            return;
        }
        // pending is cleared before launching, so a failed launch is not retried by resume; check
        // then downloads again or reuses the cached file by name.
        pending = null;
        try {
            // The authority is the package name plus ".updates", and the path is just the file
            // name. It resolves only through a content provider registered under that authority.
            Uri uri = Uri.parse("content://" + activity.getPackageName() +
                    ".updates/" + apk.getName());
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The same URI is also attached as ClipData, so the read grant covers it as well as
            // the data URI.
            intent.setClipData(ClipData.newRawUri("Hisleep 更新", uri));
            activity.startActivity(intent);
        } catch (Exception ignored) {
            updateStatus("无法打开安装器，请从下载页安装", false);
        }
    }

    public void resume() {
        // Runs only when a file is pending and installs are now allowed; install still checks the
        // recording state.
        if (pending != null && activity.getPackageManager().canRequestPackageInstalls())
            install(pending);
    }

    public void close() {
        // The flag is set first so worker loops and already posted actions stop. Disconnecting
        // then breaks blocking I/O, and shutdownNow interrupts the worker thread.
        closed = true;
        HttpURLConnection value = connection;
        if (value != null) value.disconnect();
        worker.shutdownNow();
    }

    private void post(Runnable action) {
        activity.runOnUiThread(() -> {
            // closed is read again when the action runs on the UI thread, so results that arrive
            // after close are dropped.
            if (!closed) action.run();
        });
    }

    private void updateStatus(String text, boolean progress) {
        // busy follows the progress flag, so only a final status lets check start again.
        busy = progress;
        status.show(text, progress);
    }
}
