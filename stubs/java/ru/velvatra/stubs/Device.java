// Part of the terminal launcher (and of the tests): what Android and the phone's other apps do for
// the app here, where Robolectric is its host. Not part of the app.
package ru.velvatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.android.controller.ActivityController;

public final class Device {
    private Device() {}

    /**
     * The browser: takes the last https address the app opened in one, asks the replacement
     * server for it without following redirects, and where the answer points back into the app
     * delivers that link as Android does.
     */
    public static String browser(ActivityController<? extends Activity> controller) throws Exception {
        Uri address = null;
        for (Intent intent; (intent = shadowOf(controller.get()).getNextStartedActivity()) != null; )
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
}
