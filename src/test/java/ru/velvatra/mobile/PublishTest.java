/*
 * Publishes listings through the app's form, then checks them against the server using the app's
 * own session. A new listing waits for moderation with the chosen cover, and an edit keeps the
 * saved photos and caps the total at twelve.
 */
package ru.velvatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import ru.velvatra.stubs.Device;
import ru.velvatra.stubs.Screen;

public class PublishTest extends AppCase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void publishesAfterSigningInWithTheChosenCoverAndWaitsForModeration() throws Exception {
        tap("Разместить");
        // Without a session, the form asks to sign in, and signing in from there leads back into
        // the form.
        shows("Войдите, чтобы разместить объявление.");
        tap("Войти через Яндекс ID");
        Device.browser(app);
        Screen.settle();
        type("Название", "Палатка двухместная");
        type("Описание от 20 символов", "Лёгкая палатка");
        type("Город", "Москва");
        type("Цена за сутки, ₽", "500");
        select("Категория", "Туризм");
        tap("Выбрать фото");
        // Three photos are picked, then one is removed and another is made the cover. The server
        // must keep two, with photo-3 first.
        Device.pick(app.get(), List.of("stubs/photos/photo-1.png", "stubs/photos/photo-2.png", "stubs/photos/photo-3.png"));
        Screen.settle();
        tap("×");
        tap("На обложку");
        tap("Отправить на проверку");
        // Category and rules are checked before the description length, so the errors come one at
        // a time.
        shows("Выберите категорию и подтвердите правила.");
        tap("Согласен с правилами размещения");
        tap("Отправить на проверку");
        shows("Опишите вещь подробнее — от 20 символов.");
        type("Описание от 20 символов", "Лёгкая палатка для походов, с тентом и колышками.");
        tap("Отправить на проверку");
        shows("Объявление отправлено на проверку.");
        tap("Мои объявления");
        shows("Палатка двухместная", "На проверке");
        List<String> photos = photos(mine("Палатка двухместная"));
        assertEquals(2, photos.size());
        // The cover is the first id the server lists, and its pixel is compared with the same
        // pixel of photo-3.
        int cover = colour(open("/api/listing-photos/" + photos.get(0))), third = colour(Files.newInputStream(Path.of("stubs/photos/photo-3.png")));
        // Red and blue together may differ by under 16, so small changes in the stored image still
        // pass; green is not compared.
        assertTrue(Math.abs(Color.red(cover) - Color.red(third)) + Math.abs(Color.blue(cover) - Color.blue(third)) < 16);
        tap("Поиск");
        tap("Найти");
        // A listing under moderation is not in search.
        hides("Палатка двухместная");
    }

    @Test
    public void editKeepsTheSavedPhotosAndTakesNoMoreThanTwelve() throws Exception {
        signIn("Сбер ID");
        // The three saved ids are read before the edit so their order can be compared afterwards.
        List<String> saved = photos("L-1001"), files = new ArrayList<>();
        tap("Мои объявления");
        tap("Редактировать");
        shows("Редактировать объявление", "поле «Название»: Перфоратор Bosch", "выбор «Пункт выдачи»: ПВЗ на Тверской", "Прикреплено фото: 3 из 12");
        select("Пункт выдачи", "ПВЗ на Невском");
        type("Цена за сутки, ₽", "750");
        // Ten copies of one photo go into a fresh folder. With the 3 saved photos, this asks for
        // 13, one more than allowed.
        for (int i = 0; i < 10; i++) files.add(Files.copy(Path.of("stubs/photos/photo-1.png"), folder.getRoot().toPath().resolve(i + ".png")).toString());
        tap("Добавить ещё фото");
        Device.pick(app.get(), files);
        Screen.settle();
        shows("Можно прикрепить не больше 12 фото.", "Прикреплено фото: 12 из 12");
        // At twelve photos the add button disappears.
        hides("Добавить ещё фото");
        tap("Согласен с правилами размещения");
        tap("Отправить на проверку");
        shows("Перфоратор Bosch GBH 2-26", "На проверке");
        List<String> photos = photos("L-1001");
        // The saved photos stay first and in their order, and the added ones bring the total to
        // 12.
        assertEquals(saved, photos.subList(0, 3));
        assertEquals(12, photos.size());
        tap("Поиск");
        tap("Найти");
        // The edit sends the listing back to moderation, so it leaves search.
        hides("Перфоратор Bosch");
    }

    /** GET PATH from the replacement server with the app's session. */
    private InputStream open(String path) throws Exception {
        URLConnection connection = new URL("https://rental-app.example" + path).openConnection();
        // Sends the cookie the app stored, so the server answers as the signed-in account.
        connection.setRequestProperty("Cookie", app.get().getPreferences(Activity.MODE_PRIVATE).getString("session", null));
        return connection.getInputStream();
    }

    /** The publicId of my listing titled TITLE. */
    private String mine(String title) throws Exception {
        JSONArray list = new JSONObject(new String(open("/api/my-listings").readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("listings");
        // Returns the first listing whose title matches exactly; if none matches, the test fails.
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("title").equals(title)) return list.getJSONObject(i).getString("publicId");
        throw new AssertionError("нет объявления " + title);
    }

    /** The photo ids of my listing ID, the cover first, as the server keeps them. */
    private List<String> photos(String id) throws Exception {
        JSONArray list = new JSONObject(new String(open("/api/my-listings/" + id).readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("listing").getJSONArray("photos");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getString("id"));
        return ids;
    }

    private static int colour(InputStream image) {
        return BitmapFactory.decodeStream(image).getPixel(5, 5);
    }
}
