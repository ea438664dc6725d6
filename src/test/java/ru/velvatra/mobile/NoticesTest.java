/*
 * The bell counts unread notices: a new rental request and an added message notice make 2, and
 * marking one read leaves 1.
 */
package ru.velvatra.mobile;

import org.junit.Test;
import ru.velvatra.stubs.server.Notices;

public class NoticesTest extends RentalCase {
    @Test
    public void bellCountsUnreadNoticesAndTheCentreMarksAndOpensThem() throws Exception {
        tap("Уведомления");
        // Without a session, the bell leads to sign-in.
        shows("[Войти через Сбер ID]");
        String order = order(ANNA, "L-1001", 1, 2, "requested");
        Notices.add(IGOR, "Новое сообщение", "Анна Смирнова · Перфоратор: Здравствуйте!", "");
        signIn("Сбер ID");
        shows("[Уведомления. Требуют внимания: 2]");
        tap("Уведомления. Требуют внимания: 2");
        shows("Новое · Новое сообщение", "Новое · Новая заявка на аренду", "Анна Смирнова просит «Перфоратор Bosch GBH 2-26»", "[Открыть аренду]");
        tap("Отметить прочитанным");
        hides("Новое · Новое сообщение");
        shows("Новое · Новая заявка на аренду");
        tap("Открыть аренду");
        shows("Заявка № " + order, "[Принять заявку]");
        tap("‹");
        tap("‹");
        // Opening the rental from its notice does not mark that notice read, so the count stays at
        // 1.
        shows("[Уведомления. Требуют внимания: 1]");
    }
}
