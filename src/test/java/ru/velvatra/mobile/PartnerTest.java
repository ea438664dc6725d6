/*
 * Partner pickup point applications: a new form is sent only after its checks pass, and an
 * approved one opens its terms in the browser and is checked again on return.
 */
package ru.velvatra.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import ru.velvatra.stubs.Device;
import ru.velvatra.stubs.Screen;

public class PartnerTest extends AppCase {
    @Test
    public void sendsAFreeApplicationOnceTheFormChecksPass() throws Exception {
        signIn("Сбер ID");
        tap("Открыть партнёрский ПВЗ");
        tap("Оставить бесплатную заявку");
        shows("Заявок пока нет.");
        tap("Заполнить заявку на ПВЗ");
        type("Название ООО", "ООО «Ромашка»");
        type("ИНН ООО", "16550012");
        type("Город", "Казань");
        type("Предполагаемый адрес выдачи", "ул. Баумана, 10");
        type("Помещение, оборудование и опыт проката", "Склад");
        tap("Отправить заявку без оплаты");
        // An 8-digit ИНН is refused, since 10 digits are needed.
        shows("поле «ИНН ООО»: 16550012 (ошибка: Нужно 10 цифр)");
        type("ИНН ООО", "1655001234");
        tap("Отправить заявку без оплаты");
        // The description then fails for being under 20 characters.
        shows("(ошибка: Не менее 20 символов)");
        type("Помещение, оборудование и опыт проката", "Склад 40 м² у метро, стеллажи, три года проката инструмента");
        // Leaving a filled form asks whether to keep a draft; continuing keeps the typed values.
        tap("‹");
        shows("Сохранить черновик?");
        tap("Продолжить заполнение");
        tap("Отправить заявку без оплаты");
        // Without payment, the terms link stays hidden.
        shows("Заявка отправлена. Оплата не списывалась", "ООО «Ромашка»", "Казань", "На рассмотрении");
        hides("Условия и оплата заявки");
    }

    @Test
    public void approvedApplicationOpensItsTermsAndIsRecheckedOnReturn() throws Exception {
        signIn("Яндекс ID");
        tap("Открыть партнёрский ПВЗ");
        tap("Оставить бесплатную заявку");
        shows("ООО «Точка Юг»", "Условия согласованы", "Помещение подходит. Условия подключения — на странице заявки.");
        tap("Условия и оплата заявки");
        assertTrue(Device.browser(app).contains("/otkryt-pvz#application-5b7d9f1a-2c4e-4a6b-8d0f-1a3c5e7b9d45 — ответ 200"));
        // Device.comeBack returns to the app, which must recheck the status and say so.
        Device.comeBack(app);
        Screen.settle();
        shows("Проверяем статус заявки после возврата.", "Условия согласованы");
    }
}
