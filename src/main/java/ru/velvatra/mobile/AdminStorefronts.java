/*
 * Builds an admin dialog that lists storefronts (pickup points), shows one in detail, and submits
 * a decision to hide or restore its page through one JSON endpoint. show creates the dialog and
 * its scrollable panel, then list loads a page of rows. Each row opens detail, which can open
 * decision's confirmation form. Every screen is drawn into the one shared panel after reset bumps
 * generation. request runs on the network executor and posts back to the UI thread, dropping
 * results once the dialog is gone or the screen has changed. show must run first, because it
 * assigns panel and dialog.
 */
package ru.velvatra.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdminStorefronts {
    private static final String API = "/api/mobile/admin/storefronts";
    private final MainActivity activity;
    private final String cookie;
    private final Executor network;
    private final BooleanSupplier current;
    private AlertDialog dialog;
    private LinearLayout panel;
    /**
     * Incremented by every reset; request captures it, so one rebuild makes every earlier pending
     * callback stale.
     */
    private int generation;
    /**
     * True only while decision's save is in flight; request returns without sending anything while
     * it is set.
     */
    private boolean busy;

    AdminStorefronts(
            MainActivity activity, String cookie, Executor network, BooleanSupplier current) {
        this.activity = activity;
        this.cookie = cookie;
        this.network = network;
        this.current = current;
    }

    void show() {
        panel = activity.column();
        panel.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(18));
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(panel);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("ПВЗ и витрины")
                .setView(scroller)
                .setNegativeButton("Закрыть", null)
                .show();
        // Initial screen: offset 0, empty query and the "all" filter.
        list(0, "", "all");
    }

    private boolean visible() {
        // All three must hold: the activity is alive, the dialog is still open, and the supplied
        // check still reports true.
        return !activity.isDestroyed() && dialog.isShowing() && current.getAsBoolean();
    }

    private void reset(String title, Runnable back) {
        // Bumped before clearing, so a response for the previous screen fails the generation
        // comparison in request.
        generation++;
        panel.removeAllViews();
        if (back != null) activity.action(panel, "← Назад", back);
        activity.text(panel, title, 22, 0xff101820, true);
    }
    private void text(String value) { activity.text(panel, value, 15, 0xff101820, false); }
    private void note(String value) { activity.text(panel, value, 13, 0xff5d6874, false); }

    private void request(String suffix, JSONObject body, Consumer<JSONObject> success) {
        // While a save is running the call is dropped with no callback, so the screen just drawn
        // by reset gets no rows.
        if (busy) return;
        // Responses that arrive after the panel was rebuilt are dropped.
        int requestGeneration = generation;
        network.execute(() -> {
            JSONObject result = null;
            String message = null;
            try {
                // The third argument says whether a body is sent; list and detail always pass
                // null, so it is false for them.
                result = activity.accountRequest(API + suffix, cookie, body != null, body);
            } catch (Exception error) { message = error.getMessage(); }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            JSONObject data = result; String errorText = message;
            activity.runOnUiThread(() -> {
                if (!visible() || requestGeneration != generation) return;
                // The error text is appended below whatever the screen already shows; the fixed
                // message is used when the exception had no message.
                if (data == null) { text(errorText == null ? "Не удалось загрузить ПВЗ. Обновите раздел." : errorText); return; }
                success.accept(data);
            });
        });
    }

    /**
     * held outranks visible, so a held store reads as hidden by the admin whatever visible says.
     */
    private static String status(JSONObject store) {
        if (store.optBoolean("held")) return "Скрыта администратором";
        return store.optBoolean("visible") ? "Показывается" : "Не показывается";
    }

    private void list(int offset, String query, String mode) {
        reset("ПВЗ и витрины", null);
        EditText search = new EditText(activity);
        search.setHint("Название, город, компания или ИНН");
        search.setText(query);
        search.setSingleLine(true);
        search.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        panel.addView(search);
        // A search trims the typed text, keeps the current filter and restarts at offset 0.
        activity.action(panel, "Найти ПВЗ", () -> list(0, search.getText().toString().trim(), mode));
        LinearLayout filters = new LinearLayout(activity);
        panel.addView(filters);
        String[][] options = { {"Все", "all"}, {"Видны", "visible"}, {"Скрыты админом", "held"} };
        for (String[] option : options) {
            // Filter buttons reuse the query this screen was built with, not the text being typed,
            // and restart at offset 0. A width of 0 with weight 1 gives each of the three buttons
            // an equal share of the row.
            activity.action(filters, option[0], () -> list(0, query, option[1]))
                    .setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        activity.action(panel, "Обновить", () -> list(offset, query, mode));
        // Only the query is encoded; offset and mode come from this class. For example, offset 25,
        // query "a b" and mode held give "?offset=25&q=a%20b&filter=held".
        request("?offset=" + offset + "&q=" + Uri.encode(query) + "&filter=" + mode, null, data -> {
            JSONArray rows = data.optJSONArray("items");
            // A missing or empty array shows a notice; the loop condition also guards against
            // null.
            if (rows == null || rows.length() == 0) text("По этому запросу витрин нет.");
            for (int index = 0; rows != null && index < rows.length(); index++) {
                JSONObject store = rows.optJSONObject(index); if (store == null) continue;
                String id = store.optString("id");
                note(status(store) + " · " + store.optString("city"));
                // The back action rebuilds this same page with the same offset, query and filter.
                activity.action(panel, store.optString("title"), () -> detail(id, () -> list(offset, query, mode)));
                text(store.optString("company_name"));
                note("Управляющий: " + store.optString("manager") + "\nДиректор: " + store.optString("director"));
            }
            // Paging steps by 25. From offset 10 the previous button goes to max(0, -15) = 0.
            if (offset > 0) activity.action(panel, "Предыдущие ПВЗ", () -> list(Math.max(0, offset - 25), query, mode));
            if (data.optBoolean("more")) activity.action(panel, "Следующие ПВЗ", () -> list(offset + 25, query, mode));
        });
    }

    private void detail(String id, Runnable back) {
        // Accepts exactly 36 hex digits or hyphens; anything else returns before the panel is
        // touched.
        if (!id.matches("[a-fA-F0-9-]{36}")) return;
        // The loading title is replaced by the second reset once data arrives. That reset bumps
        // generation again, which is harmless because the callback has already passed its check.
        reset("Загружаем ПВЗ…", back);
        activity.action(panel, "Обновить", () -> detail(id, back));
        request("?id=" + id, null, data -> {
            JSONObject store = data.optJSONObject("store");
            if (store == null) { text("ПВЗ не найден."); return; }
            // This clears the loading screen, including its refresh button, which is why another
            // one is added at the end.
            reset(store.optString("title"), back);
            text(status(store));
            text(store.optString("company_name") + " · ИНН " + store.optString("company_inn"));
            note(store.optString("city"));
            if (store.optBoolean("held")) text("Причина: " + store.optString("reason"));
            text("Управляющий: " + store.optString("manager")); text("Директор: " + store.optString("director"));
            text("Выдача: " + (store.optString("public_address").isBlank() ? "По договорённости" : store.optString("public_address")));
            text(store.optString("pickup_hours")); text(store.optString("summary")); text(store.optString("description"));
            note("Версия страницы: " + store.optInt("version"));
            JSONObject traffic = data.optJSONObject("traffic"); JSONObject orders = data.optJSONObject("orders");
            if (traffic != null) {
                note("Объявления управляющего · 30 дней, с разрешённой аналитикой");
                text("Показы: " + traffic.optInt("impressions") + " · Просмотры: " + traffic.optInt("views") + " · Браузеры: " + traffic.optInt("visitors"));
            }
            if (orders != null) text("Заказов от ПВЗ за всё время: " + orders.optInt("total") + " · Завершено: " + orders.optInt("completed"));
            JSONArray reviews = data.optJSONArray("reviews");
            if (reviews == null || reviews.length() == 0) note("Отзывов по завершённым арендам пока нет.");
            else for (int index = 0; index < reviews.length(); index++) {
                JSONObject review = reviews.optJSONObject(index); if (review != null) note("Отзывы · " + reviewStatus(review.optString("status")) + ": " + review.optInt("count"));
            }
            if (store.optBoolean("visible")) {
                String slug = store.optString("slug");
                // The slug must be lowercase letters or digits in groups joined by single hyphens.
                // "abc-12" passes; "-abc" and "a--b" fail, and then no button is shown.
                if (slug.matches("[a-z0-9]+(?:-[a-z0-9]+)*")) activity.action(panel, "Публичная страница и отзывы", () -> activity.openWebsite("/prokaty/" + slug));
            }
            // The label follows held. decision gets this store object, whose id and version are
            // sent back with the save.
            if (data.optBoolean("canModerate")) activity.action(panel, store.optBoolean("held") ? "Повторная проверка страницы" : "Скрыть страницу ПВЗ", () -> decision(store, back));
            else note("Для решений подключите одновременно работу с клиентами и модерацию.");
            JSONArray history = data.optJSONArray("history");
            if (history != null && history.length() > 0) {
                activity.text(panel, "История решений", 20, 0xff101820, true);
                for (int index = 0; index < history.length(); index++) {
                    JSONObject item = history.optJSONObject(index); if (item == null) continue;
                    // Any action ending in "hidden" is shown as hidden; every other value is shown
                    // as the limit being lifted.
                    note(item.optString("created_at")); text(item.optString("action").endsWith("hidden") ? "Страница скрыта" : "Ограничение снято");
                    text(item.optString("reason"));
                }
            }
            activity.action(panel, "Обновить", () -> detail(id, back));
        });
    }

    private static String reviewStatus(String value) {
        if (value.equals("published")) return "со статусом «Опубликован»";
        if (value.equals("pending")) return "на модерации";
        // Every value other than the two known ones, including an empty one, is reported as
        // rejected.
        return "отклонены";
    }

    private void decision(JSONObject store, Runnable back) {
        // A held store gets the restore form; any other store gets the hide form.
        boolean restore = store.optBoolean("held");
        LinearLayout form = activity.column();
        form.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(12));
        activity.text(form, "Действие относится к странице ПВЗ и её превью. Объявления, аренды, договоры и роли участников сохраняются.", 14, 0xff101820, false);
        EditText reason = new EditText(activity); reason.setHint("Причина для управляющего и директора"); reason.setMinLines(2); reason.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) }); form.addView(reason);
        CheckBox reviewed = new CheckBox(activity); reviewed.setText("Проверил актуальные описание, адрес и условия выдачи ПВЗ");
        // The checkbox always exists but is added only for restore, so a hide request always sends
        // reviewed as false.
        if (restore) form.addView(reviewed);
        ScrollView scroller = new ScrollView(activity); scroller.addView(form);
        AlertDialog confirmation = new AlertDialog.Builder(activity)
                .setTitle(restore ? "Повторная проверка" : "Скрыть страницу ПВЗ")
                .setView(scroller).setNegativeButton("Отмена", null)
                .setPositiveButton(restore ? "Снять ограничение" : "Скрыть страницу", null).create();
        // The buttons exist only after show. The positive listener is replaced here so a failed
        // check leaves the dialog open instead of dismissing it.
        confirmation.show();
        confirmation.setCanceledOnTouchOutside(false);
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (busy) return;
            String text = reason.getText().toString().trim();
            // The reason is checked after trimming: "  short one  " becomes 9 characters and is
            // refused.
            if (text.length() < 10) { reason.setError("Причина — от 10 символов"); return; }
            if (restore && !reviewed.isChecked()) { reviewed.setError("Подтвердите повторную проверку"); return; }
            JSONObject body = new JSONObject();
            // getString and getInt throw if id or version is missing, and the form then stays open
            // with nothing sent.
            try { body.put("id", store.getString("id")).put("version", store.getInt("version")).put("action", restore ? "restore" : "hide").put("reason", text).put("reviewed", reviewed.isChecked()); } catch (Exception ignored) { return; }
            // Both dialogs are locked and busy is set, so there can be no second submit, close or
            // navigation request until the save returns.
            busy = true; confirmation.setCancelable(false); confirmation.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); confirmation.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false); dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false); dialog.setCancelable(false);
            network.execute(() -> {
                String message = null;
                // The response body is ignored; only an exception counts as failure, and a blank
                // message gets a fallback.
                try { activity.accountRequest(API, cookie, true, body); } catch (Exception error) { message = error.getMessage(); if (message == null || message.isBlank()) message = "Не удалось сохранить решение. Проверьте вход и обновите ПВЗ."; }
                String errorText = message;
                activity.runOnUiThread(() -> {
                    // busy is cleared before the visibility check so it is never left set when the
                    // rest of the UI is not updated.
                    busy = false; if (!visible()) return;
                    confirmation.setCancelable(true); confirmation.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); confirmation.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true); dialog.setCancelable(true); dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                    // On success the detail view is reloaded with the same back action, so the new
                    // status and version show.
                    if (errorText == null) { confirmation.dismiss(); detail(store.optString("id"), back); }
                    else { reason.setError(errorText); Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show(); }
                });
            });
        });
    }
}
