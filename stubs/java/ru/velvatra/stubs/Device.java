// Part of the terminal launcher (and of the tests): what Android and the phone's other apps do for
// the app here, where Robolectric is its host. Not part of the app.
package ru.velvatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import sun.misc.Unsafe;

/**
 * Unlike on a phone, nothing here happens by itself: a picker, a download, the browser or the
 * person's return acts only when a test calls for it. A call that finds nothing waiting just
 * returns a line saying so.
 */
public final class Device {
    private Device() {}

    /**
     * Android's HttpURLConnection sends PATCH (the app's profile and notices use it); the JVM's
     * refuses methods missing from its list, so PATCH is added to that list once.
     */
    private static void allowPatch() throws Exception {
        Field methods = HttpURLConnection.class.getDeclaredField("methods"), field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        Class.forName(HttpURLConnection.class.getName(), true, null);
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        List<String> known = new ArrayList<>(List.of((String[]) unsafe.getObject(base, offset)));
        if (!known.contains("PATCH") && known.add("PATCH")) unsafe.putObject(base, offset, known.toArray(new String[0]));
    }

    /** Other apps' screens the app opened that the browser hasn't yet taken, oldest first. */
    private static final List<Intent> screens = new ArrayList<>();
    /** The other app's screen in front of the app, until the person comes back. */
    private static Intent front;

    /** Takes the other apps' screens the app opened since the last look and names each, as a person sees it come up. */
    public static String opened(Activity activity) {
        int from = screens.size();
        // Robolectric hands the started activities back newest first.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) screens.add(from, intent);
        List<String> lines = new ArrayList<>();
        for (Intent intent : screens.subList(from, screens.size())) {
            front = intent;
            lines.add("открыт экран: " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
        }
        return String.join("\n", lines);
    }

    /**
     * The person comes back to the app from the screen in front of it: the app was paused and
     * stopped meanwhile, and is restarted and resumed. On the settings screen for installing apps
     * from this source, the person allowed it first.
     */
    public static String comeBack(ActivityController<? extends Activity> controller) {
        if (front == null) return "приложение не открывало других экранов";
        Intent screen = front;
        front = null;
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(screen.getAction()))
            shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().stop().restart().resume();
        return "возврат в приложение из " + screen.getAction();
    }

