/*
 * Runs the screens of one rental order inside a single NativePage: the summary, the contract
 * documents, the handover terms, the handover and return photo acts, the identity check and the
 * review. Each screen starts with reset, which clears the panel, the footer, the back target, the
 * dirty check and the draft supplier. Most screens then send one request, and its callback
 * rebuilds the panel from the server JSON. Every network call goes through run, which sets busy,
 * disables inputs, works on the network executor and returns to the UI thread only while the page
 * is still visible. savedState records the screen name and its draft, and show(JSONObject) later
 * rebuilds that screen through restorePending and restoringActDraft.
 */
package ru.velvatra.mobile;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one order and one session cookie. The per-screen fields below are replaced
 * by reset and by whichever screen is building the panel.
 */
final class RentalWorkflow {
    private final MainActivity activity;
    /**
     * The raw order id is used in JSON bodies, in support and photo-picker calls and in saved file
     * names; only the two paths below URL-encode it.
     */
    private final String order;
    private final String cookie;
    /**
     * Runs every remote call started by run, so server work and file copying stay off the UI
     * thread.
     */
    private final Executor network;
    /**
     * Loads thumbnails in showGallery and is handed to PhotoGalleryViewer for the full-size
     * images.
     */
    private final Executor photos;
    /**
     * Checked by visible(), so results that arrive after the session changes are dropped.
     * onChanged also runs only while this still returns true.
     */
    private final BooleanSupplier currentSession;
    /**
     * Runs when the top-level screen is left, and only if changed was set by a save, transition or
     * signature.
     */
    private final Runnable onChanged;
    /**
     * Base path for order actions: transitions, agreement, consent, email signature and the photo
     * act.
     */
    private final String endpoint;
    /**
     * Base path for the mobile rental views. A body-less request loads the summary; a request with
     * a body saves the terms.
     */
    private final String workspace;
    /**
     * Holds one idempotency key per transition action name. A key is created on the first attempt
     * and removed only after the call succeeds, so a retry after a failure sends the same key
     * again.
     */
    private final Map<String, String> transitionKeys = new HashMap<>();
    private NativePage page;
    private LinearLayout panel;
    private TextView feedback;
    private ScrollView scroll;
    /**
     * Screen that back returns to. Null means back closes the whole page.
     */
    private Runnable parentScreen;
    /**
     * Consulted by back; when it returns true, leaving asks for confirmation first.
     */
    private BooleanSupplier dirty = () -> false;
    private String screen = "summary";
    /**
     * Together with screen, this supplies the draft that savedState stores for restoring the same
     * screen later.
     */
    private Supplier<JSONObject> screenDraft = JSONObject::new;
    private boolean documentsOnly;
    /**
     * True while one run is in flight. It blocks back, button taps and any further run until the
     * UI-thread completion clears it.
     */
    private boolean busy;
    private boolean changed;
    /**
     * Set only while an editable photo act is on screen, so acceptActPhotos can route picked
     * photos to it.
     */
    private ActEditor activeActEditor;
    /**
     * Restore request that show consumes once.
     */
    private JSONObject restorePending;
    /**
     * Act draft that waits through the act loading request until ActEditor.show applies and clears
     * it.
     */
    private JSONObject restoringActDraft;

    /**
     * Both base paths URL-encode the order id, so an id such as "A/1" becomes "A%2F1" and stays a
     * single path segment.
     */
    RentalWorkflow(MainActivity activity, String order, String cookie, Executor network, Executor photos,
                   BooleanSupplier currentSession, Runnable onChanged) {
        this.activity = activity;
        this.order = order;
        this.cookie = cookie;
        this.network = network;
        this.photos = photos;
        this.currentSession = currentSession;
        this.onChanged = onChanged;
        endpoint = "/api/orders/" + Uri.encode(order);
        workspace = "/api/mobile/rentals/" + Uri.encode(order);
    }

    /**
     * Registers with the activity and builds a new page whose back action is back(). A pending
     * restore wins over the default first screen; it is cleared before use so a later show()
     * starts fresh.
     */
    void show() {
        activity.trackRentalWorkflow(this);
        page = new NativePage(activity, documentsOnly ? "Договор аренды" : "Оформление аренды", this::back);
        panel = page.body;
        scroll = page.scroll;
        JSONObject pending = restorePending;
        if (pending != null) {
            restorePending = null;
            restoreScreen(pending);
            return;
        }
        if (documentsOnly) showDocuments(null);
        else showSummary();
    }

    /**
     * Returns null when no page has been built or it is not visible. Otherwise the draft comes
     * from the current screen's supplier, so it reflects whatever that screen installed last.
     */
    JSONObject savedState() {
        return page == null || !visible() ? null : fields("order", order,
                "documentsOnly", documentsOnly, "screen", screen, "draft", screenDraft.get());
    }

    /**
     * documentsOnly is read before show() so the page gets the right title and restoreScreen sees
     * the right mode.
     */
    void show(JSONObject state) {
        documentsOnly = state.optBoolean("documentsOnly");
        restorePending = state;
        show();
    }

    /**
     * Picks the screen from the saved "screen" name. A state with no draft always lands on the
     * summary. Review and terms are fetched again so a draft is only reapplied if the server still
     * allows that screen.
     */
    private void restoreScreen(JSONObject state) {
        var target = state.optString("screen");
        var draft = state.optJSONObject("draft");
        if (draft == null) { showSummary(); return; }
        // A review draft is shown only if the rental is still completed and canReview is still
        // true; otherwise the summary explains that the option has changed.
        if (target.equals("review") && !documentsOnly) {
            reset("Восстанавливаем отзыв", this::showSummary);
            request(workspace, null, remote -> {
                if ("completed".equals(remote.optString("status"))
                        && remote.optBoolean("canReview")) showReview(draft);
                else { showSummary(); message("Возможность оставить отзыв изменилась. Обновите аренду.", true); }
            });
            return;
        }
        // Only a draft whose stage is handover or return reopens an act; any other stage falls
        // through to the later cases.
        if (target.equals("act") && !documentsOnly && List.of("handover", "return")
                .contains(draft.optString("stage"))) {
            // showAct loads from the server first, so the draft is parked here and applied by
            // ActEditor.show once the editor exists.
            restoringActDraft = draft;
            showAct(draft.optString("stage"), null);
            return;
        }
        if (target.equals("terms") && !documentsOnly) {
            reset("Восстанавливаем условия", this::showSummary);
            request(workspace, null, remote -> {
                var original = draft.optJSONObject("original");
                // Terms are restored only if the draft kept the original terms and the server
                // still reports editable terms.
                if (original == null || remote.optJSONObject("terms") == null
                        || !remote.optJSONObject("terms").optBoolean("editable")) { showSummary(); return; }
                editTerms(original);
                // editTerms does not return its fields, so they are found by hint text. input()
                // sets each hint to its label, so the hint strings here must stay equal to the
                // labels used in editTerms.
                for (int i = 0; i < panel.getChildCount(); i++) {
                    var view = panel.getChildAt(i);
                    if (view instanceof EditText edit) {
                        if ("Место передачи".contentEquals(edit.getHint())) edit.setText(draft.optString("address"));
                        if ("Фактический комплект".contentEquals(edit.getHint()))
                            edit.setText(draft.optString("kit"));
                    }
                }
                // The saved draft is kept even when the server version has moved on. The user is
                // only warned, because saving would still send the old version.
                if (original.optInt("version") != remote.optJSONObject("terms").optInt("version"))
                    message("Условия уже изменились. Черновик сохранён; вернитесь к аренде и загрузите актуальные данные перед сохранением.", true);
            });
            return;
        }
        if (target.equals("documents") || documentsOnly) {
            showDocuments(null);
            return;
        }
        showSummary();
    }

