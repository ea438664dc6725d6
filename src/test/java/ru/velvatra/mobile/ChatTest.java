/*
 * Messaging between renter and owner, both from a listing and from an order, switching accounts
 * with RentalCase.switchTo.
 */
package ru.velvatra.mobile;

import org.junit.Test;

public class ChatTest extends RentalCase {
    @Test
    public void renterWritesFromAListingAndTheOwnerReadsAndAnswers() throws Exception {
        tap("Открыть объявление: Перфоратор");
        tap("Написать владельцу");
        // Writing without a session leads to sign-in.
        shows("[Войти через Яндекс ID]");
        signIn("Яндекс ID");
        tap("Поиск");
        tap("Открыть объявление: Перфоратор");
        tap("Написать владельцу");
        // Sending an empty message adds nothing: neither an own message nor the refresh button
        // appears.
        tap("Отправить");
        hides("Вы", "[Обновить]");
        type("Сообщение", "Можно забрать вечером?");
        tap("Отправить");
        shows("Вы", "Можно забрать вечером?", "[Обновить]");
        switchTo("Сбер ID");
        tap("Сообщения");
        // The owner's list shows one unread message, and reading and answering it clears the
        // count.
        shows("Перфоратор Bosch GBH 2-26", "Анна Смирнова", "Можно забрать вечером?", "Непрочитанных: 1");
        tap("Открыть диалог");
        shows("Собеседник", "Можно забрать вечером?");
        type("Сообщение", "Да, после 18:00.");
        tap("Отправить");
        tap("← К сообщениям");
        shows("Да, после 18:00.");
        hides("Непрочитанных");
        switchTo("Яндекс ID");
        tap("Сообщения");
        // The renter now has the answer as one unread message.
        shows("Да, после 18:00.", "Непрочитанных: 1");
    }

    @Test
    public void orderChatsAreSharedByTheTwoPartiesAndListedWithTheOrder() throws Exception {
        // An order created for the renter gives a chat that is reached from the rental and listed
        // under the order number for the owner.
        String order = order(ANNA, "L-1004", 1, 2, "requested");
        signIn("Яндекс ID");
        tap("Мои аренды");
        tap("Открыть заявку");
        tap("Переписка по заказу");
        shows("Заказ № " + order, "[← К арендам]");
        type("Сообщение", "Заберу сама у метро.");
        tap("Отправить");
        shows("Вы", "Заберу сама у метро.");
        tap("← К арендам");
        shows("Заявка № " + order);
        tap("‹");
        switchTo("Сбер ID");
        tap("Сообщения");
        shows("Палатка четырёхместная", "Заказ № " + order, "Анна Смирнова", "Заберу сама у метро.", "Непрочитанных: 1");
        tap("Открыть диалог");
        shows("Собеседник", "Заберу сама у метро.");
    }
}
