/*
 * Walks a rental order through its seven stages in the app, switching between the renter's and the
 * owner's accounts. The stages cover the identity check, contract signing with e-mailed codes,
 * payment, and handover and return photo acts that both sides confirm, followed by a review, a
 * dispute and the company's document list. Each test seeds its order on the server in the status
 * it starts from. Helpers bring the app back to the bottom bar before accounts are switched.
 */
package ru.velvatra.mobile;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import ru.velvatra.stubs.Device;
import ru.velvatra.stubs.Screen;
import ru.velvatra.stubs.server.Mail;
import ru.velvatra.stubs.server.Orders;
import ru.velvatra.stubs.server.WebAdmin;
import ru.velvatra.stubs.server.Workflow;

public class WorkflowTest extends RentalCase {
    /**
     * The images the pickers are answered with: each act takes all three, and the passport step
     * takes one each time.
     */
    private static final List<String> PHOTOS = List.of("stubs/photos/photo-1.png", "stubs/photos/photo-2.png", "stubs/photos/photo-3.png");

    /** From the profile: «Мои аренды» → the order → «Оформление аренды». */
    private void openWorkflow(String order) {
        // Typing the number first leaves one «Открыть заявку» on screen, so the tap opens this
        // order even when others exist.
        tap("Мои аренды");
        type("Название или номер заказа", order);
        tap("Открыть заявку");
        tap("Оформление аренды");
    }

    /** Closes the open pages, back to the screens with the bottom bar. */
    private void leave() {
        while (!screen().contains("[Профиль]")) tap("‹");
    }

    @Override
    void switchTo(String provider) throws Exception {
        // Signing out starts at the «Профиль» tab, which only the bottom-bar screens show, so any
        // open pages are closed first.
        leave();
        super.switchTo(provider);
    }

    /**
     * Answers the open picker; settle lets the app take in the files before the next step.
     */
    private void pick(List<String> files) {
        Device.pick(app.get(), files);
        Screen.settle();
    }

    /** On an act: saves one's own with KIT, a serial number and three photos. */
    private void saveAct(String kit) {
        type("Фактический комплект", kit);
        type("Серийный номер или отметка об отсутствии", "SN 4455");
        tap("Выбрать фотографии");
        pick(PHOTOS);
        tap("Сохранить фотоакт");
    }

    private void confirmAct() {
        // Ticks that the item and photos were compared, then confirms the stage and the dialog
        // that follows.
        tap("Вещь, комплект и сохранённые снимки сверены.");
        tap("Подтвердить этап");
        tap("Подтвердить");
    }

    /** On the contract: consents to the draft, asks for a signing code and returns the code the e-mail brought. */
    private String requestCode() {
        tap("Я прочитал(а) проект договора");
        tap("Подтвердить согласие");
        tap("Подписать договор");
        tap("Я прочитал договор");
        tap("Получить код на почту");
        // The code is the six digits between «: » and «.» in the newest mail, with (?s) letting .*
        // cross lines: «…код: 123456. …» gives 123456, and a body without that shape is returned
        // whole.
        return Mail.sent.get(Mail.sent.size() - 1).body().replaceAll("(?s).*: ([0-9]{6})\\..*", "$1");
    }

    @Test
    public void renterChecksHerIdentityWithAPassportPhotoAndGoesOnToSigning() throws Exception {
        String order = order(ANNA, "L-1001", 1, 2, "accepted");
        signIn("Яндекс ID");
        openWorkflow(order);
        tap("Подтвердить личность");
        // The picker stays disabled until consent to the passport photo is given.
        shows("[Выбрать фото документа] (недоступно)");
        tap("Согласен на обработку фото паспорта для проверки личности.");
        tap("Выбрать фото документа");
        pick(PHOTOS.subList(0, 1));
        shows("Фото документа загружено.");
        tap("Удалить фото документа");
        tap("Подтвердить");
        hides("Фото документа загружено.");
        tap("Запросить проверку личности");
        shows("Заявка на проверку отправлена.");
        tap("Согласен на обработку фото паспорта для проверки личности.");
        tap("Выбрать фото документа");
        pick(PHOTOS.subList(1, 2));
        shows("Личность подтверждена.", "[Перейти к договору]");
        tap("‹");
        shows("Проверка личности");
        tap("Перейти к подписанию");
        shows("Подписание договора", "[Договор]");
        tap("‹");
        // Back on the summary, the order has moved on to stage 3.
        shows("Этап 3 из 7 · Договор");
    }

