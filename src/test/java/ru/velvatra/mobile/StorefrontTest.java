/*
 * Drives a pickup point owner's cabinet: the summary across points and periods, settings that hide
 * a point, moving a listing to another point, and demand statistics. Then the point's QR code is
 * copied, saved and shared, each file checked by decoding it, and a new draft point is added.
 * Orders and searches are seeded first so that every counter has a known value.
 */
package ru.velvatra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import ru.velvatra.stubs.Device;
import ru.velvatra.stubs.Screen;

public class StorefrontTest extends PointCase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The Moscow dates of the last DAYS days, as the summary shows them. */
    private static String period(int days) {
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Moscow"));
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        // Today counts as one of DAYS, so minusDays takes days - 1: period(7) runs from six days
        // back up to today.
        return today.minusDays(days - 1).format(format) + " — " + today.format(format);
    }

    @Test
    public void summarySettingsInventoryAndStatisticsOfAPoint() throws Exception {
        // One open and one cancelled request, plus five searches for «перфоратор» in Москва, give
        // the counters checked below; opening the drill's listing adds its one view from one
        // browser.
        order(ANNA, "L-1001", 1, 2, "requested");
        order(ANNA, "L-1002", 1, 1, "cancelled");
        search("перфоратор", "Москва", 5);
        signIn("Сбер ID");
        tap("Поиск");
        tap("Открыть объявление: Перфоратор");
        tap("Профиль");
        tap("Открыть кабинет ПВЗ");
        tap("Общая сводка ПВЗ");
        // Заявки: 2 counts the cancelled request too, while only the open one counts as
        // unfinished; both were made at the first of the two points.
        shows("Точек: 2 · Опубликованы: 2 · Компаний: 1", "Опубликованных объявлений: 7", "Незавершённые аренды: 1", "Заявки: 2",
                "Просмотры: 1", "Браузеры: 1", period(30), "Москва · Опубликован", "Заявки: 2 · Завершено: 0", "Заявки: 0 · Завершено: 0");
        tap("7 дней");
        shows(period(7));
        tap("90 дней");
        shows(period(90));
        tap("Кабинет · ПВЗ на Тверской");
        tap("Настройки ПВЗ");
        type("Время выдачи", "Ежедневно 9:00–22:00");
        // Unticking publication hides the point from visitors, so once the settings are saved its
        // public page link is gone.
        tap("Витрина опубликована");
        tap("Сохранить изменения");
        shows("ПВЗ на Тверской", "ПВЗ скрыт от посетителей", "Ежедневно 9:00–22:00");
        hides("Открыть страницу ПВЗ");
        tap("Оборудование этого ПВЗ");
        // The drill has an unfinished rental, so it can't be moved to another point.
        shows("Есть незавершённая аренда", "[Пункт выдачи · Перфоратор Bosch GBH 2-26] (недоступно)");
        tap("Пункт выдачи · Моющий пылесос");
        // The washer moves to the Невский point and leaves this list; at the new point it shows as
        // suspended.
        tap("ПВЗ на Невском");
        tap("Перенести");
        hides("Моющий пылесос");
        tap("Оборудование других моих пунктов");
        shows("Моющий пылесос Karcher SE 4001", "Приостановлено");
        tap("‹");
        tap("Редактировать · Камера Sony");
        shows("Редактировать объявление", "поле «Название»: Камера Sony A7 III с объективом");
        tap("← В ПВЗ");
        tap("‹");
        // The drill alone carries one request while the point keeps two, and all five searches in
        // Москва found something.
        tap("Статистика и спрос");
        // The moved listing's cancelled request stays with the point it was made at.
        shows("ПВЗ на Тверской", "Просмотры: 1", "Заявки: 2", "Перфоратор Bosch GBH 2-26", "Просмотры: 1 · Браузеры: 1\nЗаявки: 1",
                "Что ищут: Москва", "перфоратор", "5 поисков · 0 без результатов");
        tap("Общая сводка ПВЗ");
        tap("Статистика · ПВЗ на Невском");
        shows("Моющий пылесос Karcher SE 4001", "Сбор поисковой статистики в этом городе пока не подключён.");
    }

    @Test
    public void qrCodeIsSavedSharedAndCopiedAndAnotherPointIsAdded() throws Exception {
        signIn("Сбер ID");
        tap("Открыть кабинет ПВЗ");
        tap("Фирменный QR-код ПВЗ");
        tap("Стойка");
        shows("ПВЗ на Тверской · Стойка выдачи", "картинка: Фирменный QR-код выбранного ПВЗ");
        tap("Скопировать ссылку с UTM");
        String url = app.get().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link must open this point's public page and name the «counter» placement; the
        // link itself is the failure message.
        assertTrue(url, url.startsWith("https://arendum.example/prokaty/prokat-sever-tverskaya?") && url.contains("counter"));
        File png = new File(folder.getRoot(), "qr.png"), svg = new File(folder.getRoot(), "qr.svg");
        // Save opens a «save as» request; Device.save answers it with the temp file, and settle
        // lets the app write the file before the toast and its contents are checked.
        tap("Сохранить PNG");
        Device.save(app.get(), png.getPath());
        Screen.settle();
        shows("QR-код сохранён");
        assertEquals(url, decode(Files.readAllBytes(png.toPath())));
        tap("Сохранить SVG для печати");
        Device.save(app.get(), svg.getPath());
        Screen.settle();
        // matches needs the whole text to fit and . stops at line breaks, so the SVG must be one
        // line that names both the point and the placement.
        assertTrue(Files.readString(svg.toPath()).matches("<svg .*ПВЗ на Тверской.*Стойка выдачи.*</svg>"));
        tap("Поделиться PNG");
        assertEquals(url, decode(shared("image/png")));
        tap("‹");
        tap("Добавить ещё один ПВЗ");
        tap("Создать черновик ПВЗ");
        shows("Укажите населённый пункт.");
        type("Населённый пункт", "Казань");
        tap("Создать черновик ПВЗ");
        shows("ПВЗ · Казань", "ООО «Прокат Север» · Директор", "ПВЗ скрыт от посетителей", "Выдача по договорённости");
        tap("Выбрать другой ПВЗ");
        shows("[ПВЗ на Тверской]", "[ПВЗ на Невском]", "[ПВЗ · Казань]", "Казань · Директор");
    }

    /** The text of the QR code in a PNG. */
    private static String decode(byte[] png) throws Exception {
        // An unreadable PNG gives null here and then fails on getWidth; ZXing throws
        // NotFoundException when it finds no QR code.
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Pixels go row by row into one ARGB array of width × height, the layout
        // RGBLuminanceSource takes.
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }
}
