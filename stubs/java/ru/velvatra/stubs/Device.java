// Part of the terminal launcher (and of the tests): what Android and the phone's other apps do for
// the app here, where Robolectric is its host. Not part of the app.
package ru.velvatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public final class Device {
    private Device() {}

    /**
     * Android's HttpURLConnection sends PATCH, which the app uses; the JVM's refuses it. Lets the
     * JVM's take PATCH in place of TRACE, which the app never sends.
     */
    public static void allowPatch() throws Exception {
        java.lang.reflect.Field methods = HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] names = (String[]) methods.get(null);
        for (int i = 0; i < names.length; i++) if (names[i].equals("TRACE")) names[i] = "PATCH";
    }

    /**
     * The browser: takes the last https address the app opened in one, asks the replacement
     * server for it without following redirects, and where the answer points back into the app
     * delivers that link as Android does.
     */
    public static String browser(ActivityController<? extends Activity> controller) throws Exception {
        Uri address = null;
        // Robolectric hands the started activities back newest first.
        for (Intent intent; address == null && (intent = shadowOf(controller.get()).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && "https".equals(intent.getData().getScheme()))
                address = intent.getData();
        if (address == null) return "браузер: приложение не открывало страниц";
        HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null || !location.startsWith("velvatra-mobile://"))
            return "браузер: " + address + " — ответ " + status;
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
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
        Intent result = new Intent().setData(PickedFiles.uri(file)).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        return "сохранение в " + file;
    }

    /** The newest activity the app started for a result with one of ACTIONS. */
    private static Intent waiting(Activity activity, String... actions) {
        if (activity.getContentResolver().acquireContentProviderClient(PickedFiles.AUTHORITY) == null)
            Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (started.requestCode >= 0 && List.of(actions).contains(started.intent.getAction())) return started.intent;
        return null;
    }
}
