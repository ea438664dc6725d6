package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private String category = "";

    private final class MobileAdminDialog {
        private LinearLayout panel;
        private void confirmModerationPublication(JSONObject item) {
            String[] options = {
                "Персональных данных нет",
                "Есть данные автора",
                "Есть данные других людей"
            };
            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Проверка текста и фотографий")
                .setItems(options, (dialog, which) -> {
                    // The "no personal data" choice publishes with no consent, no fields and no
                    // image check.
                    if (which == 0) publishModerationItem(item, false, new JSONArray(), false);
                    else if (which == 1) checkAuthorPermission(item);
                    else new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Попросите владельца убрать чужие данные или изображения.")
                        .setNegativeButton("Назад", null)
                        .setPositiveButton("Вернуть на исправление", (d, w) -> explainModerationReturn(item))
                        .show();
                })
                .setNegativeButton("Отмена", null)
                .show();
        }

        private void checkAuthorPermission(JSONObject item) {
            // Indexes follow the option order: 0 text, 1 photos, 2 author visible on photo.
            boolean[] fields = new boolean[3];
            AlertDialog check = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Где находятся данные автора?")
                .setMultiChoiceItems(
                    new String[]{"В тексте", "На фотографиях", "На фото виден автор"},
                    fields,
                    (d, which, checked) -> fields[which] = checked
                )
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Продолжить", null)
                .show();
            // The listener is set after show() because getButton returns null before that;
            // overriding it this way keeps the dialog open when nothing is ticked.
            check.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                JSONArray values = new JSONArray();
                if (fields[0]) values.put("listingText");
                // Both photo options map to one "listingPhotos" entry; only "author visible on
                // photo" also sets requiresImage.
                if (fields[1] || fields[2]) values.put("listingPhotos");
                if (values.length() == 0) {
                    Toast.makeText(MainActivity.this, "Выберите, где находятся данные.", Toast.LENGTH_SHORT).show();
                    return;
                }
                check.dismiss();
                publishModerationItem(item, true, values, fields[2]);
            });
        }

        private void publishModerationItem(JSONObject item, boolean ownerConsent, JSONArray fields, boolean confirmSelfie) {
            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Опубликовать объявление?")
                .setMessage(item.optString("title"))
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Опубликовать", (dialog, which) -> {
                    try {
                        JSONObject review = new JSONObject()
                            .put("mode", ownerConsent ? "owner_personal_data" : "no_personal_data")
                            .put("fields", fields)
                            .put("requiresImage", confirmSelfie);
                        sendModerationDecision(item, "published", "", review);
                    } catch (JSONException exception) {
                        // These puts use fixed keys and no numbers that could be non-finite, so a
                        // JSONException is rethrown unchecked.
                        throw new IllegalStateException(exception);
                    }
                })
                .show();
        }

        private void explainModerationReturn(JSONObject item) {
            explainModerationReturn(item, "");
        }

        private void explainModerationReturn(JSONObject item, String initialReason) {
            EditText reason = new EditText(MainActivity.this);
            reason.setText(initialReason);
            reason.setHint("Что нужно исправить");
            reason.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Caps the reason at 2000 characters.
            reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
            reason.setMinLines(3);
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Вернуть на исправление")
                .setView(reason)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Вернуть", null)
                .show();
            // Same pattern as the consent dialog: a reason shorter than 10 characters after
            // trimming shows an error and leaves the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String value = reason.getText().toString().trim();
                if (value.length() < 10) {
                    reason.setError("Напишите причину, минимум 10 символов");
                    return;
                }
                dialog.dismiss();
                sendModerationDecision(item, "rejected", value, null);
            });
        }

        /**
         * Sends the decision for this item. A missing publicId becomes "" and a missing version
         * becomes 0. For returns, review is null, so org.json leaves "publicationReview" out of
         * the payload.
         */
        private void sendModerationDecision(JSONObject item, String decision, String returnReason, JSONObject review) {
            JSONObject payload;
            try {
                payload = new JSONObject()
                    .put("id", item.optString("publicId"))
                    .put("version", item.optInt("version"))
                    .put("decision", decision)
                    .put("note", returnReason)
                    .put("publicationReview", review);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
            // The panel is cleared before the request so only the saving status shows while it
            // runs.
            panel.removeAllViews();
            MainActivity.this.text(panel, "Сохраняем решение…", 15, 0xff5d6874, false);
            requestModeration("", payload, (data, error) -> {
                // The save fails if a transport error is reported or the response lacks ok set to
                // true.
                if (error != null || !data.optBoolean("ok")) {
                    panel.removeAllViews();
                    // On failure the moderator can go back to the queue or reopen the same item.
                    MainActivity.this.action(panel, "← К очереди", () -> loadQueue(0, null));
                    MainActivity.this.text(panel, error == null ? "Не удалось сохранить решение." : error, 14, 0xff922c31, false);
                    MainActivity.this.action(panel, "Открыть объявление заново",
                        () -> openModerationItem(item.optString("publicId"), 0));
                    return;
                }
                // On success the queue reloads from 0 with a message that matches the decision.
                loadQueue(0, decision.equals("published")
                    ? "Объявление опубликовано." : "Объявление возвращено на исправление.");
            });
        }
    }

    /** One photo of a listing: its key, order entry and local URI. */
    private record ListingPhotoRef(String key, Object orderEntry, Uri localUri) {
    }

    private record Category(String slug, String label, int art, int top, int bottom) {
    }
}
