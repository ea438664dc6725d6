/*
 * Checks support from the customer's side: earlier tickets are listed, and a new ticket is refused
 * without text, then sent with two photos and answered. A ticket opened from an order must carry
 * that order's number.
 */
package ru.velvatra.mobile;

import java.util.List;
import org.junit.Test;
import ru.velvatra.stubs.Device;
import ru.velvatra.stubs.Screen;

public class SupportTest extends RentalCase {
    @Test
    public void customerWritesWithPhotosAndReplies() throws Exception {
        signIn("Яндекс ID");
        tap("Поддержка");
        shows("Обращения в поддержку", "[Оплата и возврат денег · № T-3002 · Открыто]", "[Аккаунт и вход · № T-3001 · Закрыто · Игорь Петров]");
        tap("Написать в поддержку");
        select("", "Аренда и заказ");
        // A topic alone is refused; the message text is required.
        tap("Отправить");
        shows("Напишите сообщение");
        type("Сообщение", "Владелец не отвечает в переписке.");
        tap("Прикрепить фото");
        // The two files answer the open photo picker, and settle lets the app take them in before
        // the count is shown.
        Device.pick(app.get(), List.of("stubs/photos/photo-1.png", "stubs/photos/photo-2.png"));
        Screen.settle();
        shows("Выбрано фото: 2");
        tap("Отправить");
        // The new ticket takes the next number after T-3001 and T-3002 and marks its author as the
        // client.
        shows("Сообщение отправлено.", "№ T-3003 · Открыто", "Клиент", "Владелец не отвечает в переписке.");
        tap("Открыть фотографии · 2");
        shows("Фото 1 из 2");
        hides("Не удалось открыть фото.");
        Screen.back(app.get());
        tap("Ответить");
        type("Сообщение", "Заказ на завтра, № R-2001.");
        tap("Отправить");
        shows("Сообщение отправлено.", "Владелец не отвечает в переписке.", "Заказ на завтра, № R-2001.");
    }

    @Test
    public void ticketFromAnOrderCarriesItsNumber() throws Exception {
        String order = order(ANNA, "L-1001", 1, 2, "accepted");
        signIn("Яндекс ID");
        tap("Мои аренды");
        tap("Открыть заявку");
        tap("Оформление аренды");
        tap("Обратиться в поддержку по заказу");
        shows("Новое обращение", "Заказ № " + order);
        type("Сообщение", "Когда можно забрать перфоратор?");
        tap("Отправить");
        shows("Сообщение отправлено.", "Заказ № " + order, "Когда можно забрать перфоратор?");
    }
}
