/*
 * Checks «Мои аренды» and the owner's decisions, with orders seeded on the server. It covers
 * filtering by role, status and text, an acceptance the renter is told of and then cancels, and
 * decisions that are refused because the dates overlap or the order changed meanwhile.
 */
package ru.velvatra.mobile;

import org.junit.Test;
import ru.velvatra.stubs.server.Orders;

public class RentalsTest extends RentalCase {
    @Test
    public void rentalsAreFilteredByRoleAndStatusAndSearched() throws Exception {
        // ANNA asks for L-1001 and IGOR's own rental of L-1009 is cancelled, so IGOR, who signs in
        // below, has one order on each side of the list.
        order(ANNA, "L-1001", 1, 2, "requested");
        order(IGOR, "L-1009", 1, 1, "cancelled");
        signIn("Сбер ID");
        tap("Мои аренды");
        shows("Я арендую", "Парогенератор Philips", "Заявка отменена", "Итого по заказу: 600 ₽",
                "У меня арендуют", "Перфоратор Bosch GBH 2-26", "Ждёт решения владельца", "Получение: ");
        tap("У меня арендуют");
        hides("Парогенератор");
        // Role «Все» comes back first so that «История» filters by status alone: it keeps the
        // cancelled rental and drops the pending request.
        tap("Все");
        tap("Статус · Все заказы ▾");
        tap("История");
        shows("Парогенератор");
        hides("Перфоратор");
        tap("Статус · История ▾");
        tap("Все заказы");
        // «№ r-2001» must still find the drill request by its number, and only that request.
        type("Название или номер заказа", "№ r-2001");
        shows("Перфоратор");
        hides("Парогенератор");
        type("Название или номер заказа", "батут");
        shows("По этому запросу ничего не найдено.");
    }

    @Test
    public void ownerAcceptsTheRenterIsToldAndCancels() throws Exception {
        String order = order(ANNA, "L-1001", 1, 2, "requested");
        signIn("Сбер ID");
        tap("Уведомления об аренде");
        tap("Открыть заказ");
        shows("Заявка № " + order, "Этап 1 из 7 · Заявка", "Примите или отклоните заявку.", "[Отклонить заявку]", "[Отменить заявку]");
        tap("Принять заявку");
        tap("Принять");
        switchTo("Яндекс ID");
        tap("Уведомления об аренде");
        shows("Новое · ", "Заявка принята", "Владелец принял заявку № " + order);
        tap("Открыть заказ");
        shows("Заявка принята", "Этап 2 из 7 · Проверка личности");
        hides("Принять заявку");
        tap("Отменить заявку");
        tap("Отменить");
        hides("Новое · ");
        tap("← В профиль");
        tap("Мои аренды");
        shows("Заявка отменена");
        hides("Открыть заявку. ", "Ждёт решения");
    }

    @Test
    public void decisionsThatNoLongerApplyAreRefused() throws Exception {
        // Both requests are for L-1001 and their days overlap: the first covers days 1–3 from
        // today, the second days 2–3.
        String first = order(ANNA, "L-1001", 1, 3, "requested"), second = order(ANNA, "L-1001", 2, 2, "requested");
        signIn("Сбер ID");
        tap("Мои аренды");
        type("Название или номер заказа", first);
        tap("Открыть заявку");
        tap("Принять заявку");
        tap("Принять");
        type("Название или номер заказа", second);
        tap("Открыть заявку");
        tap("Принять заявку");
        tap("Принять");
        // Accepting the second would book days 2 and 3 twice, so it is refused and stays pending.
        shows("Эти даты уже заняты другой арендой.", "Ждёт решения владельца");
        tap("Открыть заявку");
        // The server cancels the second order while its page is open, so the decline sent next is
        // out of date.
        Orders.orders.get(second).put("status", "cancelled");
        tap("Отклонить заявку");
        tap("Отклонить");
        shows("Действие недоступно: заявка отменена.", "Заявка отменена");
    }
}