    /**
     * Ignored while a request runs. Without a parent screen, back closes the page and runs
     * onChanged if anything changed. Unsaved input asks first. On both paths photo access is
     * pruned after leaving.
     */
    private void back() {
        if (busy) return;
        Runnable returnScreen = parentScreen != null ? parentScreen
                : () -> { page.close(); if (changed && currentSession.getAsBoolean()) onChanged.run(); };
        if (!dirty.getAsBoolean()) { returnScreen.run(); activity.pruneActPhotoAccess(); return; }
        new AlertDialog.Builder(activity).setTitle("Изменения не сохранены")
                .setMessage("Выйти без сохранения?")
                .setNegativeButton("Продолжить", null)
                .setPositiveButton("Не сохранять", (dialog, which) -> {
                    returnScreen.run();
                    activity.pruneActPhotoAccess();
                }).show();
    }

    /**
     * Opens the page directly on the contract, with no route back to the summary.
     */
    void showCompanyDocuments() { documentsOnly = true; show(); }
    private int dp(int value) { return activity.dp(value); }
    private void label(String text) { activity.text(panel, text, 15, 0xFF101820, false); }
    private void heading(String text) { activity.text(panel, text, 20, 0xFF101820, true); }
    /**
     * Every button drops taps while busy. This also covers buttons that run re-enables, or that
     * were added while a request was in flight.
     */
    private Button button(String text, boolean primary, Runnable action) {
        return activity.action(panel, text, primary, () -> { if (!busy) action.run(); });
    }

    /**
     * Every screen calls this first, so a previous screen's dirty check, draft or back target
     * never carries over. A new feedback view is placed first in the panel, so message() always
     * has a target. Its polite live region lets screen readers announce changes.
     */
    private void reset(String title, Runnable back) {
        parentScreen = back;
        dirty = () -> false;
        screen = "summary";
        screenDraft = JSONObject::new;
        panel.removeAllViews();
        page.clearFooter();
        page.title(title);
        feedback = new TextView(activity);
        feedback.setTextSize(14);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setPadding(0, dp(6), 0, dp(6));
        feedback.setVisibility(View.GONE);
        panel.addView(feedback);
    }

    /**
     * Blank text hides the line. Error text uses the darker red colour; other text uses the grey
     * colour.
     */
    private void message(String text, boolean error) {
        feedback.setText(text);
        feedback.setTextColor(error ? 0xFF922C31 : 0xFF5D6874);
        feedback.setVisibility(text.isBlank() ? View.GONE : View.VISIBLE);
    }

    /**
     * Checked before work starts and again when a result arrives on the UI thread.
     */
    private boolean visible() {
        return !activity.isFinishing() && !activity.isDestroyed() && page.isOpen()
                && currentSession.getAsBoolean();
    }

    /**
     * Whether a body is present is passed as a separate flag, so a null body and an empty fields()
     * object reach accountRequest differently.
     */
    private void request(String path, JSONObject body, Consumer<JSONObject> callback) {
        run(() -> activity.accountRequest(path, cookie, body != null, body), callback);
    }

    /**
     * Returns silently if the page is gone or another call is running, so a second action during a
     * pending one is dropped. Only inputs that were enabled are recorded, so re-enabling them
     * leaves consent-gated buttons disabled as before.
     */
    private void run(Remote remote, Consumer<JSONObject> callback) {
        if (!visible() || busy) return;
        busy = true;
        page.busy(true);
        var changedInputs = new ArrayList<View>();
        disableInputs(panel, changedInputs);
        disableInputs(page.footer, changedInputs);
        message("Загружаем…", false);
        network.execute(() -> {
            JSONObject result = null;
            String error = null;
            try { result = remote.run(); }
            catch (Exception e) {
                error = e instanceof IOException && e.getMessage() != null ? e.getMessage()
                        : "Не удалось выполнить действие. Попробуйте ещё раз.";
            }
            String finalError = error;
            JSONObject finalResult = result;
            activity.runOnUiThread(() -> {
                // If the page closed or the session changed meanwhile, the result and the callback
                // are dropped.
                if (!visible()) return;
                busy = false;
                page.busy(false);
                changedInputs.forEach(view -> view.setEnabled(true));
                // The loading text is cleared before the callback, which usually calls reset and
                // rebuilds the panel anyway.
                if (finalError != null) message(finalError, true);
                else { message("", false); callback.accept(finalResult); }
            });
        });
    }

