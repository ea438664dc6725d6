/*
 * Checks a JSON release manifest, downloads a newer APK through DownloadManager, verifies it and
 * hands it to the system installer, unless the app was installed by the Play Store package. The
 * host activity drives it: the constructor registers a download-complete receiver, resume and
 * pause decide whether dialogs may appear, open forces a manual check, and close tears everything
 * down. Network, file and DownloadManager work runs on one single-thread worker, and each result
 * is posted back to the UI thread. SharedPreferences holds the state kept across runs: the
 * accepted release JSON, the tracked download id, the last check time, a failed version and the
 * last dismissed prompt.
 */
package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Six hours in milliseconds (6 × 60 × 60 × 1000 = 21,600,000); automatic checks closer
     * together than this skip the manifest fetch.
     */
    private static final long CHECK_INTERVAL = 6L * 60L * 60L * 1_000L;
    private final Activity activity;
    private final DownloadManager downloads;
    private final SharedPreferences prefs;
    /**
     * A single thread runs checks, enqueues and verifications in submission order, so they never
     * overlap on the shared preferences and download id.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    /**
     * Read and written only on the UI thread: set when a check is submitted and cleared when its
     * result is posted back, so resume, open and the download broadcast cannot start parallel
     * checks.
     */
    private boolean busy;
    /**
     * Set when the user is sent to the install-permission settings screen; the next resume retries
     * install only if the permission was granted.
     */
    private boolean waitingForPermission;
    /**
     * Once set it stays set; it stops new checks, toasts, dialogs and installs after the activity
     * has closed.
     */
    private volatile boolean closed;
    /**
     * Follows resume and pause and gates every dialog, so a check that finishes in the background
     * shows nothing.
     */
    private volatile boolean active;
    private final BroadcastReceiver completed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // Only the id this class stored under "download" counts, so other or stale downloads
            // are ignored. A match starts a non-manual check that skips the fetch and only
            // re-reads the download state.
            if (downloadId > 0L && downloadId == prefs.getLong("download", -1L)) {
                check(false, true);
            }
        }
    };

    AppUpdates(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver lives as long as this object; close must run to unregister it.
        ContextCompat.registerReceiver(activity, completed,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    void resume() {
        active = true;
        if (waitingForPermission) {
            waitingForPermission = false;
            // Permission granted while in settings: install right away instead of running a check.
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                install();
                return;
            }
        }
        // An ordinary automatic check, which fetches only when CHECK_INTERVAL has passed.
        check(false, false);
    }

    void pause() {
        active = false;
    }

    void close() {
        closed = true;
        activity.unregisterReceiver(completed);
        if (dialog != null) dialog.dismiss();
        worker.shutdownNow();
    }

    void open() {
        check(true, false);
    }

    /**
     * True only when the recorded installer is the Play Store package; any exception counts as not
     * store-managed, so self-updating stays on.
     */
    private boolean playManaged() {
        try {
            String installer = Build.VERSION.SDK_INT >= 30
                ? activity.getPackageManager().getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName()
                : activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
            return "com.android.vending".equals(installer);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * manual comes from open and forces both a fetch and a result dialog; downloadFinished comes
     * from the receiver and skips the fetch.
     */
    private void check(boolean manual, boolean downloadFinished) {
        if (closed || busy) return;
        // Store-managed installs never download; a manual request opens the store listing instead,
        // and busy is never set.
        if (playManaged()) {
            if (manual) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (Exception exception) {
                    toast("Откройте обновления приложения в Google Play.");
                }
            }
            return;
        }

        busy = true;
        worker.execute(() -> {
            Release known = null;
            // Starts as "error" so an exception before a state is decided shows the error dialog
            // on a manual check.
            String state = "error";
            try {
                known = stored();
                // A stored release no newer than the running build is treated as installed or
                // stale: its download and failure marker are dropped.
                if (known != null && known.code() <= BuildConfig.VERSION_CODE) {
                    clearDownload();
                    prefs.edit().remove("release").remove("failedVersion").apply();
                    known = null;
                }

                long lastCheckAt = prefs.getLong("lastCheck", 0L);
                long now = System.currentTimeMillis();
                // now < lastCheckAt catches a clock moved backwards, which would otherwise hold
                // off checks. Example: last check at 10:00, now 15:59 gives 5h59m, not due; at
                // 16:00 it is due.
                boolean due = manual || now < lastCheckAt || now - lastCheckAt >= CHECK_INTERVAL;
                if (!downloadFinished && due) {
                    // The time is saved before fetching, so a failed fetch still waits a full
                    // interval before the next automatic try.
                    prefs.edit().putLong("lastCheck", now).apply();
                    Release found = fetch();
                    if (found.code() > BuildConfig.VERSION_CODE) {
                        // A different version, or a different hash for the same version, replaces
                        // the stored release and discards its download, so a file fetched for the
                        // old manifest is never checked against the new one.
                        if (known == null || known.code() != found.code() || !known.sha().equals(found.sha())) {
                            clearDownload();
                            prefs.edit().putString("release", found.json())
                                .remove("failedVersion").apply();
                        }
                        // A fetched release not newer than the build leaves known as it was, which
                        // may still be a newer stored release.
                        known = found;
                    }
                }

                if (known == null || known.code() <= BuildConfig.VERSION_CODE) {
                    state = "current";
                } else {
                    // A Wi-Fi-only download starts only when none is tracked and this version has
                    // not already failed; a manual check retries even a failed version.
                    if (prefs.getLong("download", -1L) < 0L
                            && (manual || prefs.getInt("failedVersion", 0) != known.code())) {
                        enqueue(known, false);
                    }
                    // Queried after any enqueue, so a fresh download normally reports "waiting" or
                    // "downloading".
                    state = downloadState(known);
                }
            } catch (Exception exception) {
                // If the fetch or enqueue throws but a release is known, the dialog shows that
                // release's download state rather than a bare error.
                if (known != null) try {
                    state = downloadState(known);
                } catch (Exception ignored) { }
            }

            String finalState = state;
            Release finalRelease = known;
            activity.runOnUiThread(() -> {
                busy = false;
                // Automatic checks prompt only for a verified, ready APK and only when
                // shouldPrompt allows it; manual checks always show their result while the
                // activity is alive and active.
                if (!closed && active && !activity.isFinishing() && !activity.isDestroyed()
                        && (manual || ("ready".equals(finalState) && shouldPrompt(finalRelease)))) {
                    show(finalRelease, finalState);
                }
            });
        });
    }

    /**
     * Any parse or validation failure, including no stored release, yields null, which callers
     * treat as no known update.
     */
    private Release stored() {
        try {
            return Release.parse(prefs.getString("release", ""));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Redirects are not followed, so any non-200 answer, a redirect included, fails the check.
     */
    private Release fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URI("https://updates.example/android-updates/stable.json")
            .toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Manifest unavailable");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    // Checked before each write: 63,000 bytes buffered plus a 4,096-byte read
                    // gives 67,096, over 65,536, so it throws.
                    if (bytes.size() + count > 65_536) throw new Exception("Manifest too large");
                    bytes.write(buffer, 0, count);
                }
            }
            return Release.parse(bytes.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Must match the destination set in enqueue, since verify and install read the file here;
     * version code 58 maps to updates/velvatra-58.apk.
     */
    private File apk(Release release) {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "updates/velvatra-" + release.code() + ".apk");
    }

    private void enqueue(Release release, boolean allowCellular) throws Exception {
        File destination = apk(release);
        // A leftover file for this version is deleted first; if deletion fails the enqueue aborts
        // and no id is stored.
        if (destination.exists() && !destination.delete()) {
            throw new Exception("Cannot replace APK");
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url()))
            .setTitle("Обновление Впрокат " + release.name())
            .setDescription("После скачивания откройте Впрокат и нажмите «Установить».")
            .setMimeType(APK_MIME)
            .setAllowedOverMetered(allowCellular)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                "updates/velvatra-" + release.code() + ".apk");
        long id = downloads.enqueue(request);
        // Storing the id lets the receiver recognise completion and stops check from enqueueing
        // again.
        prefs.edit().putLong("download", id).remove("failedVersion").apply();
    }

    /**
     * A missing row, a failed download or a file that fails verify clears the download and records
     * failedVersion, so automatic checks do not re-download that version.
     */
    private String downloadState(Release release) throws Exception {
        long id = prefs.getLong("download", -1L);
        if (id < 0L) return "error";
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                fail(release);
                return "error";
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                try {
                    verify(release);
                } catch (Exception exception) {
                    fail(release);
                    return "error";
                }
                return "ready";
            }
            if (status == DownloadManager.STATUS_FAILED) {
                fail(release);
                return "error";
            }
            // Running and any other status count as "downloading".
            return status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING
                ? "waiting" : "downloading";
        }
    }

    private void fail(Release release) {
        clearDownload();
        prefs.edit().putInt("failedVersion", release.code()).apply();
    }

    private void clearDownload() {
        long id = prefs.getLong("download", -1L);
        // The tracked download is removed from DownloadManager before the id is forgotten.
        if (id > 0L) downloads.remove(id);
        prefs.edit().remove("download").apply();
    }

    /**
     * Checks in order: exact byte size, SHA-256 against the manifest, package name, version code
     * equal to the manifest's and above the running build, then signing certificates identical to
     * the installed app's. Any mismatch throws.
     */
    private void verify(Release release) throws Exception {
        File file = apk(release);
        if (!file.isFile() || file.length() != release.size()) {
            throw new Exception("APK size mismatch");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32_768];
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                digest.update(buffer, 0, count);
            }
        }
        // hex produces lowercase, matching the lowercase-only pattern Release.parse requires, so
        // plain string equality works.
        if (!hex(digest.digest()).equals(release.sha())) {
            throw new Exception("APK hash mismatch");
        }

        PackageManager pm = activity.getPackageManager();
        int signersFlag = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = pm.getPackageArchiveInfo(file.getAbsolutePath(), signersFlag);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), signersFlag);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName)) {
            throw new Exception("Wrong package");
        }
        long candidateCode = Build.VERSION.SDK_INT >= 28 ? candidate.getLongVersionCode() : candidate.versionCode;
        if (candidateCode != release.code() || candidateCode <= BuildConfig.VERSION_CODE) {
            throw new Exception("Wrong version");
        }
        Set<String> installedSigners = signers(installed);
        Set<String> candidateSigners = signers(candidate);
        // An empty installed set is rejected so that two empty sets cannot count as a match.
        if (installedSigners.isEmpty() || !installedSigners.equals(candidateSigners)) {
            throw new Exception("Wrong signing certificate");
        }
    }

    /**
     * Each certificate becomes a SHA-256 hex string in a set, so order and duplicates do not
     * matter; missing signer info gives an empty set.
     */
    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
            ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
            : info.signatures;
        Set<String> result = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            }
        }
        return result;
    }

    /**
     * Prompts when the version differs from the last dismissed one or 24 hours (86,400,000 ms)
     * have passed. Example: version 58 dismissed at noon is not re-prompted at 18:00, but is by
     * noon the next day.
     */
    private boolean shouldPrompt(Release release) {
        return release != null && (prefs.getInt("dismissedVersion", 0) != release.code()
            || System.currentTimeMillis() - prefs.getLong("dismissedAt", 0L) >= 24L * 60L * 60L * 1_000L);
    }

    private void dismiss(Release release) {
        prefs.edit().putInt("dismissedVersion", release.code())
            .putLong("dismissedAt", System.currentTimeMillis()).apply();
    }

    private void show(Release release, String state) {
        // One dialog at a time; a request while one is showing is dropped.
        if (dialog != null && dialog.isShowing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if ("ready".equals(state)) {
            // Showing the ready dialog counts as a dismissal, so automatic re-prompts for this
            // version wait a day whichever button is pressed.
            dismiss(release);
            builder.setTitle("Обновление готово")
                .setMessage("Версия " + release.name() + " уже скачана. Установить обновление Впрокат?")
                .setPositiveButton("Установить", (ignored, which) -> install())
                .setNegativeButton("Позже", null);
        } else if ("waiting".equals(state) || "downloading".equals(state)) {
            builder.setTitle("Обновление " + release.name())
                .setMessage("Скачивание продолжится автоматически по Wi-Fi. После загрузки приложение предложит установить новую версию.")
                .setPositiveButton("Понятно", null)
                .setNeutralButton("Скачать сейчас", (ignored, which) -> worker.execute(() -> {
                    try {
                        clearDownload();
                        enqueue(release, true);
                        activity.runOnUiThread(() -> toast(
                            "Скачиваем обновление. Можно продолжать пользоваться приложением."));
                    } catch (Exception exception) {
                        activity.runOnUiThread(() -> toast(
                            "Не удалось начать скачивание. Попробуйте позже."));
                    }
                }));
        } else if ("error".equals(state)) {
            builder.setTitle("Обновления")
                .setMessage("Не удалось проверить или скачать обновление. Приложением можно пользоваться дальше.")
                .setPositiveButton("Повторить", (ignored, which) -> open())
                .setNegativeButton("Закрыть", null);
        } else {
            builder.setTitle("Установлена последняя версия")
                .setMessage("Впрокат 0.2.57. Новые версии будут скачиваться автоматически по Wi-Fi.")
                .setPositiveButton("Понятно", null);
        }
        dialog = builder.show();
    }

    /**
     * The stored release is re-verified on the worker right before installing, because the file
     * may have changed since it was reported ready; a failure records failedVersion and shows the
     * error dialog.
     */
    private void install() {
        Release release = stored();
        if (closed || release == null) return;
        worker.execute(() -> {
            boolean verified;
            try {
                verify(release);
                verified = true;
            } catch (Exception exception) {
                fail(release);
                verified = false;
            }
            boolean finalVerified = verified;
            activity.runOnUiThread(() -> {
                if (closed || !active || activity.isDestroyed()) return;
                if (!finalVerified) {
                    show(release, "error");
                    return;
                }
                // Without the per-app install permission the user is sent to settings;
                // waitingForPermission lets resume call install again once it is granted.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    dialog = new AlertDialog.Builder(activity)
                        .setTitle("Разрешить обновления Впрокат")
                        .setMessage("Один раз разрешите установку обновлений из Впрокат. После этого вернитесь в приложение.")
                        .setNegativeButton("Позже", null)
                        .setPositiveButton("Открыть настройки", (ignored, which) -> {
                            try {
                                waitingForPermission = true;
                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                            } catch (Exception exception) {
                                waitingForPermission = false;
                                toast("Откройте разрешение на установку обновлений в настройках телефона.");
                            }
                        })
                        .show();
                    return;
                }
                try {
                    dismiss(release);
                    // The authority is the package name plus ".updates" and must match the app's
                    // declared provider; the read grant and ClipData let the installer open the
                    // app-private file.
                    Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".updates", apk(release));
                    Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, APK_MIME)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setClipData(ClipData.newRawUri("Обновление Впрокат", uri));
                    activity.startActivity(install);
                } catch (Exception exception) {
                    toast("Не удалось открыть установку. Попробуйте снова в разделе обновлений.");
                }
            });
        });
    }

    private void toast(String message) {
        if (!closed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Two lowercase hex digits per byte; & 0xff maps negative bytes into 0–255, so -1 becomes
     * "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte current : bytes) text.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        return text.toString();
    }

    /**
     * json keeps the raw manifest text so check can store it as is and stored can re-parse and
     * re-validate it later.
     */
    private record Release(int code, String name, String url, String sha, long size, String json) {
        static Release parse(String source) throws Exception {
            JSONObject json = new JSONObject(source);
            // Read as long and range-checked below, so a value above Integer.MAX_VALUE is rejected
            // instead of being truncated by the cast when the record is built.
            long code = json.getLong("versionCode");
            long size = json.getLong("size");
            String name = json.getString("versionName");
            String url = json.getString("url");
            String sha = json.getString("sha256");
            URI file = new URI(url);
            URI site = new URI("https://updates.example");
            // Size is capped at 100 MiB (104,857,600 bytes). The url must be https on the same
            // host and port as the update site, with no user info, query or fragment, and a path
            // naming one .apk file directly under /android-updates/.
            if (code <= 0L || code > Integer.MAX_VALUE || size <= 0L || size > 100L * 1024L * 1024L
                    || !name.matches("[A-Za-z0-9._-]{1,40}") || !sha.matches("[a-f0-9]{64}")
                    || !"https".equals(file.getScheme()) || !site.getHost().equals(file.getHost())
                    || file.getPort() != site.getPort() || file.getRawUserInfo() != null
                    || file.getQuery() != null || file.getFragment() != null
                    || !file.getPath().matches("/android-updates/[A-Za-z0-9._-]+\\.apk")) {
                throw new Exception("Invalid update manifest");
            }
            return new Release((int) code, name, url, sha, size, source);
        }
    }
}
