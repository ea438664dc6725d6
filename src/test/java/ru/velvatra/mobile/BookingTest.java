/*
 * Rental request tests built on RentalCase: dates are checked first, then the terms must be
 * accepted before a request goes out.
 */
package ru.velvatra.mobile;

import org.junit.Test;

public class BookingTest extends RentalCase {
    /** «Арендовать», the earliest date the picker offers, «Проверить даты». */
    private void checkDates() {
        tap("Арендовать");
        tap("Выбрать дату");
        tap("OK");
        tap("Проверить даты");
    }

    @Test
    public void booksOnceThePromptedRentalDataIsFilledIn() throws Exception {
        signIn("Яндекс ID");
        tap("Поиск");
        tap("Открыть объявление: Перфоратор");
        checkDates();
        // Until "Принимаю" is tapped, the send button is shown as unavailable.
        shows("Даты свободны на момент проверки", "Аренда за этот срок: 700 ₽", "[Отправить заявку] (недоступно)");
        tap("Принимаю");
        tap("Отправить заявку");
        // A missing rental phone stops the request and leads into the profile editor. After
        // saving, the dates must be checked again before sending.
        shows("Данные для аренды", "Укажите в личных данных телефон для связи по аренде.");
        tap("Дополнить данные");
        tap("Закрыть");
        type("Телефон для связи по аренде", "+7 900 123-45-67");
        tap("Сохранить");
        checkDates();
        tap("Принимаю");
        tap("Отправить заявку");
        shows("Заявка отправлена", "№ R-2001");
        tap("Мои аренды");
        shows("Я арендую", "Перфоратор Bosch GBH 2-26", "Ждёт решения владельца", "Итого по заказу: 700 ₽");
    }

    @Test
    public void takenDatesAndTheOwnersOwnListingAreRefused() throws Exception {
        // An accepted order makes the drill's dates taken, while a merely requested one on L-1005
        // leaves its dates free.
        order(ANNA, "L-1001", 0, 3, "accepted");
        order(ANNA, "L-1005", 0, 3, "requested");
        signIn("Сбер ID");
        tap("Поиск");
        tap("Открыть объявление: Перфоратор");
        checkDates();
        shows("В выбранный срок есть занятые даты. Выберите другой период.");
        tap("Закрыть");
        tap("← К поиску");
        tap("Открыть объявление: Камера Sony");
        checkDates();
        shows("Даты свободны на момент проверки");
        tap("Принимаю");
        // L-1005 passes the date check, but the signed-in account owns it, so the request is
        // refused.
        tap("Отправить заявку");
        shows("Нельзя арендовать своё объявление.");
    }
}