    /**
     * CheckBox is a Button subclass, so consent checkboxes are disabled as well. Disabled inputs
     * are skipped, and only views that are not inputs are searched for children.
     */
    private void disableInputs(View view, List<View> changed) {
        if ((view instanceof Button || view instanceof EditText) && view.isEnabled()) {
            view.setEnabled(false); changed.add(view);
        } else if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) disableInputs(group.getChildAt(i), changed);
    }

    /**
     * Takes alternating key and value arguments, e.g. fields("a", 1, "b", "x") gives
     * {"a":1,"b":"x"}. An odd count throws an index exception, and a JSONException is rethrown
     * unchecked. With org.json, a null value removes the key instead of storing it.
     */
    private static JSONObject fields(Object... pairs) {
        var object = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return object;
    }

    /**
     * The first reset shows the order number and a refresh button while loading. The callback
     * resets again with the server title and builds labels and buttons from status, role and
     * terms.
     */
    private void showSummary() {
        reset("Аренда № " + order, null);
        button("Обновить", false, this::showSummary);
        request(workspace, null, remote -> {
            reset(remote.optString("title"), null);
            label(remote.optString("stage"));
            label("Получение: " + remote.optString("start") + " МСК");
            label("Возврат: " + remote.optString("end") + " МСК");
            label("Итого за аренду: " + remote.optInt("total") + " ₽");
            var pickupPoint = remote.optJSONObject("pickupPoint");
            if (pickupPoint != null) {
                label("Пункт выдачи по заказу");
                var pointTitle = pickupPoint.optString("title", "").trim();
                if (!pointTitle.isBlank()) label(pointTitle);
                var pointCity = pickupPoint.optString("city", "").trim();
                if (!pointCity.isBlank()) label("Город: " + pointCity);
                // isNull is checked first because optString on a JSON null gives the text "null",
                // which would otherwise be shown as an address. The hours below are handled the
                // same way.
                var pointAddress = pickupPoint.isNull("address") ? ""
                        : pickupPoint.optString("address", "").trim();
                label(pointAddress.isBlank()
                        ? "Адрес ПВЗ пока не указан. Согласуйте место передачи в переписке по заказу."
                        : "Адрес ПВЗ: " + pointAddress);
                var pointHours = pickupPoint.isNull("hours") ? "" : pickupPoint.optString("hours", "").trim();
                if (!pointHours.isBlank()) label("Время выдачи: " + pointHours);
                label("Перед поездкой подтвердите место и время в переписке по заказу.");
            }
            var status = remote.optString("status");
            var renter = "renter".equals(remote.optString("role"));
            var terms = remote.optJSONObject("terms");
            if (terms != null) {
                // A null address means the place is not agreed yet. The edit button passes the
                // loaded terms object, which editTerms keeps as the original.
                label(terms.isNull("address") ? "Место передачи ещё уточняется."
                        : "Согласованное место передачи: " + terms.optString("address"));
                if (!terms.optString("kit").isBlank()) label("Комплект: " + terms.optString("kit"));
                if (terms.optBoolean("editable"))
                    button("Уточнить место передачи и комплект", false, () -> editTerms(terms));
            }
            // Only the renter in accepted or identity_pending sees this. An unverified renter goes
            // to the identity check; a verified one sends identity_verified and reloads the
            // summary.
            var identityStage = List.of("accepted", "identity_pending").contains(status) && renter;
            if (identityStage && !remote.optBoolean("renterVerified"))
                button("Подтвердить личность", true, this::showIdentity);
            else if (identityStage)
                button("Перейти к подписанию", true,
                        () -> transition("identity_verified", next -> showSummary()));
            // The contract button is always present and is primary only while the status is
            // signing.
            button("Договор", "signing".equals(status), () -> showDocuments(null));
            // For direct payment, the owner confirms receipt and the renter confirms payment. Both
            // sides send the same transition after a confirmation dialog.
            if ("payment_pending".equals(status) && remote.optBoolean("direct")) {
                var receivesPayment = !renter;
                label("Расчёт проходит напрямую между арендатором и владельцем.");
                button(receivesPayment ? "Подтвердить получение оплаты" : "Подтвердить оплату", true,
                        () -> confirm("Подтвердить расчёт?", receivesPayment
                                ? "Подтвердите, что вы уже фактически получили деньги за эту аренду."
                                : "Подтвердите, что вы уже фактически оплатили эту аренду владельцу.",
                                () -> transition("direct_payment_confirmed", next -> {
                                    showSummary();
                                    Toast.makeText(activity, progressMessage(next), Toast.LENGTH_LONG).show();
                                })));
            }
            // The handover act opens from signing onward and is primary only in paid or handover.
            // The return act opens from active onward and is primary only in active or returning.
            if (List.of("signing", "payment_pending", "paid", "handover", "active", "returning",
                    "completed", "disputed").contains(status)) button("Фотоакт передачи",
                    List.of("paid", "handover").contains(status), () -> showAct("handover", null));
            if (List.of("active", "returning", "completed", "disputed").contains(status))
                button("Фотоакт возврата", List.of("active", "returning").contains(status),
                        () -> showAct("return", null));
            if ("completed".equals(status) && remote.optBoolean("canReview", false))
                button("Оставить отзыв об аренде", false, this::showReview);
            button("Обратиться в поддержку по заказу", false, () -> activity.openCustomerSupport(order));
            button("Обновить заказ", false, this::showSummary);
        });
    }

    private void showReview() { showReview(null); }

    /**
     * The rating lives in a one-element array so the dialog lambda can change it. A restored value
     * is clamped to 0–5, e.g. 7 becomes 5 and -1 becomes 0, and 0 means no rating. Dialog index
     * which 0–4 maps to rating 1–5 and to labels[which].
     */
    private void showReview(JSONObject restored) {
        reset("Отзыв об аренде", this::showSummary);
        screen = "review";
        var summary = new TextView(activity);
        summary.setText("Оценка не выбрана");
        panel.addView(summary);
        var rating = new int[]{restored == null ? 0 : Math.max(0, Math.min(5,
                restored.optInt("rating")))};
        var labels = new String[]{"1 из 5", "2 из 5", "3 из 5", "4 из 5", "5 из 5"};
        if (rating[0] > 0) summary.setText(labels[rating[0] - 1]);
        button("Выбрать оценку", false, () -> new AlertDialog.Builder(activity)
                .setTitle("Оценка")
                .setItems(labels, (dialog, which) -> {
                    rating[0] = which + 1;
                    summary.setText(labels[which]);
                }).show());
        var body = input("Расскажите, как прошла аренда",
                restored == null ? "" : restored.optString("body"), 1000, true);
        // The draft stores the raw text; dirty counts any rating or any non-blank text.
        screenDraft = () -> fields("rating", rating[0], "body", body.getText().toString());
        dirty = () -> rating[0] > 0 || !body.getText().toString().isBlank();
        label("Укажите факты без телефонов, адресов и чужих персональных данных.");
        button("Отправить отзыв", true, () -> {
            var text = body.getText().toString().trim();
            // Both a rating and at least 10 characters after trimming are required; otherwise
            // nothing is sent.
            if (rating[0] == 0 || text.length() < 10) {
                message("Выберите оценку и напишите хотя бы 10 символов.", true);
                return;
            }
            request("/api/reviews", fields("orderId", order, "rating", rating[0],
                    "body", text), response -> {
                // The success screen comes from reset, so it has no dirty check and back returns
                // to the summary without asking.
                reset("Отзыв отправлен", this::showSummary);
                label("После модерации он появится в профиле участника.");
            });
        });
    }

    /**
     * terms is the object loaded from the server and stays the reference for the whole screen. A
     * JSON null address is shown as empty. dirty compares untrimmed field text with that original.
     */
    private void editTerms(JSONObject terms) {
        reset("Условия передачи", this::showSummary);
        screen = "terms";
        label("Укажите договорённости с арендатором. После изменения потребуется актуальная версия договора.");
        var address = input("Место передачи", terms.isNull("address") ? "" : terms.optString("address"),
                500, true);
        var kit = input("Фактический комплект", terms.optString("kit"), 1000, true);
        // The draft keeps the whole original terms object, so restoreScreen can rebuild this
        // screen and compare its version with the server.
        screenDraft = () -> fields("original", terms, "address", address.getText().toString(),
                "kit", kit.getText().toString());
        dirty = () -> !address.getText().toString().equals(terms.isNull("address") ? "" :
                terms.optString("address")) || !kit.getText().toString().equals(terms.optString("kit"));
        page.primaryAction("Сохранить условия", () -> {
            var value = address.getText().toString().trim();
            var equipment = kit.getText().toString().trim();
            // Trimmed values must be at least 4 characters for the place and 2 for the kit. The
            // request carries the version the edit started from, not the latest one.
            if (value.length() < 4 || equipment.length() < 2) {
                message("Укажите место передачи и комплект вещи.", true); return;
            }
            request(workspace, fields("address", value, "kit", equipment, "version",
                    terms.optInt("version")), response -> { changed = true; showSummary(); });
        });
    }

    private void confirm(String title, String message, Runnable action) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton("Назад", null)
                .setPositiveButton("Подтвердить", (dialog, which) -> action.run()).show();
    }

    /**
     * Called on the network thread from run. If accountRequest throws, the key stays in the map
     * and the next attempt for the same action reuses it. Success removes the key and marks the
     * order as changed.
     */
    private JSONObject sendTransition(String action) throws Exception {
        var response = activity.accountRequest(endpoint + "/transitions", cookie, true, fields("action", action,
                "idempotencyKey", transitionKeys.computeIfAbsent(action, ignored -> UUID.randomUUID().toString())));
        transitionKeys.remove(action); changed = true; return response;
    }

    private void transition(String action, Consumer<JSONObject> callback) {
        run(() -> sendTransition(action), callback);
    }

    /**
     * isNull is also true for a missing key, so a response without waitingFor reads as fully
     * confirmed.
     */
    private static String progressMessage(JSONObject response) {
        return response.isNull("waitingFor") ? "Этап подтверждён."
                : "Подтверждение сохранено. Ожидаем вторую сторону.";
    }

    /**
     * Back returns to the summary unless the page was opened for documents only, where back closes
     * it. The notice passed in is shown above the loaded content after the rebuild.
     */
    private void showDocuments(String notice) {
        reset("Договор аренды", documentsOnly ? null : this::showSummary);
        screen = "documents";
        button("Обновить договор", false, () -> showDocuments(null));
        request(workspace + "?view=documents", null, remote -> {
            reset("Договор аренды", documentsOnly ? null : this::showSummary);
            screen = "documents";
            if (notice != null) label(notice);
            if (!remote.isNull("signingNotice")) label(remote.optString("signingNotice"));
            var status = remote.optString("status");
            var party = remote.optString("role");
            var versions = remote.optJSONArray("versions");
            // Drafts can be created and signed only in these statuses; in any other status the
            // versions are listed read-only.
            var editable = List.of("requested", "accepted", "identity_pending", "signing").contains(status);
            // Only a current version in the draft state counts, and it is the one consent and
            // signing act on.
            var draft = firstVersion(versions, "draft");
            if (!editable && (versions == null || versions.length() == 0)) {
                label("По этому заказу договор не оформлялся."); return; }
            // With no current draft in an editable status, an empty POST to the agreement endpoint
            // creates one, and the list reloads with a notice.
            if (editable && draft == null) {
                button("Сохранить проект договора", true, () ->
                        request(endpoint + "/agreement", fields(), response ->
                                showDocuments("Проект сохранён.")));
            }
            for (int i = 0; versions != null && i < versions.length(); i++) {
                var version = versions.optJSONObject(i);
                if (version == null) continue;
                var signed = "final".equals(version.optString("state"));
                var title = (signed ? "Итоговый договор" : "Проект") + " · версия " + version.optInt("version");
                heading(title);
                label(version.optBoolean("current") ? "Актуальная версия" : "Предыдущая версия");
                if (signed) label("Подтверждённые подписи: " + version.optInt("verified_parties") + " из 2");
                if (!version.isNull("preview")) button("Читать версию " + version.optInt("version"), false,
                        () -> showDocumentText(title, version.optString("preview")));
                var documentId = version.optString("id");
                var mime = version.optString("mime");
                // Saving is offered only for a 36-character id of hex digits and dashes and for
                // PDF or plain text. The file extension follows the mime type, e.g. version 2 in
                // PDF gives a name ending "-v2.pdf".
                if (documentId.matches("[a-fA-F0-9-]{36}")
                        && List.of("application/pdf", "text/plain").contains(mime)) {
                    button("Сохранить версию " + version.optInt("version"), false, () ->
                            activity.chooseDocumentDestination("Впрокат-" + order + "-v"
                                    + version.optInt("version") + ("application/pdf".equals(mime)
                                    ? ".pdf" : ".txt"), mime, destination -> {
                                // The destination arrives from a picker some time later, so
                                // visibility is checked again before the copy starts.
                                if (!visible()) return;
                                run(() -> saveDocument(documentId, destination),
                                        ignored -> message("Документ сохранён.", false));
                            }));
                }
            }
            // canSign counts as true when the server omits it.
            if (draft != null && editable && remote.optBoolean("canSign", true)) {
                var documentId = draft.optString("id");
                var hash = draft.optString("sha256");
                // Consent counts only for this party and this exact draft id. A new draft
                // therefore asks for consent again.
                var consented = containsParty(remote.optJSONArray("consents"), party,
                        "document_id", documentId);
                if (!consented) showConsent(draft, remote.optJSONObject("consent"));
                var finalVersion = firstVersion(versions, "final");
                // Signing needs the signing status, this party's consent and a readable preview.
                // If this party's signature matches the hash of the current final version, the
                // screen stops with a waiting note.
                if ("signing".equals(status) && consented && !draft.isNull("preview")) {
                    if (finalVersion != null && containsParty(remote.optJSONArray("signatures"), party,
                            "document_hash", finalVersion.optString("sha256"))) {
                        label("Ваша подпись сохранена. Ожидаем вторую сторону.");
                        return;
                    }
                    label("После согласования проекта каждая сторона подписывает договор своим кодом из письма.");
                    button("Подписать договор", true, () ->
                            showSignature(documentId, hash, draft.optString("preview"),
                                    remote.optJSONObject("signature")));
                }
            }
        });
    }

    /**
     * Runs on the network thread. The whole body is buffered before the destination is opened, so
     * a bad status, a wrong type or an oversize body writes nothing. The limit is checked before
     * each block: exactly 20 MiB passes and one more byte fails. "wt" truncates any existing
     * content. The empty result exists only because run expects a JSONObject.
     */
    private JSONObject saveDocument(String id, Uri destination) throws Exception {
        var connection = activity.mobileConnection("/api/order-documents/" + Uri.encode(id));
        try {
            connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Документ недоступен. Обновите заказ.");
            var contentType = connection.getContentType();
            if (contentType == null || !(contentType.startsWith("application/pdf")
                    || contentType.startsWith("text/plain")))
                throw new IOException("Формат документа недоступен.");
            try (var input = connection.getInputStream();
                 var buffer = new ByteArrayOutputStream()) {
                var block = new byte[8192];
                for (int read; (read = input.read(block)) != -1;) {
                    if (buffer.size() + read > 20 * 1024 * 1024)
                        throw new IOException("Документ превышает 20 МБ.");
                    buffer.write(block, 0, read);
                }
                try (var output = activity.getContentResolver().openOutputStream(destination, "wt")) {
                    if (output == null) throw new IOException("Не удалось открыть файл для сохранения.");
                    buffer.writeTo(output);
                }
                return new JSONObject();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Returns the first version that is current and in the given state, or null.
     */
    private JSONObject firstVersion(JSONArray versions, String state) {
        for (int i = 0; versions != null && i < versions.length(); i++) {
            var version = versions.optJSONObject(i);
            if (version != null && version.optBoolean("current") && state.equals(version.optString("state"))) return version;
        }
        return null;
    }


    /**
     * True when any entry has the given party and the expected value under key; null arrays give
     * false.
     */
    private boolean containsParty(JSONArray values, String party, String key, String expected) {
        for (int i = 0; values != null && i < values.length(); i++) {
            var value = values.optJSONObject(i);
            if (value != null && party.equals(value.optString("party")) && expected.equals(value.optString(key))) return true;
        }
        return false;
    }

    /**
     * Opens a separate page on top, whose back only closes that reader and leaves the workflow
     * page and its state untouched. The reader is created first so its own close can then be set
     * as its back action.
     */
    private void showDocumentText(String title, String text) {
        var reader = new NativePage(activity, title, () -> { });
        reader.backAction(reader::close);
        var body = new TextView(activity);
        body.setText(text); body.setTextSize(15); body.setTextColor(0xFF101820); body.setTextIsSelectable(true);
        reader.body.addView(body);
    }

    /**
     * Adds to the current documents panel instead of resetting it. Nothing appears without consent
     * text or a draft preview. The confirm button stays disabled until the box is ticked, and the
     * request sends the draft id, hash, checkbox state and consent revision.
     */
    private void showConsent(JSONObject draft, JSONObject consent) {
        if (consent == null || draft.isNull("preview")) return;
        heading("Согласование проекта");
        button("Прочитать актуальный проект", false,
                () -> showDocumentText("Проект договора", draft.optString("preview")));
        var accepted = checkBox(consent.optString("text"));
        var confirm = button("Подтвердить согласие", true, () ->
                request(endpoint + "/consent", fields("documentId", draft.optString("id"),
                        "hash", draft.optString("sha256"), "accepted", accepted.isChecked(),
                        "revision", consent.optString("revision")),
                        response -> showDocuments("Согласие с проектом сохранено.")));
        confirm.setEnabled(false);
        accepted.setOnCheckedChangeListener((box, checked) -> confirm.setEnabled(checked));
    }

    /**
     * Without signature terms from the server, the sign button leaves the screen unchanged. The
     * code request sends the same id and hash as the draft being signed, plus the consent
     * revision.
     */
    private void showSignature(String id, String hash, String preview, JSONObject signature) {
        if (signature == null) return;
        reset("Подписание договора", () -> showDocuments(null));
        button("Прочитать актуальный проект", false,
                () -> showDocumentText("Проект договора", preview));
        label(signature.optString("text"));
        var accepted = checkBox("Я прочитал договор и принимаю правила подписания кодом.");
        var request = button("Получить код на почту", true, () ->
                request(endpoint + "/email-signature", fields("action", "request",
                        "documentId", id, "hash", hash, "accepted", accepted.isChecked(),
                        "revision", signature.optString("revision")),
                        response -> signatureCode(response.optString("challengeId"),
                                response.optString("email"),
                                () -> showSignature(id, hash, preview, signature))));
        request.setEnabled(false);
        accepted.setOnCheckedChangeListener((box, checked) -> request.setEnabled(checked));
    }

    /**
     * Back returns to the documents list and discards the challenge.
     */
    private void signatureCode(String challenge, String email, Runnable resend) {
        reset("Код из письма", () -> showDocuments(null));
        label("Код отправлен на " + email + " и действует 10 минут.");
        var code = input("Код из письма", "", 6, false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        button("Подписать договор", true, () -> {
            var value = code.getText().toString().trim();
            // The length filter allows at most 6 characters, and this check also rejects shorter
            // or non-digit input before anything is sent.
            if (!value.matches("[0-9]{6}")) { code.setError("Введите 6 цифр"); return; }
            request(endpoint + "/email-signature", fields("action", "confirm",
                    "challengeId", challenge, "code", value), response -> {
                changed = true;
                // The server's signedParties count picks the notice: 2 means both parties have
                // signed.
                showDocuments(response.optInt("signedParties") == 2
                        ? "Обе стороны подписали договор." : "Ваша подпись сохранена.");
            });
        });
        button("Запросить новый код", false, resend);
    }

    /**
     * The label view is added first and is the panel's last child when setLabelFor links it to the
     * field for accessibility. The hint repeats the label, which restoreScreen relies on. -1 and
     * -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private EditText input(String label, String value, int max, boolean multiline) {
        label(label);
        var field = new EditText(activity);
        field.setId(View.generateViewId());
        panel.getChildAt(panel.getChildCount() - 1).setLabelFor(field.getId());
        field.setText(value); field.setHint(label); field.setTextSize(16);
        field.setMinHeight(dp(48));
        field.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setSingleLine(!multiline);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        panel.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    private CheckBox checkBox(String label) {
        var box = new CheckBox(activity);
        box.setText(label);
        panel.addView(box, new LinearLayout.LayoutParams(-1, -2));
        return box;
    }

    /**
     * Loads in two phases. Until the request returns, the draft supplier hands back a pending
     * restored draft so a state save during loading keeps it. activeActEditor is cleared so photos
     * arriving meanwhile are refused.
     */
    private void showAct(String stage, String notice) {
        var title = "return".equals(stage) ? "Фотоакт возврата" : "Фотоакт передачи";
        reset(title, this::showSummary);
        screen = "act";
        screenDraft = () -> {
            var restored = restoringActDraft;
            return restored == null ? fields("stage", stage) : restored;
        };
        button("Обновить фотоакт", false, () -> showAct(stage, null));
        activeActEditor = null;
        request(endpoint + "/act", null, remote -> {
            reset(title, this::showSummary);
            screen = "act";
            // After loading, the draft holds only the stage until ActEditor.show installs its own
            // supplier.
            screenDraft = () -> fields("stage", stage);
            activeActEditor = null;
            if (notice != null) label(notice);
            var role = remote.optString("role");
            var status = remote.optString("status");
            // Any role other than owner or renter gets only the notice.
            if (!List.of("owner", "renter").contains(role)) return;
            var acts = remote.optJSONArray("acts");
            var photoList = remote.optJSONArray("photos");
            JSONObject own = null;
            // Each party's act for this stage is shown read-only with that party's photos. The act
            // whose party matches the user's role is kept as own.
            for (int i = 0; acts != null && i < acts.length(); i++) {
                var act = acts.optJSONObject(i);
                if (act == null || !stage.equals(act.optString("stage"))) continue;
                var party = act.optString("party");
                if (role.equals(party)) own = act;
                heading(("owner".equals(party) ? "Владелец" : "Арендатор")
                        + (act.optBoolean("locked") ? " · подтверждено" : " · материалы сохранены"));
                label("Комплект: " + act.optString("kit"));
                label("Серийный номер: " + act.optString("serial"));
                label("issue".equals(act.optString("condition"))
                        ? "Есть расхождения" : "Состояние соответствует согласованному");
                if (!act.optString("comment").isBlank()) label(act.optString("comment"));
                showGallery(photoPaths(photoList, stage, party));
            }
            // An editor appears only in the statuses where this stage can still change and while
            // the user's own act is unlocked. A locked act stays read-only, and with no own act a
            // note says the act is not available yet.
            if (("return".equals(stage) ? List.of("active", "returning")
                    : List.of("signing", "payment_pending", "paid", "handover")).contains(status)
                    && (own == null || !own.optBoolean("locked"))) {
                activeActEditor = new ActEditor(stage, status, own, photoPaths(photoList, stage, role).size());
                activeActEditor.show();
                return;
            }
            if (own == null) label("Фотоакт пока недоступен на этом этапе.");
        });
    }

    /**
     * Called by the activity when picked photos return. false means they are not for this order,
     * screen, editor or stage. true means the editor handled them, even when they were refused for
     * count.
     */
    boolean acceptActPhotos(String orderId, String stage, List<Uri> uris) {
        if (!visible() || !order.equals(orderId) || !"act".equals(screen)) return false;
        var editor = activeActEditor;
        return editor != null && editor.stage.equals(stage) && editor.select(uris);
    }

    /**
     * Keeps photos of one stage and party whose ids are 36 hex-and-dash characters, and turns each
     * into an act photo path.
     */
    private List<String> photoPaths(JSONArray values, String stage, String party) {
        var paths = new ArrayList<String>();
        for (int i = 0; values != null && i < values.length(); i++) {
            var value = values.optJSONObject(i);
            if (value == null || !stage.equals(value.optString("stage"))
                    || !party.equals(value.optString("party"))) continue;
            var id = value.optString("id");
            if (id.matches("[a-fA-F0-9-]{36}")) paths.add("/api/order-act-photos/" + Uri.encode(id));
        }
        return paths;
    }

    /**
     * Each thumbnail loads on the photos executor. The bitmap is set only if the page is still
     * visible and the view is still attached, because the panel may have been rebuilt meanwhile.
     */
    private void showGallery(List<String> paths) {
        if (paths.isEmpty()) return;
        var strip = new HorizontalScrollView(activity);
        var row = new LinearLayout(activity);
        strip.addView(row);
        panel.addView(strip, new LinearLayout.LayoutParams(-1, -2));
        for (int i = 0; i < paths.size(); i++) {
            var thumbnail = new ImageView(activity);
            thumbnail.setContentDescription("Открыть фото " + (i + 1));
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setBackgroundColor(0xFFF4F7F8);
            var params = new LinearLayout.LayoutParams(dp(80), dp(80));
            params.setMarginEnd(dp(7));
            row.addView(thumbnail, params);
            var path = paths.get(i);
            // The index is copied per iteration so each tap opens the viewer at its own photo.
            int index = i;
            thumbnail.setOnClickListener(view -> new PhotoGalleryViewer(activity, paths, photos,
                    photoPath -> activity.readAccountImage(BuildConfig.API_ORIGIN + photoPath, cookie, 1),
                    position -> { }).show(index, null));
            photos.execute(() -> {
                Bitmap bitmap = activity.readAccountImage(BuildConfig.API_ORIGIN + path, cookie, 4);
                activity.runOnUiThread(() -> {
                    if (bitmap != null && visible() && thumbnail.isAttachedToWindow())
                        thumbnail.setImageBitmap(bitmap);
                });
            });
        }
    }

    /**
     * Edits the user's own act for one stage. savedCount is the number of photos already on the
     * server, and selected holds local picks not yet uploaded. key and previousInput make a
     * retried save of the same input reuse its request key.
     */
    private final class ActEditor {
        private final String stage;
        private String status;
        private final JSONObject own;
        private final int savedCount;
        private final List<Uri> selected = new ArrayList<>();
        private int baseRevision;
        private EditText kit;
        private EditText serial;
        private EditText comment;
        private CheckBox issue;
        private TextView selection;
        private CheckBox agree;
        private String key;
        private String previousInput;

        /**
         * The base revision starts from the own act, or 0 when the user has none yet.
         */
        ActEditor(String stage, String status, JSONObject own, int savedCount) {
            this.stage = stage;
            this.status = status;
            this.own = own;
            this.savedCount = savedCount;
            baseRevision = own == null ? 0 : own.optInt("revision");
        }

        /**
         * Fields are prefilled from the own act. Picking is offered while fewer than 6 photos are
         * saved. Confirming needs an existing own act with at least 3 saved photos, and its label
         * is chosen from the issue box when the form is built.
         */
        void show() {
            heading("Ваш фотоакт");
            label("Добавьте 3–6 разных фото вещи. Размер всех снимков до 10 МБ.");
            kit = input("Фактический комплект", value("kit"), 1000, true);
            serial = input("Серийный номер или отметка об отсутствии", value("serial"), 150, false);
            issue = checkBox("Есть расхождения с согласованным состоянием");
            issue.setChecked("issue".equals(value("condition")));
            comment = input("Замечания", value("comment"), 1000, true);
            selection = new TextView(activity);
            selection.setText("Сохранено фото: " + savedCount);
            panel.addView(selection);
            if (savedCount < 6) button("Выбрать фотографии", false, () -> activity.pickActPhotos(order, stage));
            button("Сохранить фотоакт", true, this::save);
            if (own != null && savedCount >= 3) {
                agree = checkBox("Вещь, комплект и сохранённые снимки сверены.");
                button(issue.isChecked() ? "Зафиксировать спор" : "Подтвердить этап",
                        false, this::confirmAct);
            }
            // A restored draft is applied once and only to the same stage. Photos are limited to
            // the free slots, content URIs only and without duplicates, e.g. 4 saved and 5 in the
            // draft keeps the first 2.
            var restored = restoringActDraft;
            restoringActDraft = null;
            if (restored != null && stage.equals(restored.optString("stage"))) {
                kit.setText(restored.optString("kit", value("kit")));
                serial.setText(restored.optString("serial", value("serial")));
                comment.setText(restored.optString("comment", value("comment")));
                issue.setChecked("issue".equals(restored.optString("condition", value("condition"))));
                var files = restored.optJSONArray("selectedPhotos");
                if (files != null)
                    for (int i = 0; i < Math.min(files.length(), 6 - savedCount); i++) {
                        var uri = Uri.parse(files.optString(i));
                        if ("content".equals(uri.getScheme()) && !selected.contains(uri)) selected.add(uri);
                    }
                baseRevision = restored.optInt("revision", baseRevision);
                key = restored.optString("key", null);
                previousInput = restored.optString("previousInput", null);
                // Compares the draft's revision with the server's. The draft stays on screen, but
                // a change on the server is reported.
                if (restored.optInt("revision", own == null ? 0 : own.optInt("revision"))
                        != (own == null ? 0 : own.optInt("revision")))
                    message("Фотоакт уже изменился. Черновик сохранён; проверьте актуальные материалы перед сохранением.", true);
            }
            updateSelection();
            // The hooks are installed only after the fields exist, because draft and hasChanges
            // read them.
            screenDraft = this::draft;
            dirty = this::hasChanges;
            activity.deliverActPhotos();
        }

        /**
         * key and previousInput can be null, and fields() then leaves them out. The restore code
         * reads them back with a null default.
         */
        private JSONObject draft() {
            var files = new JSONArray();
            for (var file : selected) files.put(file.toString());
            return fields("stage", stage, "kit", kit.getText().toString(),
                    "serial", serial.getText().toString(), "comment", comment.getText().toString(),
                    "condition", state(), "selectedPhotos", files, "key", key,
                    "previousInput", previousInput, "revision", baseRevision);
        }

        private void updateSelection() {
            selection.setText("Сохранено фото: " + savedCount + " · выбрано: " + selected.size());
        }

        /**
         * Replaces the previous selection rather than adding to it. A total over 6, e.g. 4 saved
         * plus 3 picked, is refused with a message but still reported as handled.
         */
        private boolean select(List<Uri> files) {
            if (files.size() + savedCount > 6) { message("Можно добавить до 6 фото всего.", true); return true; }
            selected.clear(); selected.addAll(files); updateSelection(); return true;
        }

        private String value(String name) { return own == null ? "" : own.optString(name, ""); }
        private String state() { return issue.isChecked() ? "issue" : "ok"; }
        private String typed(EditText field) { return field.getText().toString().trim(); }

        /**
         * Trimmed kit and serial need at least 2 characters, and a comment of at least 10 when
         * issues are marked. The serialized input, including the file URIs, decides the request
         * key: an identical retry reuses it, and any change makes a new one.
         */
        private void save() {
            var kitValue = typed(kit); var serialValue = typed(serial);
            var commentValue = typed(comment); var condition = state();
            if (kitValue.length() < 2 || serialValue.length() < 2
                    || ("issue".equals(condition) && commentValue.length() < 10)) {
                message("Укажите комплект и серийный номер. Если есть расхождения, опишите их.", true);
                return;
            }
            var paths = new JSONArray(); for (var file : selected) paths.put(file.toString());
            var input = fields("kit", kitValue, "serial", serialValue, "comment", commentValue,
                    "condition", condition, "files", paths).toString();
            if (!input.equals(previousInput)) { previousInput = input; key = UUID.randomUUID().toString(); }
            // The selection is copied because the upload runs later on the network thread, while
            // the list can still change.
            var files = new ArrayList<>(selected);
            var values = Map.of("stage", stage, "requestKey", key,
                    "revision", String.valueOf(baseRevision), "kit", kitValue, "serial", serialValue,
                    "comment", commentValue, "condition", condition);
            // On success the selection is cleared before the act reloads with a notice, and photo
            // access is pruned because the URIs are no longer needed.
            run(() -> submitAct(values, files), response -> {
                changed = true; selected.clear();
                showAct(stage, "Фотоакт сохранён.");
                activity.pruneActPhotoAccess();
            });
        }

        /**
         * Without an own act, any text, photo or ticked issue box counts as a change. Otherwise
         * the trimmed fields and the condition are compared with the saved act, and any selected
         * photo counts.
         */
        private boolean hasChanges() {
            if (own == null) return !selected.isEmpty() || !typed(kit).isEmpty()
                    || !typed(serial).isEmpty() || !typed(comment).isEmpty() || issue.isChecked();
            return !selected.isEmpty() || !value("kit").equals(typed(kit))
                    || !value("serial").equals(typed(serial)) || !value("comment").equals(typed(comment))
                    || !value("condition").equals(state());
        }

        /**
         * Confirming needs the reconciliation box ticked and no unsaved edits. With issues marked,
         * a dispute is opened instead; otherwise the confirmation dialog sends the stage
         * transition.
         */
        private void confirmAct() {
            if (!agree.isChecked() || hasChanges()) {
                message("Сохраните изменения и подтвердите, что сверили фотоакт.", true); return;
            }
            if ("issue".equals(state())) confirm("Зафиксировать спор?",
                    "Сохранённые материалы останутся в заказе.", () ->
                        transition("open_dispute", response ->
                                showAct(stage, "Спор открыт.")));
            else confirm("Подтвердить этап?",
                    "После подтверждения ваш фотоакт закроется для изменений.", () ->
                        run(() -> {
                            // Confirming a return while the rental is still "active" takes two
                            // transitions, start_return and then confirm_return, each with its own
                            // key. Once the first has gone through, a retry sends only the second.
                            if ("return".equals(stage) && "active".equals(status)) {
                                sendTransition("start_return"); status = "returning"; }
                            return sendTransition("return".equals(stage) ? "confirm_return" : "confirm_handover");
                        }, response -> showAct(stage, progressMessage(response))));
        }
    }

    /**
     * The first reset shows a refresh button while loading. A verified user moves on to the
     * contract through identity_verified. Otherwise the screen offers photo deletion, a
     * consent-gated upload and a request for verification.
     */
    private void showIdentity() {
        reset("Проверка личности", this::showSummary);
        button("Обновить статус", false, this::showIdentity);
        request("/api/mobile/identity", null, remote -> {
            reset("Проверка личности", this::showSummary);
            var status = remote.optString("status");
            if ("verified".equals(status)) {
                label("Личность подтверждена.");
                button("Перейти к договору", true,
                        () -> transition("identity_verified", response -> showDocuments(null)));
                return;
            }
            label("pending".equals(status) ? "Заявка на проверку отправлена."
                    : "Специалист сверит данные для допуска к аренде.");
            if (remote.optBoolean("hasPhoto")) {
                label("Фото документа загружено.");
                button("Удалить фото документа", false, () -> confirm("Удалить фотографию?",
                        "Ранее отправленный снимок будет удалён из заявки на проверку.", () ->
                                run(() -> activity.accountRequest("/api/identity/passport",
                                        cookie, "DELETE", null), response -> showIdentity())));
            }
            var consent = remote.optJSONObject("consent");
            if (remote.optBoolean("ready") && consent != null) {
                var agreed = checkBox(consent.optString("text"));
                // The picker result is accepted only while the page is visible and with exactly
                // one file. The consent revision travels with the upload.
                var choose = button("Выбрать фото документа", false, () ->
                        activity.pickWorkflowPhotos(false, files -> {
                            if (visible() && files.size() == 1)
                                run(() -> uploadPassport(files.get(0), consent.optString("revision")),
                                        response -> showIdentity());
                        }));
                choose.setEnabled(false);
                agreed.setOnCheckedChangeListener((box, checked) -> choose.setEnabled(checked));
            }
            // Requesting a check is hidden while a request is already pending.
            if (!"pending".equals(status)) button("Запросить проверку личности", true,
                    () -> request("/api/identity/request", fields(), response -> showIdentity()));
            button("Обновить статус", false, this::showIdentity);
        });
    }

    /**
     * Runs on the network thread. The prepared image is sent as the raw body with its own content
     * type and the consent revision in a header. Fixed-length streaming uses the exact byte count.
     */
    private JSONObject uploadPassport(Uri uri, String consentRevision) throws Exception {
        var prepared = ListingUpload.preparePhoto(activity, uri);
        var connection = activity.mobileConnection("/api/identity/passport");
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", BuildConfig.API_ORIGIN);
            connection.setRequestProperty("Content-Type", prepared.type());
            connection.setRequestProperty("X-Passport-Consent", consentRevision);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(prepared.data().length);
            try (var output = connection.getOutputStream()) { output.write(prepared.data()); }
            return readResponse(connection);
        } finally { connection.disconnect(); }
    }
    /**
     * All photos are prepared before connecting, and the running total is checked after each one.
     * Three 4 MiB photos pass at 8 MiB after the second and fail at 12 MiB on the third, before
     * any upload starts.
     */
    private JSONObject submitAct(Map<String, String> fields, List<Uri> uris) throws Exception {
        var photos = new ArrayList<ListingUpload.Photo>();
        int bytes = 0;
        for (var uri : uris) {
            var photo = ListingUpload.preparePhoto(activity, uri);
            bytes += photo.data().length;
            if (bytes > 10 * 1024 * 1024) throw new IOException("Выберите фото суммарно до 10 МБ.");
            photos.add(photo);
        }
        var connection = activity.mobileConnection(endpoint + "/act");
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", BuildConfig.API_ORIGIN);
            // The text fields and the photos go in one multipart body, with the photos under the
            // part name "files".
            ListingUpload.writeMultipart(connection, fields, photos, "files");
            return readResponse(connection);
        } finally { connection.disconnect(); }
    }

    /**
     * A 2xx status returns the parsed body. Any other status throws an IOException with the
     * server's "error" text or a default, which run then shows. A missing stream also throws.
     */
    private JSONObject readResponse(HttpURLConnection connection) throws Exception {
        var success = connection.getResponseCode() >= 200 && connection.getResponseCode() < 300;
        try (var stream = success ? connection.getInputStream() : connection.getErrorStream()) {
            if (stream == null) throw new IOException("Сервер не подтвердил действие.");
            var response = activity.readJson(stream);
            if (!success) throw new IOException(response.optString("error", "Сервер не подтвердил действие."));
            return response;
        }
    }

    /**
     * Like Supplier but allowed to throw, so run can catch any failure and turn it into a message.
     */
    private interface Remote { JSONObject run() throws Exception; }
}
