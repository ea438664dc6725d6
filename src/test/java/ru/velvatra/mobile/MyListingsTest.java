/*
 * Pausing a published listing hides it from search, and a draft that still carries the listing's
 * older version is refused.
 */
package ru.velvatra.mobile;

import org.junit.Test;

public class MyListingsTest extends AppCase {
    @Test
    public void pausesAPublishedListingAndRefusesAnEditOfAnOlderVersion() throws Exception {
        signIn("Яндекс ID");
        tap("Мои объявления");
        shows("Парогенератор Philips", "Шуруповёрт Makita", "Опубликовано");
        tap("Редактировать");
        tap("← В профиль");
        // The first tap is the row's button and the second is the confirmation.
        tap("Приостановить");
        tap("Приостановить");
        // The other listing stays published.
        shows("Объявление приостановлено.", "Парогенератор Philips", "Приостановлено", "Опубликовано");
        tap("Поиск");
        tap("Найти");
        hides("Парогенератор Philips");
        tap("Профиль");
        tap("Мои объявления");
        // The draft opened before the pause still carries the listing's older version.
        tap("Редактировать");
        tap("Согласен с правилами размещения");
        tap("Отправить на проверку");
        shows("Объявление уже изменилось");
    }
}
