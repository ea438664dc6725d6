/*
 * Shows a native page where the user lists their partner applications and fills in and submits a
 * new one. show picks the list or the form screen. list fetches applications on the network
 * executor and redraws the page on the UI thread. form builds text inputs that capture copies into
 * the shared draft JSON, and submit validates them and POSTs the draft with a request key. The
 * generation counter and visible() keep late responses off a page that was closed or redrawn,
 * while savedState and show(state) carry the screen, key and draft across recreation.
 */
package ru.velvatra.mobile;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class PartnerApplications {
    private final MainActivity activity;
    private final String cookie;
    private final Executor network;
    /**
     * Must report true, together with an open page, for visible() to hold; every UI-thread
     * callback checks visible() before touching views.
     */
    private final BooleanSupplier current;
    private NativePage page;
    private String screen = "list";
    /**
     * Each reset bumps this, and a list fetch remembers the value at launch, so only the response
     * for the latest redraw is rendered.
     */
    private int generation;
    /**
     * True from the moment a valid submit starts until its result reaches the UI thread; back()
     * and submit() do nothing meanwhile.
     */
    private boolean busy;
    /**
     * Set when an approved application's row opens the website, and cleared by
     * resumeAfterCheckout.
     */
    private boolean checkoutPending;
    /**
     * Sent as requestKey with every POST. It is replaced only after a confirmed success, so a
     * retry after a failure reuses the same key for the same draft.
     */
    private String key = UUID.randomUUID().toString();
    private JSONObject draft = new JSONObject();
    /**
     * Maps each field name to its input in insertion order, so submit checks fields top to bottom
     * and focuses the first invalid one; list() empties it.
     */
    private final LinkedHashMap<String, EditText> inputs = new LinkedHashMap<>();
    private TextView error;

    PartnerApplications(
            MainActivity activity,
            String cookie,
            Executor network,
            BooleanSupplier current) {
        this.activity = activity;
        this.cookie = cookie;
        this.network = network;
        this.current = current;
    }

    private boolean visible() {
        return page != null && page.isOpen() && current.getAsBoolean();
    }

    void show() {
        show(null);
    }

    /**
     * A restored key is accepted only if it is 36 characters of hex digits and dashes, otherwise
     * the freshly generated one stays. Any saved screen value other than "form" opens the list.
     */
    void show(JSONObject state) {
        if (state != null) {
            draft = state.optJSONObject("draft") == null ? new JSONObject() : state.optJSONObject("draft");
            String savedKey = state.optString("requestKey");
            if (savedKey.matches("[0-9a-fA-F-]{36}")) key = savedKey;
            screen = state.optString("screen", "list");
        }
        page = new NativePage(activity, "Заявки на ПВЗ", this::back);
        if (screen.equals("form")) form();
        else list(null);
    }

    /**
     * Returns null when nothing is shown. Otherwise it captures first so text typed since the last
     * capture is included.
     */
    JSONObject savedState() {
        if (!visible()) return null;
        capture();
        try {
            return new JSONObject().put("screen", screen).put("requestKey", key).put("draft", draft);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Copies each current input into draft under its field name. When inputs is empty the draft
     * keeps its earlier values.
     */
    private void capture() {
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) try {
            draft.put(entry.getKey(), entry.getValue().getText().toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignored while a submit is in flight. On the form it skips the dialog when every field is
     * blank; otherwise the user confirms leaving, and the captured draft is kept for the next
     * form().
     */
    private void back() {
        if (busy) return;
        if (!screen.equals("form")) {
            page.close();
            return;
        }
        capture();
        boolean hasTyped = false;
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) if (!entry.getValue().getText().toString().isBlank()) hasTyped = true;
        if (!hasTyped) {
            list(null);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Сохранить черновик?")
                .setMessage("Данные останутся в форме, пока вы не закроете приложение.")
                .setNegativeButton("Продолжить заполнение", null)
                .setPositiveButton("К списку заявок", (dialog, which) -> list(null))
                .show();
    }

    /**
     * Clears the body and puts a hidden error view first. Bumping generation discards any list
     * response still in flight.
     */
    private void reset(String title) {
        generation++;
        page.title(title);
        page.clearFooter();
        page.body.removeAllViews();
        error = new TextView(activity);
        error.setTextColor(0xFF922C31);
        error.setTextSize(14);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.body.addView(error);
        error.setVisibility(View.GONE);
    }

    private void note(String value) {
        activity.text(page.body, value, 14, 0xFF5D6874, false);
    }

    /**
     * Captures before clearing inputs, so leaving the form keeps the typed values in draft. The
     * actions are drawn at once with a loading note, then redrawn by the response because reset
     * empties the body.
     */
    private void list(String success) {
        capture();
        inputs.clear();
        screen = "list";
        reset("Заявки на ПВЗ");
        if (success != null) note(success);
        activity.action(page.body, "Заполнить заявку на ПВЗ", true, this::form);
        activity.action(page.body, "Обновить заявки", () -> list(null));
        note("Загрузка заявок…");
        int expected = generation;
        network.execute(() -> {
            JSONObject response = null;
            String failure = null;
            try {
                response = activity.accountRequest("/api/partner-applications", cookie, false);
            } catch (Exception e) {
                failure = MainActivity.requestFailure(e, "Не удалось выполнить действие. Изменения не подтверждены.");
            }
            String finalFailure = failure;
            JSONObject finalResponse = response;
            activity.runOnUiThread(() -> {
                // Drops the result if the page closed, another reset happened, or the user moved
                // to the form while loading.
                if (!visible() || expected != generation || !screen.equals("list")) return;
                reset("Заявки на ПВЗ");
                if (success != null) note(success);
                activity.action(page.body, "Заполнить заявку на ПВЗ", true, this::form);
                activity.action(page.body, "Обновить заявки", () -> list(null));
                if (finalFailure != null) {
                    this.error.setText(finalFailure);
                    this.error.setVisibility(View.VISIBLE);
                    return;
                }
                // A missing or empty applications array shows the empty-state hint instead of
                // rows.
                JSONArray applications = finalResponse.optJSONArray("applications");
                if (applications == null || applications.length() == 0) {
                    note("Заявок пока нет. Расскажите о компании и предполагаемой точке — рассмотрим условия подключения.");
                    return;
                }
                for (int i = 0; i < applications.length(); i++) {
                    var item = applications.optJSONObject(i);
                    if (item == null) continue;
                    final String id = item.optString("id");
                    // Items whose id is not 36 hex-or-dash characters are skipped, so only such
                    // ids reach the website fragment below.
                    if (!id.matches("[0-9a-fA-F-]{36}")) continue;
                    var body = page.group(item.optString("company_name"));
                    activity.text(body, item.optString("city"), 18, 0xFF101820, true);
                    activity.text(body, status(item.optString("status")), 15, 0xFF0934A6, true);
                    // A note is shown only when it is non-blank and not JSON null.
                    if (!item.optString("review_note").isBlank() && !item.isNull("review_note"))
                        activity.text(body, item.optString("review_note"), 14, 0xFF101820, false);
                    // Only these three statuses get a row that opens the website and marks
                    // checkoutPending.
                    if (List.of("approved", "launching", "active").contains(item.optString("status")))
                        page.row(body, "Условия и оплата заявки", "Защищённая страница; доступ проверяется сервером",
                                () -> {
                                    checkoutPending = true;
                                    activity.openWebsite("/otkryt-pvz#application-" + id);
                                });
                }
            });
        });
    }

    /**
     * Maps server status codes to labels; unknown or empty codes fall back to the last label.
     */
    private String status(String value) {
        return switch (value) {
            case "pending" -> "На рассмотрении";
            case "approved" -> "Условия согласованы";
            case "launching" -> "Подготовка к открытию";
            case "active" -> "ПВЗ подключён";
            case "rejected" -> "Нужны изменения";
            default -> "Статус уточняется";
        };
    }

    /**
     * Each field row holds key, label and maximum length. Inputs start from the draft, so restored
     * or returned drafts reappear.
     */
    private void form() {
        screen = "form";
        reset("Заявка на открытие ПВЗ");
        inputs.clear();
        note("Подключаем ООО. Заявка бесплатная, адрес не публикуется. Условия и оплату согласуем отдельно.");
        String[][] fields = {
                {"companyName", "Название ООО", "200"}, {"inn", "ИНН ООО", "10"},
                {"city", "Город", "120"}, {"address", "Предполагаемый адрес выдачи", "300"},
                {"details", "Помещение, оборудование и опыт проката", "3000"}
        };
        for (String[] field : fields) {
            activity.text(page.body, field[1], 13, 0xFF5D6874, false);
            var input = new EditText(activity);
            input.setText(draft.optString(field[0], ""));
            input.setHint(field[1]);
            input.setTextColor(0xFF101820);
            input.setTextSize(16);
            input.setMinHeight(activity.dp(48));
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(field[2]))});
            // The address and details fields are multi-line with at least two lines. The inn field
            // is numeric, and the rest are single-line with sentence capitalisation.
            boolean longText = field[0].equals("details") || field[0].equals("address");
            input.setInputType(field[0].equals("inn")
                    ? InputType.TYPE_CLASS_NUMBER
                    : (longText ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                            | InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(!longText);
            if (longText) input.setMinLines(2);
            input.setContentDescription(field[1]);
            page.body.addView(input);
            inputs.put(field[0], input);
        }
        page.primaryAction("Отправить заявку без оплаты", this::submit);
    }

    /**
     * Validation uses trimmed text. For example, details of "  too short  " trims to 9 characters,
     * below the 20 minimum, and inn "12345" fails the exact-ten-digit check. The draft itself
     * keeps the untrimmed text.
     */
    private void submit() {
        if (busy || !visible()) return;
        capture();
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
            String value = entry.getValue().getText().toString().trim();
            int min = entry.getKey().equals("details") ? 20 : entry.getKey().equals("address") ? 5 : 2;
            if (entry.getKey().equals("inn") ? !value.matches("[0-9]{10}") : value.length() < min) {
                entry.getValue().setError(entry.getKey().equals("inn") ? "Нужно 10 цифр" : entry.getKey().equals("details") ? "Не менее 20 символов" : "Заполните поле полностью");
                entry.getValue().requestFocus();
                return;
            }
        }
        JSONObject body;
        try {
            // The body is built from a copy of the draft made through its string form, so later
            // changes to draft do not alter the request being sent.
            body = new JSONObject(draft.toString()).put("requestKey", key);
        } catch (Exception ignored) {
            return;
        }
        busy = true;
        page.busy(true);
        // Inputs and the first footer child stay disabled until the result arrives; they are
        // re-enabled only on failure.
        for (EditText input : inputs.values()) input.setEnabled(false);
        page.footer.getChildAt(0).setEnabled(false);
        error.setText("Отправляем заявку…");
        error.setVisibility(View.VISIBLE);
        network.execute(() -> {
            String failure = null;
            try {
                var response = activity.accountRequest("/api/partner-applications", cookie, "POST", body);
                // A reply without a 36-character hex-or-dash id counts as a failure, so the user
                // is told to check the list before retrying.
                if (!response.optString("id").matches("[0-9a-fA-F-]{36}")) throw new Exception("Не удалось подтвердить отправку. Проверьте список заявок перед повтором.");
            } catch (Exception e) {
                failure = MainActivity.requestFailure(e, "Не удалось выполнить действие. Изменения не подтверждены.");
            }
            String finalFailure = failure;
            activity.runOnUiThread(() -> {
                // Cleared before the visibility check so a closed page does not leave the busy
                // flag stuck on.
                busy = false;
                if (!visible()) return;
                page.busy(false);
                if (finalFailure == null) {
                    draft = new JSONObject();
                    // Inputs are emptied before list(), whose capture would otherwise copy the
                    // sent values back into the fresh draft. A new key starts the next
                    // application.
                    inputs.clear();
                    key = UUID.randomUUID().toString();
                    list("Заявка отправлена. Оплата не списывалась; статус появится после рассмотрения.");
                } else {
                    // On failure the draft and key stay, so a retry resends the same data under
                    // the same request key.
                    for (EditText input : inputs.values()) input.setEnabled(true);
                    page.footer.getChildAt(0).setEnabled(true);
                    error.setText(finalFailure + "\nДанные сохранены в форме. Проверьте список заявок перед повторной отправкой.");
                }
            });
        });
    }

    /**
     * Refreshes the list only once per website visit started from this page, and only while the
     * page is still shown.
     */
    void resumeAfterCheckout() {
        if (checkoutPending && visible()) {
            checkoutPending = false;
            list("Проверяем статус заявки после возврата. Оплата учитывается только после подтверждения платёжной системы.");
        }
    }

}
