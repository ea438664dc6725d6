package ru.velvatra.mobile;

import android.app.Activity;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * One thread runs every request in submission order, so an earlier response can never
     * overwrite a later one on screen.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);
    private String session;

    private static class SessionExpired extends IOException {
        SessionExpired() {
            super("Сессия завершена. Вернитесь в профиль и войдите ещё раз.");
        }
    }

    private final class MobileAdminDialog {
        /**
         * This is the session at the moment the dialog opened. Comparing it with the current
         * session later drops replies that arrive after a logout or a new login.
         */
        private final String cookie = session;
        private NativePage page;
        private LinearLayout panel;

        private void requestModeration(String path, JSONObject body, BiConsumer<JSONObject, String> callback) {
            requestAdmin("/api/mobile/admin/moderation" + path, body, callback);
        }

        // Results reach the callback only while the page is open and the session has not changed.
        private void requestAdmin(String path, JSONObject body, BiConsumer<JSONObject, String> callback) {
            network.execute(() -> {
                JSONObject data = null;
                // This default survives only when SessionExpired is caught, because success sets
                // error to null. A session failure therefore shows this text, not the exception's
                // own message.
                String error = "Сессия истекла. Войдите заново.";
                try {
                    data = accountRequest(path, cookie, body != null, body);
                    error = null;
                } catch (SessionExpired ignored) {
                } catch (Exception exception) {
                    // Only IOException messages reach the user. Any other failure, or an
                    // IOException with a null message, gets the generic text.
                    error = exception instanceof IOException && exception.getMessage() != null
                            ? exception.getMessage() : "Не удалось загрузить раздел управления.";
                }
                // These are effectively final copies so the UI lambda can capture them.
                JSONObject result = data;
                String message = error;
                runOnUiThread(() -> {
                    // The callback is skipped entirely, not sent an error, if the activity is
                    // gone, the page is closed or the session changed.
                    if (!isDestroyed() && page.isOpen() && cookie.equals(session)) callback.accept(result, message);
                });
            });
        }

        private void operationsList(String section, int offset, String query, boolean attentionOnly, String clientId) {
            panel.removeAllViews();
            text(panel, "Загружаем…", 15, 0xff5d6874, false);
            // Optional filters are appended only when set, so the query never carries empty mode
            // or id keys.
            String review = attentionOnly ? "&mode=attention" : "";
            String detail = clientId == null ? "" : "&id=" + Uri.encode(clientId);
            requestAdmin("/api/mobile/admin/operations?section=" + section + "&offset=" + offset + "&q="
                    + Uri.encode(query) + review + detail, null, (data, error) -> {
                panel.removeAllViews();
                // From one client's rentals, back goes to the first page of clients with the same
                // search text. From a list, back goes to the summary.
                Runnable back = clientId == null ? () -> load(null) : () -> operationsList("clients", 0, query, false, null);
                action(panel, clientId == null ? "← Сводка" : "← К клиентам", back);
                if (error != null) {
                    text(panel, error, 15, 0xff101820, false);
                    action(panel, "Повторить", () -> operationsList(section, offset, query, attentionOnly, clientId));
                    return;
                }
                boolean clients = "clients".equals(section);
                if (clientId == null) {
                    text(panel, clients ? "Клиенты" : "Аренды", 22, 0xff101820, true);
                    EditText search = new EditText(MainActivity.this);
                    search.setSingleLine();
                    search.setText(query);
                    search.setHint(clients ? "Имя или город" : "Номер, вещь или участник");
                    search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    panel.addView(search, new LinearLayout.LayoutParams(-1, -2));
                    if (!clients) {
                        CheckBox attention = new CheckBox(MainActivity.this);
                        attention.setText("Требуют внимания");
                        attention.setChecked(attentionOnly);
                        // Toggling the box restarts at offset 0 with whatever is typed now, even
                        // if it was never submitted.
                        attention.setOnCheckedChangeListener((button, checked) -> operationsList(section, 0,
                                search.getText().toString(), checked, null));
                        panel.addView(attention);
                    }
                    // The attention filter comes from the last load, not from the box, though the
                    // box reloads on every change anyway.
                    action(panel, "Найти", true, () -> operationsList(section, 0, search.getText().toString(), attentionOnly, null));
                } else {
                    JSONObject client = data.optJSONObject("client");
                    if (client != null) {
                        text(panel, client.optString("name"), 22, 0xff101820, true);
                        // isNull is true both for a missing key and for JSON null, so no empty
                        // city line appears.
                        if (!client.isNull("city")) text(panel, client.optString("city"), 15, 0xff5d6874, false);
                        text(panel, client.optBoolean("registered") ? "Профиль заполнен" : "Профиль требует заполнения", 15, 0xff101820, false);
                        text(panel, "Аренды клиента", 18, 0xff101820, true);
                    }
                }
                JSONArray items = data.optJSONArray("items");
                if (items == null || items.length() == 0) text(panel, "По этим условиям ничего не найдено.", 15, 0xff5d6874, false);
                for (int count = 0; items != null && count < items.length(); count++) {
                    JSONObject item = items.optJSONObject(count);
                    // Entries that are not objects are skipped silently.
                    if (item == null) continue;
                    String identifier = item.optString("id");
                    if (clients && clientId == null) {
                        action(panel, item.optString("name") + (item.isNull("city") ? "" : " · " + item.optString("city")),
                                () -> operationsList("clients", 0, query, false, identifier));
                    } else {
                        action(panel, item.optString("title") + "\n" + item.optString("label") + " · " + identifier,
                                () -> showOperationsRental(identifier, () -> operationsList(section, offset, query, attentionOnly, clientId)));
                    }
                }
                // Pages are 25 items. The previous offset is clamped at zero: 50 gives 25, 10
                // gives 0.
                if (offset > 0) action(panel, "Предыдущая страница",
                        () -> operationsList(section, Math.max(0, offset - 25), query, attentionOnly, clientId));
                // The server decides whether a next page exists. The client never counts items.
                if (data.optBoolean("more")) action(panel, "Следующая страница",
                        () -> operationsList(section, offset + 25, query, attentionOnly, clientId));
            });
        }

        private void showOperationsRental(String identifier, Runnable back) {
            panel.removeAllViews();
            text(panel, "Загружаем аренду…", 15, 0xff5d6874, false);
            requestAdmin("/api/mobile/admin/operations?section=rentals&id=" + Uri.encode(identifier), null, (data, error) -> {
                panel.removeAllViews();
                action(panel, "← К списку", back);
                if (error != null) {
                    text(panel, error, 15, 0xff101820, false);
                    return;
                }
                JSONObject rental = data.optJSONObject("rental");
                // Without a rental object only the back button is shown.
                if (rental == null) return;
                text(panel, rental.optString("title"), 22, 0xff101820, true);
                text(panel, "№ " + identifier + " · " + rental.optString("label"), 15, 0xff101820, false);
                text(panel, "Владелец: " + rental.optString("owner"), 15, 0xff101820, false);
                text(panel, "Арендатор: " + rental.optString("renter"), 15, 0xff101820, false);
                text(panel, "Город: " + rental.optString("city"), 15, 0xff101820, false);
                text(panel, "Начало: " + operationDate(rental.optString("startsAt")), 15, 0xff101820, false);
                text(panel, "Возврат: " + operationDate(rental.optString("endsAt")), 15, 0xff101820, false);
                // optInt yields 0 for a missing or non-numeric value, so absent data reads as zero
                // days or rubles.
                text(panel, "Срок: " + rental.optInt("days") + " сут.", 15, 0xff101820, false);
                text(panel, "Итого: " + rental.optInt("total") + " ₽", 15, 0xff101820, false);
            });
        }

        private void showPairing(boolean rejectedCode) {
            text(panel, "Подключить телефон", 20, 0xff101820, true);
            text(panel, "На компьютере откройте админку «Впрокат» → «Подключить телефон к админке». Наведите камеру телефона на QR-код и откройте приложение по ссылке. Или введите код ниже.", 15, 0xff5d6874, false);
            text(panel, "Код доступа", 14, 0xff101820, true);
            EditText manualCode = new EditText(MainActivity.this);
            manualCode.setId(View.generateViewId());
            // This labels the text view added just above. Any view inserted between them would get
            // the label instead.
            panel.getChildAt(panel.getChildCount() - 1).setLabelFor(manualCode.getId());
            manualCode.setSingleLine(true);
            manualCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The filter limits raw input to 12 characters, spaces included, so padded input can
            // be cut off before trim runs.
            manualCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            manualCode.setPadding(dp(12), dp(10), dp(12), dp(10));
            manualCode.setBackground(fieldBackground());
            panel.addView(manualCode, new LinearLayout.LayoutParams(-1, -2));
            manualCode.setFocusableInTouchMode(true);
            manualCode.setOnClickListener(focused -> {
                manualCode.requestFocus();
                // Posting defers showSoftInput until focus has settled on the field. Otherwise the
                // keyboard request can be ignored.
                manualCode.post(() -> getSystemService(InputMethodManager.class).showSoftInput(manualCode,
                        InputMethodManager.SHOW_IMPLICIT));
            });
            if (rejectedCode) text(panel, "Код не подошёл. Получите новый в админке.", 14, 0xff922c31, false);
            action(panel, "Подключить", true, () -> {
                String code = manualCode.getText().toString().trim();
                // The code must be exactly 12 hex digits after trimming, in either case.
                if (!code.matches("[a-fA-F0-9]{12}")) { manualCode.setError("Нужен код из 12 символов"); return; }
                getSystemService(InputMethodManager.class).hideSoftInputFromWindow(manualCode.getWindowToken(), 0);
                // Summary refreshes elsewhere call load with null. Only pairing passes a code.
                load(code);
            });
        }

        private void showOverview(final JSONObject data) {
            page.title("Управление площадкой");
            page.backAction(() -> page.close());
            refreshInAppNotices();
            final int moderation = data.optInt("moderation");
            if (data.optBoolean("can_moderate")) action(panel, "Очередь модерации · " + moderation,
                    true, () -> loadQueue(0, null));
            else action(panel, "Подключить модерацию", true, () -> { panel.removeAllViews();
                action(panel, "← Сводка", () -> load(null));
                text(panel, "При получении кода отметьте «Разрешить проверять и модерировать объявления».", 15, 0xff101820, false);
                showPairing(false); });
            if (data.optBoolean("can_manage")) {
                action(panel, "Поддержка · " + data.optInt("support"), () -> new MobileSupport(MainActivity.this, cookie, true, null,
                        network, photoNetwork, () -> cookie.equals(session)).show());
                action(panel, "Аренды", () -> operationsList("rentals", 0, "", true, null));
                action(panel, "Клиенты", () -> operationsList("clients", 0, "", false, null));
                action(panel, "ПВЗ и витрины", () -> new AdminStorefronts(MainActivity.this, cookie, network,
                        () -> cookie.equals(session)).show());
                action(panel, "Регистрации и заявки", () -> showOperationsAnalytics(7));
            } else {
                action(panel, "Подключить работу с клиентами", () -> { panel.removeAllViews();
                    action(panel, "← Сводка", () -> load(null));
                    text(panel, "При получении кода отметьте «Разрешить работу с клиентами, арендой и поддержкой».", 15, 0xff101820, false);
                    showPairing(false); });
            }
            text(panel, "Сводка площадки", 20, 0xff101820, true);
            text(panel, "Сегодня и за последние 7 дней по Москве", 14, 0xff5d6874, false);
            final String[][] metrics = {{"today", "Новые аккаунты сегодня"}, {"week", "Новые аккаунты за 7 дней"},
                    {"active", "Активные аккаунты с заполненным профилем"}, {"requests", "Заявки на аренду сегодня"},
                    {"moderation", "Объявления на модерации"}, {"support", "Открытые обращения в поддержку"}};
            // Missing metrics display as 0 rather than being hidden.
            for (String[] metric : metrics) text(panel, metric[1] + " · " + data.optInt(metric[0]), 16, 0xff101820, false);
            action(panel, "Обновить", () -> load(null));
        }
    }

}
