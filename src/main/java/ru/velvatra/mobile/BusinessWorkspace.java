/*
 * Builds a native screen for the paid business tools, tied to an optional point id. load() fetches
 * one JSON snapshot from the account API on the network executor and stores it in data. The panel
 * is then redrawn as the home, partner, analytics or catalog screen, chosen by screen, and
 * switching screens clears the panel and re-renders from that cached snapshot. Bulk pause and CSV
 * export also run on the executor and report back on the UI thread, where every callback checks
 * visible() first so that late results are dropped. savedState() and show(JSONObject) round-trip
 * the point, area, screen, partner flag and any open partner applications.
 */
package ru.velvatra.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class BusinessWorkspace {
    private final MainActivity activity;
    private final String cookie;
    private final Executor network;
    /**
     * Supplied by the caller and checked in visible(); a false value makes every pending UI
     * callback return without touching the panel.
     */
    private final BooleanSupplier current;
    private NativePage page;
    private LinearLayout panel;
    private String point = "";
    /**
     * Last successful response; it stays null until the first load finishes, and every screen
     * method reads it, so screens can only be drawn from load's callback or after it.
     */
    private JSONObject data;
    /**
     * Keeps a second pause or export from starting while one is in flight; it is reset on the UI
     * thread when the request ends, even if the page is no longer visible.
     */
    private boolean busy;
    /**
     * Set when the web checkout is opened so that resumeAfterCheckout refetches once on return.
     */
    private boolean checkoutPending;
    private String screen = "home";
    private String area = "moskva";
    /**
     * Maps public_id to the listing version seen when the catalog was drawn; insertion order keeps
     * the pause payload in the order boxes were ticked. It is cleared whenever the checkboxes are
     * rebuilt.
     */
    private final LinkedHashMap<String, Integer> selected = new LinkedHashMap<>();
    private PartnerApplications applications;
    /**
     * Applications state held until the first load completes, then handed to a fresh
     * PartnerApplications and cleared.
     */
    private JSONObject restoredApplications;
    /**
     * When true, back on the partner screen closes the page instead of returning to home.
     */
    private boolean partnerRoot;

    BusinessWorkspace(MainActivity activity, String cookie, Executor network, BooleanSupplier current) {
        this.activity = activity; this.cookie = cookie; this.network = network; this.current = current;
    }

    /**
     * True only while the activity is alive, a page exists and is open, and the caller still
     * reports this workspace as current.
     */
    private boolean visible() {
        return !activity.isDestroyed() && page != null && page.isOpen() && current.getAsBoolean();
    }

    /**
     * Restores saved state before loading. An area outside the three known ids falls back to
     * moskva. screen is not checked here, but load() draws home for any value it does not
     * recognise.
     */
    void show(JSONObject state) {
        restoredApplications = state.optJSONObject("applications");
        partnerRoot = state.optBoolean("partnerRoot");
        screen = state.optString("screen", "home");
        area = List.of("moskva", "pudost", "chelyabinsk").contains(state.optString("area")) ? state.optString("area") : "moskva";
        show(state.optString("point"));
    }
    /**
     * Returns null when the page is not visible or the JSON cannot be built, so callers must treat
     * null as nothing to save.
     */
    JSONObject savedState() {
        if (!visible()) return null;
        try { return new JSONObject().put("point", point).put("area", area).put("screen", screen).put("partnerRoot", partnerRoot)
            .put("applications", applications == null ? null : applications.savedState()); }
        catch (Exception ignored) { return null; }
    }
    /**
     * A null point becomes empty, meaning no point. An id failing the pattern returns before any
     * field changes and opens no page. The pattern checks only length and characters, so 36 hex
     * digits and dashes in any order pass.
     */
    void show(String point) {
        if (point == null) point = "";
        // Only UUID-shaped point ids are accepted.
        if (!point.isEmpty() && !point.matches("[0-9a-fA-F-]{36}")) return;
        this.point = point;
        // Each call creates a new page. The close lambda reads the page field when clicked, not
        // when it was created.
        page = new NativePage(activity, "PRO и услуги", () -> page.close()); panel = page.body; load();
    }

    /**
     * Checkout happens on the website; the flag makes the next resume refetch status.
     */
    private void openCheckout() { checkoutPending = true; activity.openWebsite("/pro" + suffix()); }
    /**
     * Forwards the resume to any open applications first. The workspace reloads only if checkout
     * was opened from here and the page is visible, and clearing the flag stops later resumes from
     * refetching.
     */
    void resumeAfterCheckout() { if (applications != null) applications.resumeAfterCheckout(); if (checkoutPending && visible()) { checkoutPending = false; load(); } }
    /**
     * Adds the point query to both the API and the website paths; with no point the account-wide
     * view is used.
     */
    private String suffix() { return point.isEmpty() ? "" : "?point=" + point; }
    private void text(String value, int size, boolean bold) { activity.text(panel, value, size, 0xff101820, bold); }
    private void note(String value) { activity.text(panel, value, 13, 0xff5d6874, false); }

    /**
     * Shows a loading line, then fetches on the executor. The response is applied on the UI thread
     * only if the page is still visible. On failure it shows a retry action that calls load again.
     */
    private void load() {
        panel.removeAllViews(); text("Загружаем PRO и аналитику…", 18, true);
        network.execute(() -> {
            try {
                JSONObject response = activity.accountRequest("/api/mobile/business" + suffix(), cookie, false);
                activity.runOnUiThread(() -> {
                    if (!visible()) return;
                    // The old selection is dropped because the new snapshot may carry different
                    // ids or versions.
                    data = response; selected.clear();
                    // Analytics and catalog open only when the account is active; otherwise a
                    // saved analytics or catalog screen falls back to home. Partner is always
                    // allowed.
                    if (data.optBoolean("active") && screen.equals("analytics")) analytics();
                    else if (data.optBoolean("active") && screen.equals("catalog")) catalog();
                    else if (screen.equals("partner")) partner();
                    else home();
                    // The field is cleared before use, so a later reload does not reopen the
                    // restored applications.
                    JSONObject restored = restoredApplications; if (restored != null) { restoredApplications = null; applications = new PartnerApplications(activity, cookie, network, current); applications.show(restored); }
                });
            } catch (Exception error) { activity.runOnUiThread(() -> { if (!visible()) return; panel.removeAllViews(); text("Не удалось загрузить услуги", 22, true); note("Проверьте соединение и повторите попытку."); activity.action(panel, "Повторить", this::load); }); }
        });
    }

    /**
     * Checks the flags in a fixed order: pilot, then launching, then active. So a pilot point
     * shows the pilot text even when it also has an expiry.
     */
    private String status() {
        if (data.optBoolean("pilot")) return "PRO включён для пилотного ПВЗ";
        if (data.optBoolean("launching")) return "PRO включён на время подготовки точки";
        if (data.optBoolean("active")) {
            String until = data.optString("expiresAt");
            // The expiry instant is converted to the Moscow calendar day, so an instant after
            // 21:00 UTC shows as the following day. A missing or malformed expiresAt throws, and
            // the generic active text is shown instead.
            try { return "Действует до " + Instant.parse(until).atZone(ZoneId.of("Europe/Moscow")).toLocalDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")); }
            catch (Exception ignored) { return "PRO действует"; }
        }
        return "PRO пока не подключён";
    }

    /**
     * Back closes the page here. The tool actions appear only for active accounts, otherwise a
     * checkout action.
     */
    private void home() {
        screen = "home"; page.title("PRO и услуги"); page.backAction(page::close); panel.removeAllViews();
        text("VELVATRA PRO", 27, true); JSONObject point = data.optJSONObject("point"); note(point == null ? "Личный каталог" : point.optString("title"));
        text(status(), 17, true); text("1 990 ₽ / 30 дней", 22, true);
        note("Аналитика спроса, каталог, экспорт CSV и групповые действия. Публикации и продвижение оплачиваются отдельно.");
        if (data.optBoolean("active")) {
            activity.action(panel, "Аналитика спроса", true, this::analytics);
            activity.action(panel, "Управление каталогом", this::catalog);
            activity.action(panel, "Выгрузить каталог в CSV", this::export);
        } else {
            note("Базовая статистика собственных объявлений остаётся бесплатной.");
            activity.action(panel, "Подключить PRO", true, this::openCheckout);
        }
        text("Партнёрский ПВЗ «Впрокат»", 21, true); note("49 900 ₽ подключение и первые 30 дней после активации; далее 4 990 ₽ за точку на 30 дней. PRO включён. Помещение, оборудование, изготовление вывески и монтаж оплачиваются отдельно.");
        activity.action(panel, "Условия открытия ПВЗ", this::partner);
        activity.action(panel, "Обновить статус", this::load);
        note("Оплата PRO открывается на защищённой странице. Заявки на ПВЗ и основные инструменты работают в приложении.");
    }

    private void partner() {
        // Opened from home, back returns to home; opened as the root, it closes the page.
        screen = "partner"; page.title("Открыть ПВЗ"); page.backAction(partnerRoot ? page::close : this::home); panel.removeAllViews();
        text("Открыть ПВЗ «Впрокат»", 25, true); text("49 900 ₽ за подключение", 23, true);
        note("Первые 30 дней сопровождения начинаются после проверки готовности и активации. Далее 4 990 ₽ на 30 дней за точку.");
        for (String item : new String[] {"Проверка готовности и план оформления","Страница, QR и помощь с карточками в картах","Адаптация макетов вывески и материалов","Помощь с переносом до 100 товаров из готового списка","Обучение заявкам, выдаче, возврату и фотоактам"}) note("• " + item);
        note("На первом этапе принимаем заявки от ООО. Каждая точка согласуется и оплачивается отдельно. Публикации, продвижение, помещение и изготовление оформления оплачиваются отдельно. Карты сами определяют сроки и решение о публикации.");
        activity.action(panel, "Оставить бесплатную заявку", true, this::openApplications);
    }
    /**
     * Each tap creates a new instance and replaces the reference, so resumeAfterCheckout reaches
     * only the latest one.
     */
    private void openApplications() { applications = new PartnerApplications(activity, cookie, network, current); applications.show(); }

    /**
     * Renders the report for the current area from the cached snapshot. If the snapshot has no
     * analytics object, it offers a reload.
     */
    private void analytics() {
        screen = "analytics"; page.title("Аналитика спроса"); page.backAction(this::home); panel.removeAllViews();
        text("Аналитика спроса", 26, true); JSONObject analytics = data.optJSONObject("analytics");
        if (analytics == null) { note("Не удалось получить отчёт."); activity.action(panel, "Повторить", this::load); return; }
        LinearLayout tabs = new LinearLayout(activity); panel.addView(tabs);
        String[][] areas = {{"moskva","Москва"},{"pudost","Пудость"},{"chelyabinsk","Челябинск"}};
        // The button for the current area is disabled. Tapping another one sets area and redraws
        // from the cached data without a network call.
        for (String[] item : areas) { Button button = activity.action(tabs, item[1], () -> { area = item[0]; analytics(); }); button.setTextSize(12); button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); button.setEnabled(!area.equals(item[0])); }
        text("Спрос в поиске", 20, true); JSONArray search = analytics.optJSONArray("search"); boolean searchFound = false;
        if (search != null) for (int index = 0; index < search.length(); index++) {
            // Rows for other areas are skipped. searchFound is set before the points check, so an
            // area whose rows have no points shows neither a chart nor the empty note.
            JSONObject row = search.optJSONObject(index); if (row == null || !area.equals(row.optString("area"))) continue; searchFound = true; JSONArray points = row.optJSONArray("points"); if (points == null || points.length() == 0) continue;
            // The range is taken from the first and last points in the order the server sent them.
            text(row.optString("phrase"), 17, true); note(points.optJSONObject(0).optString("date") + " — " + points.optJSONObject(points.length()-1).optString("date"));
            // maximum starts at 1 so the weight division below never divides by zero. With all
            // counts 0, every bar gets weight 0.
            long total = 0, maximum = 1; for (int i = 0; i < points.length(); i++) { long count = points.optJSONObject(i).optLong("count",0); total += count; maximum = Math.max(maximum, count); }
            text(String.format(new Locale("ru"), "%,d запросов за период", total), 18, true);
            for (int i = 0; i < points.length(); i++) {
                JSONObject day = points.optJSONObject(i); String date = day.optString("date"); long count = day.optLong("count",0);
                LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER_VERTICAL);
                // For strings of at least seven characters, characters 5–6 and 0–3 are shown as
                // month.year. Shorter dates are shown unchanged.
                TextView label = new TextView(activity); label.setText(date.length()>=7 ? date.substring(5,7)+"."+date.substring(0,4) : date); label.setTextSize(12); label.setTextColor(0xff5d6874); line.addView(label, new LinearLayout.LayoutParams(activity.dp(65), activity.dp(29)));
                // The bar gets weight count/maximum and an empty spacer takes the rest. With count
                // 25 and maximum 100, the bar fills 0.25 of the track, and the largest count fills
                // it all.
                LinearLayout track = new LinearLayout(activity); track.setGravity(Gravity.CENTER_VERTICAL); LinearLayout bar = new LinearLayout(activity); bar.setBackgroundColor(0xff1457ff); float weight = count / (float) maximum; track.addView(bar, new LinearLayout.LayoutParams(0, activity.dp(8), weight)); track.addView(new LinearLayout(activity), new LinearLayout.LayoutParams(0, 1, 1 - weight)); line.addView(track, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // A null count reads as 0 for the total and the bar, but is shown as a dash.
                TextView value = new TextView(activity); value.setText(day.isNull("count") ? "—" : String.valueOf(count)); value.setTextSize(12); value.setTextColor(0xff101820); value.setGravity(Gravity.END); line.addView(value, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(29))); panel.addView(line);
            }
        }
        if (!searchFound) note("В этой выборке данные поискового спроса пока не собраны.");
        text("Поиски на VELVATRA", 20, true); note("За последние 30 дней. Показываем темы, набравшие не менее пяти поисков.");
        JSONArray internal = analytics.optJSONArray("internal"); boolean internalFound = false;
        // Internal search rows are filtered by area the same way; each matching row becomes one
        // text line.
        if (internal != null) for (int index = 0; index < internal.length(); index++) { JSONObject row = internal.optJSONObject(index); if (row != null && area.equals(row.optString("area"))) { internalFound = true; text(row.optString("label","Тема поиска") + ": " + row.optInt("searches"), 15, false); } }
        if (!internalFound) note("Пока недостаточно поисков для отчёта.");
        note("Методика: внешний поисковый спрос — Яндекс Wordstat, внутренний — поиск на VELVATRA. Период указан в каждой выборке. Поисковые запросы не равны заявкам или уникальным людям и не гарантируют доход.");
    }

    private void catalog() {
        // Redrawing rebuilds every checkbox unticked, so the selection is cleared to match.
        screen = "catalog"; page.title("Каталог PRO"); page.backAction(this::home); panel.removeAllViews(); selected.clear();
        text("Управление каталогом", 25, true); note("Выберите опубликованные объявления, которые нужно приостановить. Действие потребует подтверждения.");
        // At most the first 100 listings are drawn; the note at the end points to the CSV for the
        // rest.
        JSONArray catalog = data.optJSONArray("catalog"); int max = catalog == null ? 0 : Math.min(catalog.length(), 100);
        activity.action(panel, "Приостановить выбранные", true, this::pause);
        for (int index = 0; index < max; index++) {
            JSONObject item = catalog.optJSONObject(index); if (item == null) continue; String id = item.optString("public_id"); String status = item.optString("status");
            CheckBox box = new CheckBox(activity); box.setText(item.optString("title") + "\n" + item.optInt("price_per_day") + " ₽ / сутки");
            // Only listings in published or moderation status can be ticked; the others are shown
            // disabled.
            box.setTextSize(15); box.setTextColor(0xff101820); box.setPadding(0,activity.dp(8),0,activity.dp(8)); box.setEnabled(status.equals("published") || status.equals("moderation"));
            // The version captured when the box was drawn is what the pause request sends for that
            // id.
            box.setOnCheckedChangeListener((view,checked) -> { if (checked) selected.put(id,item.optInt("version")); else selected.remove(id); }); panel.addView(box);
        }
        if (max == 0) note("В выбранном каталоге пока нет объявлений."); if (catalog != null && catalog.length()>100) note("На экране первые 100 товаров. Полный каталог доступен в выгрузке CSV.");
    }

    private void pause() {
        // Also returns early while another request is running, showing the same prompt.
        if (busy || selected.isEmpty()) { Toast.makeText(activity, "Выберите объявления", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(activity).setTitle("Приостановить объявления?").setMessage("Выбрано: "+selected.size()+". Текущие аренды сохранятся.").setNegativeButton("Отмена",null).setPositiveButton("Приостановить",(dialog,which)->{
            // Checked again on confirmation, because a request may have started or the page closed
            // while the dialog was open.
            if (busy || !visible()) return; busy=true; JSONArray items=new JSONArray();
            // pointId is added only when a point is set; otherwise the request carries just the
            // confirmed items.
            try { for (Map.Entry<String,Integer> entry : selected.entrySet()) items.put(new JSONObject().put("id",entry.getKey()).put("version",entry.getValue())); JSONObject payload=new JSONObject().put("confirmed",true).put("items",items); if (!point.isEmpty()) payload.put("pointId",point);
            // A failure shows the mapped error message. Success reloads, which also clears the
            // selection.
            network.execute(()->{ String fault=null; try { activity.accountRequest("/api/business/bulk-pause",cookie,"POST",payload); } catch (Exception error) { fault=MainActivity.requestFailure(error,"Не удалось выполнить действие. Изменения не подтверждены."); } String message=fault; activity.runOnUiThread(()->{ busy=false; if (!visible()) return; if (message!=null) new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Закрыть",null).show(); else { Toast.makeText(activity,"Объявления приостановлены",Toast.LENGTH_SHORT).show(); load(); } }); });
            } catch (Exception ignored) { busy=false; }
        }).show();
    }

    /**
     * Downloads the CSV with a plain connection because the body is written to a file rather than
     * parsed as JSON.
     */
    private void export() {
        if (busy) return; busy = true; network.execute(() -> {
            File file = null; String error = null; HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(BuildConfig.API_ORIGIN + "/api/business/export" + suffix()).openConnection();
                // Redirects are not followed, so any redirect counts as a non-200 response and is
                // reported as a failure.
                connection.setRequestProperty("Cookie", cookie); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(15000);
                if (connection.getResponseCode() != 200) throw new Exception("Не удалось получить выгрузку. Проверьте срок PRO.");
                // The file goes into a business subfolder of the cache, which is created if
                // missing.
                File directory = new File(activity.getCacheDir(), "business"); if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("Не удалось сохранить файл.");
                // A random name means repeated exports never overwrite a file that an earlier
                // share may still be reading.
                file = new File(directory, "velvatra-catalog-" + UUID.randomUUID() + ".csv");
                // Copies the body in 8 KB chunks; both streams are closed even if the copy fails.
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file)) { byte[] buffer = new byte[8192]; for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read); }
            } catch (Exception failure) { error = MainActivity.requestFailure(failure,"Не удалось выполнить действие. Изменения не подтверждены."); }
            finally { if (connection != null) connection.disconnect(); }
            // The FileProvider authority is the application id plus .updates, so that provider's
            // paths must cover the cache business folder. The read grant lets the chosen app open
            // the file.
            String message=error; File result=file; activity.runOnUiThread(()->{ busy=false; if (!visible()) return; if (message != null) new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Закрыть",null).show(); else { Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".updates", result); Intent intent = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(Intent.createChooser(intent, "Выгрузка каталога")); } });
        });
    }
}
