package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
        private String session;

        /**
         * Three worker threads are shared by thumbnails and the gallery viewer. At most three
         * images download at once.
         */
        private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);

        private final class MobileAdminDialog {
                private NativePage page;
                private LinearLayout panel;
                // Session captured when the dialog was opened; photo results are dropped once it changes.
                private final String cookie = MainActivity.this.session;

                private String operationDate(String value) {
                        try {
                                // Expects an ISO-8601 instant and shows it in Moscow time.
                                // Unparseable or null input gives the fallback text instead of
                                // throwing.
                                return Instant.parse(value).atZone(ZoneId.of("Europe/Moscow"))
                                        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", new Locale("ru")))
                                        + " МСК";
                        } catch (Exception e) {
                                return "Не указано";
                        }
                }

                /**
                 * Reloads the panel with counts for the last days days. Any period chosen from the
                 * dialog reruns this method.
                 */
                private void showOperationsAnalytics(int days) {
                        panel.removeAllViews();
                        text(panel, "Загружаем показатели…", 15, -10655628, false);
                        requestAdmin("/api/mobile/admin/operations?section=analytics&period=" + days, null, (json, failure) -> {
                                panel.removeAllViews();
                                action(panel, "← Сводка", () -> load(null));
                                text(panel, "Регистрации и заявки", 22, -15722464, true);
                                String[] labels = {"7 дней", "30 дней", "90 дней"};
                                int[] values = {7, 30, 90};
                                // labels and values are index-aligned. Choosing "30 дней" reloads
                                // with period=30.
                                action(panel, "Период · " + days + " дней", () -> new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Период")
                                        .setItems(labels, (dialog, which) -> showOperationsAnalytics(values[which]))
                                        .show());
                                // The back and period actions are added before the failure check,
                                // so a failed load can still be retried with another period.
                                if (failure != null) { text(panel, failure, 15, -15722464, false); return; }
                                JSONObject metrics = json.optJSONObject("metrics");
                                JSONObject period = json.optJSONObject("period");
                                if (period != null) text(panel, period.optString("from") + " — " + period.optString("to") + " · МСК", 14, -10655628, false);
                                if (metrics != null) {
                                        String[][] rows = {{"accounts", "Новые аккаунты"}, {"registrations", "Завершили регистрацию"}, {"submissions", "Отправлено на модерацию"}, {"publications", "Опубликовано"}, {"rental_requests", "Заявки на аренду"}, {"rental_acceptances", "Заявки приняты"}, {"handovers", "Выдача подтверждена"}, {"returns", "Возврат подтверждён"}};
                                        for (String[] row : rows) text(panel, row[1] + " · " + metrics.optInt(row[0]), 16, -15722464, false);
                                }
                        });
                }

                /**
                 * Shows one page of the moderation queue starting at offset. The banner is shown
                 * even when the request fails.
                 */
                private void loadQueue(int offset, String banner) {
                        page.title("Очередь модерации"); page.backAction(() -> page.close());
                        refreshInAppNotices(); panel.removeAllViews();
                        TextView loading = new TextView(MainActivity.this); loading.setText("Загружаем очередь…"); panel.addView(loading);
                        requestModeration("?offset=" + offset, null, (json, failure) -> {
                                panel.removeAllViews(); action(panel, "← Сводка", () -> load(null));
                                text(panel, "Очередь модерации", 22, -15722464, true);
                                if (banner != null) text(panel, banner, 15, -15310266, false);
                                if (failure != null) {
                                        text(panel, failure, 15, -15722464, false);
                                        action(panel, "Повторить", () -> loadQueue(offset, null));
                                        return;
                                }
                                JSONArray items = json.optJSONArray("items");
                                if (items == null || items.length() == 0) text(panel, "На проверке пока нет объявлений.", 15, -10655628, false);
                                else for (int i = 0; i < items.length(); i++) {
                                        JSONObject item = items.optJSONObject(i);
                                        if (item != null) showQueueItem(item, offset);
                                }
                                // Pages are 20 items long. Math.max clamps at zero, so from offset
                                // 10 "previous" goes to 0, not -10.
                                if (offset > 0) action(panel, "Предыдущие объявления", () -> loadQueue(Math.max(0, offset - 20), null));
                                // Only the server's "more" flag decides whether a next page
                                // exists. A full page without it shows no next button.
                                if (json.optBoolean("more")) action(panel, "Следующие объявления", () -> loadQueue(offset + 20, null));
                                action(panel, "Обновить очередь", () -> loadQueue(0, null));
                        });
                }

                /**
                 * Tapping the row opens the listing and remembers offset, so "back" returns to the
                 * same queue page.
                 */
                private void showQueueItem(JSONObject item, int offset) {
                        String id = item.optString("publicId");
                        LinearLayout row = new LinearLayout(MainActivity.this);
                        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(8), dp(8), dp(8));
                        row.setBackground(pressable(surface(12, -722952), 538204159, 12));
                        row.setFocusable(true);
                        row.setContentDescription("Проверить объявление: " + item.optString("title"));
                        row.setOnClickListener(v -> openModerationItem(id, offset));
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); rowParams.bottomMargin = dp(7);
                        panel.addView(row, rowParams);
                        // No thumbnail is added when coverId is absent or null. The id is encoded
                        // because moderationPhoto does not encode it.
                        if (!item.isNull("coverId")) addModerationThumbnail(row, new ImageView(MainActivity.this), Uri.encode(id), item.optString("coverId"), 54);
                        LinearLayout body = column(); body.setPadding(dp(8), 0, 0, 0);
                        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1.0F));
                        cardLabel(body, item.optString("title"), 16, -15722464, true, 2);
                        cardLabel(body, item.optString("city") + " · " + item.optInt("price") + " ₽ / сутки", 14, -10655628, false, 1);
                }

                /**
                 * The photo id is encoded here, but publicId is not. Callers must pass it already
                 * encoded.
                 */
                private String moderationPhoto(String publicId, String photoId) { return "/api/mobile/admin/moderation?id=" + publicId + "&photo=" + Uri.encode(photoId); }

                private void addModerationThumbnail(LinearLayout row, ImageView image, String publicId, String photoId, int size) {
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(surface(8, -1511425)); image.setClipToOutline(true);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(size), dp(size)); params.setMarginEnd(dp(6));
                        row.addView(image, params);
                        String path = moderationPhoto(publicId, photoId);
                        // Runs on the shared photo pool. The bitmap is applied only if it decoded,
                        // the view is still attached, and the session has not changed since the
                        // dialog opened. A late result from an old session or a closed screen is
                        // discarded.
                        photoNetwork.execute(() -> { Bitmap bitmap = readAccountImage("https://rental.example" + path, cookie, 4); runOnUiThread(() -> { if (bitmap != null && image.isAttachedToWindow() && cookie.equals(MainActivity.this.session)) image.setImageBitmap(bitmap); }); });
                }

                private void openModerationItem(String publicId, int offset) {
                        // Back navigation is re-pointed to the queue page this item came from.
                        page.backAction(() -> loadQueue(offset, null));
                        panel.removeAllViews(); text(panel, "Загружаем объявление…", 15, -10655628, false);
                        requestModeration("?id=" + Uri.encode(publicId), null, (json, failure) -> {
                                panel.removeAllViews(); action(panel, "← К очереди", () -> loadQueue(offset, null));
                                if (failure != null) {
                                        text(panel, failure, 15, -15722464, false); action(panel, "Повторить", () -> openModerationItem(publicId, offset)); return;
                                }
                                JSONObject item = json.optJSONObject("listing"); if (item != null) showModerationItem(item);
                        });
                }

                private void showModerationItem(JSONObject item) {
                        // Encoded once here. Both moderationPhoto and addModerationThumbnail
                        // expect the encoded form.
                        String id = Uri.encode(item.optString("publicId"));
                        text(panel, item.optString("title"), 22, -15722464, true);
                        String place = item.optString("city");
                        // The isNull check keeps a JSON null district out of the text. Android's
                        // optString would render it as the word "null".
                        if (!item.isNull("district")) place += " · " + item.optString("district");
                        text(panel, place + " · " + item.optInt("price") + " ₽ / сутки", 15, -15722464, false);
                        text(panel, item.optString("category") + " · " + item.optString("condition") + " · от " + item.optInt("minimumDays") + " суток", 14, -10655628, false);
                        text(panel, "Владелец: " + item.optString("ownerName"), 15, -15722464, false);
                        JSONArray photos = item.optJSONArray("photos"); boolean complete = photos != null && photos.length() > 0; ArrayList<String> originals = new ArrayList<>();
                        if (complete) {
                                text(panel, "Фотографии", 18, -15722464, true);
                                HorizontalScrollView scroller = new HorizontalScrollView(MainActivity.this); panel.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
                                LinearLayout row = new LinearLayout(MainActivity.this); scroller.addView(row);
                                for (int i = 0; i < photos.length(); i++) {
                                        JSONObject photo = photos.optJSONObject(i); if (photo == null || !photo.optBoolean("available")) continue;
                                        // The index is taken before the add, so it is the position
                                        // in originals, not in photos. After a skipped entry the
                                        // two differ.
                                        String photoId = photo.optString("id"); int index = originals.size(); originals.add(moderationPhoto(id, photoId));
                                        ImageView image = new ImageView(MainActivity.this); image.setContentDescription("Открыть фото " + (i + 1));
                                        // Every viewer shares the same originals list. It fills
                                        // during this loop, so by the time of a click it holds all
                                        // available photos.
                                        image.setOnClickListener(v -> new PhotoGalleryViewer(MainActivity.this, originals, photoNetwork, path -> readAccountImage("https://rental.example" + path, cookie, 1), _index -> {}).show(index, null));
                                        addModerationThumbnail(row, image, id, photoId, 78);
                                }
                        }
                        // Complete only if every photo entry was available. Example: 5 entries
                        // with 4 available gives 4 originals, not 5, so it is incomplete. A null
                        // or empty photos array is always incomplete.
                        complete = complete && !originals.isEmpty() && originals.size() == photos.length();
                        if (!complete) text(panel, "Часть фотографий недоступна или отсутствует. Проверьте объявление в веб-админке или верните на исправление.", 14, -10655628, false);
                        text(panel, "Описание", 18, -15722464, true);
                        text(panel, item.optString("description", "Описание отсутствует"), 15, -15722464, false);
                        String kit = item.optString("kit", "");
                        // The isNull check excludes a JSON null kit. Android's optString turns it
                        // into "null", which isBlank does not catch.
                        if (!kit.isBlank() && !item.isNull("kit")) { text(panel, "Комплект", 18, -15722464, true); text(panel, kit, 15, -15722464, false); }
                        // Publishing is offered only when the owner is active and ready and all
                        // photos are available. Both return actions are shown in every case.
                        boolean ready = item.optBoolean("ownerActive") && item.optBoolean("ownerReady");
                        if (!ready) text(panel, "Владелец должен иметь активный и заполненный профиль.", 14, -10655628, false);
                        else if (complete) {
                                text(panel, "Перед публикацией проверьте текст и фото: уберите телефоны, email, сторонние сайты, контакты мессенджеров и QR-коды для связи вне площадки.", 14, -10655628, false);
                                action(panel, "Опубликовать", true, () -> confirmModerationPublication(item));
                        }
                        action(panel, "Вернуть на исправление", () -> explainModerationReturn(item));
                        action(panel, "Вернуть: указаны контакты", () -> explainModerationReturn(item, "Уберите из текста и фотографий телефоны, email, сторонние сайты, контакты мессенджеров и QR-коды для связи вне площадки. Общайтесь через переписку на Арендо и отправьте объявление на повторную проверку."));
                }

        }
}