    @Test
    public void bothPartiesSignTheContractWithEmailedCodesAndItIsSaved() throws Exception {
        String order = order(ANNA, "L-1001", 1, 2, "signing");
        signIn("Яндекс ID");
        openWorkflow(order);
        tap("Договор");
        app.recreate(); // the contract screen, not the summary, comes back
        Screen.settle();
        tap("Сохранить проект договора");
        shows("Проект сохранён.", "Проект · версия 1");
        String code = requestCode();
        shows("Код отправлен на anna.smirnova@example.ru");
        // A code sure to be wrong: 000000, or 111111 when the real code is 000000.
        type("Код из письма", code.equals("000000") ? "111111" : "000000");
        tap("Подписать договор");
        shows("Неверный код. Проверьте письмо или запросите новый код.");
        type("Код из письма", code);
        tap("Подписать договор");
        // One of two signatures is in, so the order now waits for the owner.
        shows("Ваша подпись сохранена.", "Подтверждённые подписи: 1 из 2", "Ожидаем вторую сторону.");
        switchTo("Сбер ID");
        openWorkflow(order);
        tap("Договор");
        // IGOR gets his own code and enters it from the newest mail.
        type("Код из письма", requestCode());
        tap("Подписать договор");
        shows("Обе стороны подписали договор.", "Итоговый договор · версия 1", "Подтверждённые подписи: 2 из 2");
        File file = new File("target", "contract-" + order + ".txt");
        tap("Сохранить версию 1");
        Device.save(app.get(), file.getPath());
        Screen.settle();
        shows("Документ сохранён.");
        // The file starts with a title line holding the number and version, then a blank line,
        // then the lessor.
        assertTrue(Files.readString(file.toPath()).startsWith("Договор аренды № " + order + ", версия 1\n\nАрендодатель: Игорь Петров"));
        tap("‹");
        // With both signatures in, the order waits for payment, which the owner confirms.
        shows("Ожидает оплаты", "[Подтвердить получение оплаты]");
    }

    @Test
    public void paymentHandoverAndReturnAreConfirmedByBothSidesThenReviewed() throws Exception {
        String order = order(ANNA, "L-1001", 1, 2, "payment_pending");
        signIn("Яндекс ID");
        openWorkflow(order);
        tap("Подтвердить оплату");
        tap("Подтвердить");
        // The renter confirms first, so payment stays pending until the owner does.
        shows("Подтверждение сохранено. Ожидаем вторую сторону.", "Ожидает оплаты");
        tap("Фотоакт передачи");
        saveAct("П");
        // A one-letter kit is refused, so the save with the full kit below is the one kept.
        shows("Укажите комплект и серийный номер. Если есть расхождения, опишите их.");
        type("Фактический комплект", "Перфоратор, кейс");
        tap("Сохранить фотоакт");
        shows("Фотоакт сохранён.", "Арендатор · материалы сохранены", "Сохранено фото: 3");
        tap("‹");
        tap("‹");
        shows("Вы подтвердили этап. Ожидаем вторую сторону.");
        switchTo("Сбер ID");
        openWorkflow(order);
        tap("Подтвердить получение оплаты");
        tap("Подтвердить");
        // The owner's confirmation, the second of two, completes the payment stage.
        shows("Этап подтверждён.", "Оплачено");
        tap("Фотоакт передачи");
        saveAct("Перфоратор, кейс");
        confirmAct();
        // Here the owner confirms the handover act first and the renter follows.
        shows("Ожидаем вторую сторону.", "Владелец · подтверждено");
        switchTo("Яндекс ID");
        openWorkflow(order);
        tap("Фотоакт передачи");
        tap("Открыть фото 3");
        shows("Фото 3 из 3");
        hides("Не удалось открыть фото.");
        // Closes the photo viewer so the act page is back for confirming.
        Screen.back(app.get());
        confirmAct();
        shows("Этап подтверждён.");
        tap("‹");
        tap("Фотоакт возврата");
        saveAct("Перфоратор, кейс");
        confirmAct();
        shows("Ожидаем вторую сторону.", "Арендатор · подтверждено");
        switchTo("Сбер ID");
        openWorkflow(order);
        tap("Фотоакт возврата");
        saveAct("Перфоратор, кейс");
        confirmAct();
        tap("‹");
        // The owner's confirmation of the return finishes the rental.
        shows("Аренда завершена");
        tap("Оставить отзыв об аренде");
        tap("Выбрать оценку");
        tap("5 из 5");
        type("Расскажите, как прошла аренда", "Вернули вовремя, всё в порядке.");
        tap("Отправить отзыв");
        tap("‹");
        hides("Оставить отзыв об аренде");
        tap("‹");
        shows("Аренда завершена: вещь возвращена.");
        leave();
        tap("Профиль");
        tap("Управление площадкой");
        // The platform admin is joined with the access code WebAdmin gives for IGOR.
        type("Код доступа", WebAdmin.code(IGOR));
        tap("Подключить");
        tap("ПВЗ и витрины");
        tap("ПВЗ на Тверской");
        // The review awaits moderation at the point of the rented listing.
        shows("Отзывы · на модерации: 1");
    }

