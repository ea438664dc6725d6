/*
 * PRO tests for a pickup point: an unpaid checkout leaves PRO off, while a paid one opens demand
 * reports, CSV export and bulk pausing.
 */
package ru.velvatra.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import ru.velvatra.stubs.Device;
import ru.velvatra.stubs.Screen;
import ru.velvatra.stubs.server.Billing;

public class BusinessTest extends PointCase {
    @Test
    public void proStaysOffWhenItsCheckoutIsOpenedButNotPaid() throws Exception {
        signIn("Сбер ID");
        tap("Открыть PRO и аналитику");
        shows("ПВЗ на Тверской", "PRO пока не подключён");
        tap("Подключить PRO");
        assertTrue(Device.browser(app).contains("/pro?point=" + TVERSKAYA));
        // Coming back from the checkout without paying must leave PRO off and its tools hidden.
        app.pause().resume();
        Screen.settle();
        shows("PRO пока не подключён", "[Подключить PRO]");
        hides("[Аналитика спроса]", "[Выгрузить каталог в CSV]");
    }

    @Test
    public void paidProReportsDemandPausesChosenListingsAndExportsTheCatalog() throws Exception {
        // Searches go straight to the server so the report has counts: 5 in one city and 6 in
        // another.
        search("перфоратор", "Москва", 5);
        search("батут", "Челябинск", 6);
        Billing.pay(TVERSKAYA, 30);
        signIn("Сбер ID");
        tap("Открыть PRO и аналитику");
        shows("Действует до ");
        tap("Аналитика спроса");
        shows("перфоратор: 5");
        tap("Пудость");
        shows("Пока недостаточно поисков для отчёта.", "В этой выборке данные поискового спроса пока не собраны.");
        tap("Челябинск");
        shows("батут: 6");
        // Switching city replaces the whole list, so the other city's term is gone.
        hides("перфоратор");
        tap("‹");
        tap("Выгрузить каталог в CSV");
        String csv = new String(shared("text/csv"), UTF_8);
        // The export starts with its header and separates rows with CRLF. L-1005 is listed as
        // published, and L-1003 is left out.
        assertTrue(csv, csv.startsWith("public_id,title,status,price_per_day") && csv.contains("\r\nL-1005,Камера Sony A7 III с объективом,published,")
                && !csv.contains("L-1003"));
        tap("Управление каталогом");
        tap("Приостановить выбранные");
        // Pausing with nothing chosen asks for a choice first.
        shows("Выберите объявления");
        tap("Перфоратор Bosch");
        tap("Камера Sony");
        tap("Приостановить выбранные");
        shows("Выбрано: 2. Текущие аренды сохранятся.");
        tap("Приостановить");
        shows("Объявления приостановлены", "Управление каталогом");
        tap("‹");
        tap("‹");
        tap("Поиск");
        tap("Найти");
        shows("Лестница-трансформер");
        // Paused listings leave search while the others stay.
        hides("Перфоратор", "Камера Sony");
    }
}