    /**
     * The browser: takes the last https address the app opened in one, asks the replacement
     * server for it without following redirects, and where the answer points back into the app
     * delivers that link as Android does, the app paused and stopped while the page was in front.
     */
    public static String browser(ActivityController<? extends Activity> controller) throws Exception {
        opened(controller.get());
        Uri address = null;
        for (int i = screens.size() - 1; address == null && i >= 0; i--) {
            Intent intent = screens.get(i);
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && "https".equals(intent.getData().getScheme())) {
                address = intent.getData();
                screens.subList(i, screens.size()).clear();
            }
        }
        if (address == null) return "браузер: приложение не открывало страниц";
        HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // A page that doesn't lead back into the app is only reported: no page is shown as a
        // browser would show it, and the app is neither paused nor stopped.
        if (location == null || !location.startsWith("velvatra-mobile://"))
            return "браузер: " + address + " — ответ " + status;
        front = null;
        controller.pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location))).restart().resume();
        return "браузер: " + address + " вернул в приложение " + location;
    }

    /** Answers the picker the app has open last with FILES, or cancels it when there are none. */
    public static String pick(Activity activity, List<String> files) {
        Intent request = waiting(activity, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, MediaStore.ACTION_PICK_IMAGES);
        if (request == null) return "выбор файлов не открыт";
        if (files.isEmpty()) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            return "выбор файлов отменён";
        }
        Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        ClipData clip = null;
        for (String name : files) {
            File file = new File(name);
            if (!file.isFile()) return "нет файла " + name;
            Uri uri = PickedFiles.uri(file);
            if (clip == null) {
                result.setData(uri);
                clip = new ClipData("files", new String[] {"*/*"}, new ClipData.Item(uri));
            } else clip.addItem(new ClipData.Item(uri));
        }
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        return "выбрано файлов: " + files.size();
    }

    /** Answers the «save as» picker the app has open with FILE, which the app then writes. */
    public static String save(Activity activity, String name) {
        Intent request = waiting(activity, Intent.ACTION_CREATE_DOCUMENT);
        if (request == null) return "сохранение файла не открыто";
        File file = new File(name).getAbsoluteFile();
        // Unlike Android's «save as» picker, the name and MIME type the app suggested are ignored:
        // the file is always NAME.
        Intent result = new Intent().setData(PickedFiles.uri(file)).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        return "сохранение в " + file;
    }

    /** The newest activity the app started for a result with one of ACTIONS. */
    private static Intent waiting(Activity activity, String... actions) {
        ContentProviderClient files = activity.getContentResolver().acquireContentProviderClient(PickedFiles.AUTHORITY);
        if (files == null) Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        else files.close();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (started.requestCode >= 0 && List.of(actions).contains(started.intent.getAction())) return started.intent;
        return null;
    }

    /**
     * Makes Robolectric's phone like one the app is installed on: the app is signed with the
     * release key (stubs/release.jks), and DownloadManager numbers downloads from 1 as Android's
     * does (Robolectric's starts at 0), and its HttpURLConnection sends PATCH. Call before the app
     * starts. Robolectric keeps static state from one test to the next while each test's app gets
     * new directories, so FileProvider's cached roots are forgotten, as a new app process does.
     */
    public static void phone() throws Exception {
        allowPatch();
        screens.clear();
        front = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Context context = RuntimeEnvironment.getApplication();
        KeyStore keys = KeyStore.getInstance(new File("stubs/release.jks"), "changeit".toCharArray());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
            signing(Set.of(keys.getCertificate("release")));
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
    }

    /**
     * DownloadManager's part, which Robolectric leaves undone: fetches each file the app enqueued
     * from the replacement server into its destination, marks it successful (or failed) and sends
     * ACTION_DOWNLOAD_COMPLETE, as Android does.
     */
    public static String downloads(Context context) throws Exception {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        List<String> done = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
                if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) continue;
                File file = new File(request.getDestination().getPath());
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                int status = connection.getResponseCode();
                if (status == 200) {
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    request.setTotalSize(file.length());
                    request.setBytesSoFar(file.length());
                    if ("application/vnd.android.package-archive".equals(String.valueOf(request.getMimeType()))) readPackage(context, file);
                }
                connection.disconnect();
                // Unlike Android's DownloadManager, which works on its own, files are fetched only
                // when this is called, and any answer but 200 marks the download failed with no
                // reason set.
                request.setStatus(status == 200 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                done.add("загрузка " + id + ": " + request.getUri() + (status == 200 ? " → " + file + ", " + file.length() + " байт" : " — ответ " + status));
            }
        }
        return done.isEmpty() ? "загрузок нет" : String.join("\n", done);
    }

    /**
     * What Android's package manager reads from a downloaded APK. Robolectric parses its manifest,
     * but can't check its signature (its v2/v3 verifiers need Android's own buffers, its v1 verifier
     * Android's native zip code) and keeps a SigningInfo's signers in its shadow: so the JDK checks
     * the APK's JAR (v1) signature, and the package manager is handed the signers it found.
     */
    private static void readPackage(Context context, File apk) throws Exception {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.setPackageArchiveInfo(apk.getPath(), null); // forgets what an earlier file there held
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) return;
        Set<Certificate> signers = Set.of();
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // Only the v1 JAR signature counts here, so an APK signed with v2 or v3 alone gets
                // no signers, though Android would accept it.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    in.transferTo(OutputStream.nullOutputStream()); // reading checks the entry's digest
                }
                Set<Certificate> found = new LinkedHashSet<>();
                if (entry.getCodeSigners() != null)
                    for (CodeSigner signer : entry.getCodeSigners()) found.add(signer.getSignerCertPath().getCertificates().get(0));
                // Every entry must be signed, and by the same signers.
                if (found.isEmpty() || !signers.isEmpty() && !signers.equals(found)) {
                    signers = Set.of();
                    break;
                }
                signers = found;
            }
        } catch (Exception broken) {
            signers = Set.of();
        }
        info.signingInfo = signing(signers);
        packages.setPackageArchiveInfo(apk.getPath(), info);
    }

    private static SigningInfo signing(Set<Certificate> certificates) throws Exception {
        List<Signature> signatures = new ArrayList<>();
        for (Certificate certificate : certificates) signatures.add(new Signature(certificate.getEncoded()));
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signatures.toArray(new Signature[0]));
        return info;
    }
}
