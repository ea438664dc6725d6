/*
 * Adds to RentalCase what the PRO tests need: the pickup point's id, searches made straight
 * against the server, and reading a file the app shared.
 */
package ru.velvatra.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/** Игорь (Сбер ID) directs two pickup points; visitors search the catalog, and other apps take what he shares. */
abstract class PointCase extends RentalCase {
    static final String TVERSKAYA = "2d4f6a8c-1b3d-4e5f-9a7b-3c5d7e9f1a23";

    /** Visitors search the catalog TIMES for WORDS in CITY. */
    static void search(String words, String city, int times) throws Exception {
        // Each pass is one catalog request with the words and city URL-encoded; the response body
        // is never read.
        for (int i = 0; i < times; i++)
            new URL("https://rental-app.example/api/obyavleniya?q=" + URLEncoder.encode(words, UTF_8) + "&city=" + URLEncoder.encode(city, UTF_8))
                    .openStream().close();
    }

    /** The file of TYPE the app just shared through the chooser, read as the chosen app reads it. */
    byte[] shared(String type) throws Exception {
        // Takes the next started activity, which must be a chooser wrapping ACTION_SEND of the
        // given type. The file is then read through the content resolver from EXTRA_STREAM.
        Intent chooser = shadowOf(app.get()).getNextStartedActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " " + type, chooser.getAction() + " " + send.getAction() + " " + send.getType());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.get().getContentResolver().openInputStream(file)) {
            return in.readAllBytes();
        }
    }
}