    @Test
    public void ownerChangesTheHandoverTermsAndDisputesAReturn() throws Exception {
        // A signing order for L-1001 and an active order for L-1004 that starts five days from
        // today.
        String signing = order(ANNA, "L-1001", 1, 2, "signing"), active = order(ANNA, "L-1004", 5, 2, "active");
        signIn("Сбер ID");
        openWorkflow(signing);
        tap("Договор");
        // Saving a draft now lets the changed terms below turn it into a previous version.
        tap("Сохранить проект договора");
        tap("‹");
        tap("Уточнить место передачи и комплект");
        type("Место передачи", "ул");
        tap("Сохранить условия");
        shows("Укажите место передачи и комплект вещи.");
        type("Место передачи", "Москва, Тверская ул., 12, вход со двора");
        type("Фактический комплект", "Перфоратор, кейс, два бура");
        tap("Сохранить условия");
        shows("Согласованное место передачи: Москва, Тверская ул., 12, вход со двора", "Комплект: Перфоратор, кейс, два бура");
        tap("Договор");
        // The new terms make the saved draft the previous version and offer a new save.
        shows("Предыдущая версия", "[Сохранить проект договора]");
        // openWorkflow starts from the bottom bar, so the first order's pages are closed first.
        leave();
        openWorkflow(active);
        tap("Фотоакт возврата");
        // With differences marked, remarks are given and the act is closed by «Зафиксировать спор»
        // instead of «Подтвердить этап».
        tap("Есть расхождения с согласованным состоянием");
        type("Замечания", "Порван чехол, нет двух кольев.");
        saveAct("Палатка, колья");
        tap("Вещь, комплект и сохранённые снимки сверены.");
        tap("Зафиксировать спор");
        tap("Подтвердить");
        shows("Спор открыт.", "Есть расхождения", "Порван чехол");
        tap("‹");
        tap("‹");
        shows("Открыт спор: поддержка свяжется с обеими сторонами.");
    }

    @Test
    public void companyDocumentsListTheContractsOfItsPickupPoints() throws Exception {
        String order = order(ANNA, "L-1001", 1, 2, "signing"), other = order(ANNA, "L-1004", 1, 2, "signing");
        // The drafts are saved straight on the server, so no step of the workflow runs in the app.
        Workflow.saveDraft(Orders.orders.get(order));
        Workflow.saveDraft(Orders.orders.get(other));
        signIn("Сбер ID");
        tap("Документы компании");
        shows("ООО «Прокат Север» · Проект договора · ПВЗ на Тверской", "№ " + order);
        // The L-1004 order must not be among this company's documents.
        hides("№ " + other);
        tap("№ " + order);
        // The document opens as the company's draft, with consent still to give.
        shows("Договор аренды", "от имени ООО «Прокат Север»", "Проект · версия 1", "[Подтвердить согласие]");
    }
}
