/*
 * Shows the in-app notifications page. show opens a NativePage and starts a load, and update swaps
 * in a fresh NoticeSnapshot and reloads only while the page is still open. Each load first renders
 * a placeholder, then fetches the list on the io executor and renders the result on the UI thread.
 * A generation counter discards stale responses. Admin task rows come from the snapshot and
 * personal items from the fetched list, and marking an item read triggers another load.
 */
package ru.velvatra.mobile;

import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationCenter {
    private final MainActivity activity;
    private final String cookie;
    private final Executor io;
    private final BooleanSupplier sessionActive;
    /**
     * Latest counters given by show or update; render reads them on every pass, and null skips the
     * admin section.
     */
    private NoticeSnapshot snapshot;
    private NativePage page;
    /**
     * Bumped by each load; a response whose ticket no longer matches is dropped, so only the
     * newest request renders.
     */
    private int generation;

    NotificationCenter(MainActivity activity, String cookie, Executor io, BooleanSupplier sessionActive) {
        this.activity = activity;
        this.cookie = cookie;
        this.io = io;
        this.sessionActive = sessionActive;
    }

    void show(NoticeSnapshot snapshot) {
        this.snapshot = snapshot;
        // The close callback reads the page field when invoked, so it closes whichever page is
        // current at that moment.
        page = new NativePage(activity, "Уведомления", () -> page.close());
        load();
        activity.refreshInAppNotices();
    }

    /**
     * Also false once the session ends, which stops new loads and drops pending responses after
     * logout.
     */
    boolean visible() {
        return page != null && page.isOpen() && sessionActive.getAsBoolean();
    }

    void update(NoticeSnapshot snapshot) {
        this.snapshot = snapshot;
        if (visible()) load();
    }

    private void load() {
        if (!visible()) return;
        final int ticket = ++generation;
        // The scroll position is captured before the placeholder render clears the body. It is
        // restored via post after the real content is added, so a refresh keeps the reader's
        // place.
        final int scrollY = page.scroll.getScrollY();
        render(null, null);
        io.execute(() -> {
            JSONObject value = null; String failure = null;
            try { value = activity.accountRequest("/api/notifications", cookie, false); }
            catch (Exception error) { failure = MainActivity.requestFailure(error, "Уведомления не удалось загрузить."); }
            JSONObject loaded = value; String message = failure;
            activity.runOnUiThread(() -> {
                // Checked again on the UI thread because the page may have closed, or a newer load
                // started, while the request ran.
                if (!visible() || ticket != generation) return;
                render(loaded, message);
                page.scroll.post(() -> page.scroll.scrollTo(0, scrollY));
            });
        });
    }

    private void render(JSONObject value, String failure) {
        page.body.removeAllViews();
        activity.action(page.body, "Обновить уведомления", () -> { activity.refreshInAppNotices(); load(); });
        if (snapshot != null && snapshot.admin) {
            LinearLayout tasks = page.group("Задачи администратора");
            if (snapshot.canModerate) page.row(tasks, "Объявления на модерации · " + snapshot.moderation,
                    "Открыть очередь проверки", activity::openModerationNotices);
            if (snapshot.canManage) page.row(tasks, "Открытые обращения · " + snapshot.support,
                    "Открыть очередь поддержки", activity::openStaffSupport);
            // Without pairing, the failed flag tells a request error apart from access that simply
            // is not set up.
            if (!snapshot.paired) activity.text(tasks, snapshot.failed
                    ? "Не удалось проверить доступ. Обновите уведомления."
                    : "Администраторский доступ телефона нужно подключить или продлить.", 14, 0xff5d6874, false);
            // A paired phone lacking either right gets a shortcut to add rights; with both rights,
            // no row is shown.
            if (!snapshot.paired) page.row(tasks, "Подключить админку", "Права подтверждаются в существующей админке", activity::openAdminNotices);
            else if (!snapshot.canModerate || !snapshot.canManage)
                page.row(tasks, "Настроить права телефона", "Добавить недостающие рабочие разделы", activity::openAdminNotices);
            activity.text(page.body, "Счётчики очередей показывают незавершённые задачи. Они уменьшаются после обработки, а не после открытия уведомлений.", 12, 0xff5d6874, false);
        }
        if (failure != null) activity.text(page.body, failure, 14, 0xff922c31, false);
        activity.text(page.body, "Личные уведомления", 20, 0xff101820, true);
        // Null here means still loading when there is no failure, or a failed request otherwise;
        // either way no items are listed.
        if (value == null) {
            if (failure == null) activity.text(page.body, "Загружаем события…", 14, 0xff5d6874, false);
            return;
        }
        JSONArray items = value.optJSONArray("items");
        if (items == null || items.length() == 0)
            activity.text(page.body, "Новых событий пока нет. Ответы поддержки и события аренды появятся здесь.", 14, 0xff5d6874, false);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // An item counts as unread when read_at is missing or JSON null.
            boolean unread = item.isNull("read_at");
            LinearLayout card = page.group(null);
            activity.text(card, (unread ? "Новое · " : "") + item.optString("title"), 17, 0xff101820, true);
            activity.text(card, item.optString("body"), 14, 0xff101820, false);
            String href = item.optString("href"), id = item.optString("id");
            // Rental and support ids must be 1 to 100 letters, digits or hyphens before they reach
            // the native screens; e.g. "/arendy/ab-12" opens rental "ab-12". Other paths open on
            // the website only if site-relative, not "//"-prefixed and free of backslashes.
            if (href.matches("/arendy/[A-Za-z0-9-]{1,100}")) page.row(card, "Открыть аренду", "Перейти к заказу", () -> activity.openNoticeRental(href.substring("/arendy/".length())));
            else if (href.matches("/obrashcheniya/[A-Za-z0-9-]{1,100}")) page.row(card, "Открыть обращение", "Ответ поддержки", () -> activity.openSupportNotice(href.substring("/obrashcheniya/".length())));
            else if (href.startsWith("/") && !href.startsWith("//") && !href.contains("\\")) page.row(card, "Открыть подробности", "Страница на сайте", () -> activity.openWebsite(href));
            // The mark-read button appears only for unread items whose id is exactly 36 hex digits
            // or hyphens.
            if (unread && id.matches("[0-9a-fA-F-]{36}")) activity.action(card, "Отметить прочитанным", () -> markRead(id));
        }
    }

    /**
     * Sends a PATCH with the item id off the UI thread. If the page has since closed, the result
     * is ignored. Otherwise a failure shows a toast, and success refreshes the counters and
     * reloads the list.
     */
    private void markRead(String id) {
        io.execute(() -> {
            String failure = null;
            try { activity.accountRequest("/api/notifications", cookie, "PATCH", new JSONObject().put("id", id)); }
            catch (Exception error) { failure = MainActivity.requestFailure(error, "Не удалось отметить уведомление."); }
            String message = failure;
            activity.runOnUiThread(() -> {
                if (!visible()) return;
                if (message != null) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); return; }
                activity.refreshInAppNotices(); load();
            });
        });
    }
}
