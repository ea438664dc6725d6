/*
 * Runs the in-app support screens (ticket list, one ticket's message thread, and a compose form
 * for new tickets or replies) inside a single NativePage, talking to one support endpoint whose
 * query carries the staff flag, ticket id and screen-specific parameters. show() picks the first
 * screen. Every screen calls reset() to clear the panel and per-screen hooks, then request() to
 * run a network call off the UI thread; its success callback rebuilds the panel on the UI thread.
 * The fields busy, screen, ticketId, dirty, draftState and photoSelection are shared between
 * screens and the activity. savedState() and show(JSONObject) round-trip the current screen and
 * draft, and picked photos come back through acceptPhotos(), matched by draftId.
 */
package ru.velvatra.mobile;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileSupport {
    private static final String PATH = "/api/mobile/support";
    private final MainActivity activity;
    private final String cookie;
    private final boolean staff;
    private final String order;
    private final Executor network;
    private final Executor photoNetwork;
    /**
     * Checked by visible(); when it reports false, requests are refused and late results are
     * dropped.
     */
    private final BooleanSupplier currentSession;
    private NativePage page;
    private LinearLayout panel;
    private ScrollView scroll;
    private TextView feedback;
    /**
     * True while a request is in flight. It blocks back navigation, new requests and clicks made
     * through button().
     */
    private boolean busy;
    /**
     * One of "list", "thread" or "compose". Each screen sets it after reset(), which puts it back
     * to "list".
     */
    private String screen = "list";
    private String ticketId = "";
    private String query = "";
    private String filter = "";
    private int offset;
    private String initialTicket;
    /**
     * Key that ties a photo pick started by this compose screen to its delivery through
     * acceptPhotos().
     */
    private String draftId;
    /**
     * Installed only by the compose screen and cleared by reset(), so photos cannot reach any
     * other screen.
     */
    private Consumer<List<Uri>> photoSelection;
    /**
     * Screen to return to on back. Null means this is the top screen, and back closes the page.
     */
    private Runnable parentScreen;
    /**
     * Reports unsent input. When it is true, back asks for confirmation before leaving.
     */
    private BooleanSupplier dirty = () -> false;
    private Supplier<JSONObject> draftState = JSONObject::new;
    /**
     * State handed to show(JSONObject), consumed once by the next show().
     */
    private JSONObject restorePending;
    /**
     * Held while a compose restore is still loading, so savedState() returns the original draft
     * and not the half-built screen.
     */
    private JSONObject restoringState;
    MobileSupport(MainActivity activity, String cookie, boolean staff, String order,
                  Executor network, Executor photoNetwork, BooleanSupplier currentSession) {
        this.activity = activity; this.cookie = cookie; this.staff = staff; this.order = order;
        this.network = network; this.photoNetwork = photoNetwork; this.currentSession = currentSession;
    }

    /**
     * Builds a fresh page and chooses the first screen in priority order: a pending restore, then
     * a ticket requested by id, then a new-ticket form for a customer arriving with an order, and
     * otherwise the list.
     */
    void show() {
        activity.trackSupport(this);
        page = new NativePage(activity, staff ? "Очередь поддержки" : "Мои обращения", this::back);
        panel = page.body;
        scroll = page.scroll;
        if (restorePending != null) {
            JSONObject state = restorePending;
            restorePending = null;
            restore(state);
        } else if (initialTicket != null) {
            thread(initialTicket, null);
        } else if (order != null && !staff) {
            reset("Поддержка по аренде", null);
            // Empty id and suffix fetch the base resource, which supplies the "topics" array the
            // new-ticket form needs.
            request(() -> get("", ""), response -> compose(null, response.optJSONArray("topics")));
        } else {
            list(0, "", "");
        }
    }

    boolean visibleDraft() { return page != null && visible(); }

    /**
     * Returns null when there is no open page, no live activity or no current session, so nothing
     * from a closed screen is saved.
     */
    JSONObject savedState() {
        if (!visibleDraft()) return null;
        if (restoringState != null) return restoringState;
        return json("staff", staff, "order", order, "screen", screen, "ticket", ticketId,
                "offset", offset, "query", query, "filter", filter, "draft", draftState.get());
    }

    void show(JSONObject state) {
        restorePending = state;
        show();
    }

    /**
     * Rebuilds the saved screen, falling back to the list when the saved ticket id fails the same
     * pattern showTicket() enforces.
     */
    private void restore(JSONObject state) {
        String targetScreen = state.optString("screen");
        String targetTicket = state.optString("ticket");
        if (!targetTicket.isEmpty() && !targetTicket.matches("[A-Za-z0-9-]{1,100}")) {
            list(0, "", "");
        } else if (targetScreen.equals("compose") && (!staff || !targetTicket.isEmpty())) {
            restoringState = state;
            reset("Восстанавливаем сообщение", null);
            // The retry button stays visible, though disabled, while loading. If the load fails it
            // remains on screen so the restore can be repeated with the same state.
            button("Повторить загрузку", false, () -> restore(state));
            request(() -> get("", targetTicket), response -> {
                // When a reply's ticket is gone, restoringState stays set, so a later save still
                // keeps the original draft.
                if (!targetTicket.isEmpty() && response.optJSONObject("ticket") == null) {
                    message("Обращение больше недоступно.", true);
                } else {
                    restoringState = null;
                    compose(targetTicket.isEmpty() ? null : targetTicket,
                            response.optJSONArray("topics"), state.optJSONObject("draft"));
                }
            });
        } else if (targetScreen.equals("thread") && !targetTicket.isEmpty()) {
            thread(targetTicket, null);
        } else {
            // Negative saved offsets are clamped to 0.
            list(Math.max(0, state.optInt("offset")), state.optString("query"), state.optString("filter"));
        }
    }

    private void back() {
        if (busy) return;
        // The parent is chosen before the dirty check so both the direct path and the dialog path
        // go to the same place.
        Runnable parent = parentScreen == null ? () -> page.close() : parentScreen;
        if (!dirty.getAsBoolean()) {
            parent.run();
            activity.pruneActPhotoAccess();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Сообщение не отправлено")
                .setMessage("Выйти без сохранения черновика?")
                .setNegativeButton("Продолжить", null)
                .setPositiveButton("Не сохранять", (dialog, which) -> {
                    // Discarding the draft also cancels any photo pick still pending under this
                    // draftId.
                    activity.cancelSupportPhotoPick(draftId);
                    parent.run();
                    activity.pruneActPhotoAccess();
                })
                .show();
    }

    /**
     * Accepts photos only when the compose screen is showing and the id matches the current
     * draftId. A false return tells the caller the delivery was not used.
     */
    boolean acceptPhotos(String id, List<Uri> uris) {
        if (!visibleDraft() || !screen.equals("compose") || !Objects.equals(id, draftId)
                || photoSelection == null) return false;
        photoSelection.accept(uris);
        return true;
    }

    void showTicket(String id) {
        if (!id.matches("[A-Za-z0-9-]{1,100}")) return;
        initialTicket = id;
        show();
    }

    /**
     * Clears all per-screen hooks so lambdas from the previous screen can no longer report dirty
     * input, supply a draft or take photos. It then recreates the feedback view as the first child
     * of the emptied panel.
     */
    private void reset(String title, Runnable back) {
        screen = "list";
        ticketId = "";
        dirty = () -> false;
        draftState = JSONObject::new;
        photoSelection = null;
        parentScreen = back;
        panel.removeAllViews();
        page.clearFooter();
        scroll.scrollTo(0, 0);
        page.title(title);
        page.backAction(this::back);
        feedback = new TextView(activity);
        feedback.setVisibility(View.GONE);
        // A polite live region lets accessibility services announce loading and error text as it
        // changes.
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(feedback);
    }

    private void label(String text) { activity.text(panel, text, 15, 0xFF101820, false); }

    private void message(String text, boolean error) {
        feedback.setText(text);
        feedback.setTextColor(error ? 0xFF922C31 : 0xFF5D6874);
        // Blank text hides the view, which is how message("", false) clears the loading notice.
        feedback.setVisibility(text.isBlank() ? View.GONE : View.VISIBLE);
    }

    private void button(String text, boolean primary, Runnable action) {
        // busy is checked when the button is clicked, not when it is created, so buttons built
        // before a request still ignore clicks during it.
        activity.action(panel, text, primary, () -> { if (!busy) action.run(); });
    }

    /**
     * Builds the endpoint URL, with the id encoded and the suffix appended last. Example: staff,
     * suffix "&offset=25", id "ab-1" gives "/api/mobile/support?staff=1&id=ab-1&offset=25".
     */
    private String path(String suffix, String id) {
        return PATH + "?staff=" + (staff ? "1" : "0") + (id.isEmpty() ? "" : "&id="
                + Uri.encode(id)) + suffix;
    }

    private JSONObject get(String suffix, String id) throws Exception {
        return activity.accountRequest(path(suffix, id), cookie, false, null);
    }

    private boolean visible() { return page.isOpen() && !activity.isDestroyed() && currentSession.getAsBoolean(); }

    /**
     * Refuses to start while another request runs or the screen is gone. It disables every enabled
     * input in the panel and footer, runs work on the network executor and posts the outcome back
     * to the UI thread.
     */
    private void request(Work work, Consumer<JSONObject> success) {
        if (busy || !visible()) return;
        busy = true;
        page.busy(true);
        // Only controls this call disabled are recorded, so controls that were already disabled
        // stay disabled when the others are re-enabled.
        List<View> locked = new ArrayList<>();
        disableInputs(panel, locked);
        disableInputs(page.footer, locked);
        message("Загружаем…", false);
        network.execute(() -> {
            JSONObject result = null;
            String failure = null;
            try { result = work.run(); }
            catch (Exception error) { failure = MainActivity.requestFailure(error, "Не удалось выполнить действие. Сообщение не подтверждено."); }
            String message = failure;
            JSONObject response = result;
            activity.runOnUiThread(() -> {
                // If the page closed or the session changed meanwhile, the result is dropped
                // without touching views.
                if (!visible()) return;
                busy = false;
                page.busy(false);
                locked.forEach(control -> control.setEnabled(true));
                if (message != null) message(message, true);
                else {
                    message("", false);
                    success.accept(response);
                    if (staff) activity.refreshInAppNotices();
                }
            });
        });
    }

    /**
     * Stores the paging and filter values first, so savedState() taken while loading reflects the
     * list being requested.
     */
    private void list(int newOffset, String newQuery, String newFilter) {
        offset = newOffset;
        query = newQuery;
        filter = newFilter;
        String title = staff ? "Обращения клиентов" : "Обращения в поддержку";
        reset(title, null);
        button("Обновить", false, () -> list(newOffset, newQuery, newFilter));
        // The status and query are URL-encoded, and the offset is sent as a plain number.
        request(() -> get("&offset=" + newOffset + "&q=" + Uri.encode(newQuery) + "&status=" + Uri.encode(newFilter), ""), response -> {
            // Success rebuilds the screen again, which removes the loading-time refresh button.
            reset(title, null);
            if (staff) {
                EditText search = textField("Имя клиента, тема или номер", newQuery, 100, false);
                Map<String, String> statuses = statusChoices(response.optJSONObject("statuses"), true);
                Spinner status = spinner(new ArrayList<>(statuses.values()));
                if (statuses.containsKey(newFilter)) status.setSelection(new ArrayList<>(statuses.keySet()).indexOf(newFilter));
                // Maps the spinner position back to a status key through the map's insertion
                // order, which matches the spinner items. Example: keys "", "open", "closed" and
                // position 2 give "closed".
                button("Найти", false, () -> list(0, search.getText().toString(), new ArrayList<>(statuses.keySet()).get(status.getSelectedItemPosition())));
            } else {
                button("Написать в поддержку", true, () -> compose(null, response.optJSONArray("topics")));
            }
            JSONArray items = response.optJSONArray("items");
            if (items == null || items.length() == 0) label("Обращений нет.");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) button(item.optString("topic") + " · " + item.optString("label")
                        + (staff ? "\n" + item.optString("customer") : ""), false,
                        () -> thread(item.optString("id"), null));
            }
            // Pages are 25 items. From offset 10 the previous page clamps to 0, not -15.
            if (newOffset > 0) button("Предыдущие обращения", false,
                    () -> list(Math.max(0, newOffset - 25), newQuery, newFilter));
            if (response.optBoolean("more")) button("Следующие обращения", false,
                    () -> list(newOffset + 25, newQuery, newFilter));
        });
    }

    /**
     * Builds status choices in a fixed order of four known keys, taking labels from the server.
     * Unknown keys are ignored and missing ones skipped, and "all" adds an empty key for no
     * filter.
     */
    private Map<String, String> statusChoices(JSONObject statuses, boolean all) {
        Map<String, String> result = new LinkedHashMap<>();
        if (all) result.put("", "Все статусы");
        if (statuses != null) for (String key : List.of("open", "in_progress", "waiting_user", "closed"))
            if (statuses.has(key)) result.put(key, statuses.optString(key));
        return result;
    }

    private void thread(String id, String notice) {
        // Set before loading so back and savedState() already point at this thread.
        reset("Обращение", () -> list(0, "", ""));
        screen = "thread";
        ticketId = id;
        request(() -> get("", id), response -> {
            JSONObject ticket = response.optJSONObject("ticket");
            // Without a ticket in the response, the loading screen from the first reset stays,
            // with back leading to the list.
            if (ticket == null) return;
            reset(ticket.optString("topic"), () -> list(0, "", ""));
            screen = "thread";
            ticketId = id;
            label(ticket.optString("label"));
            if (staff) label(ticket.optString("customer"));
            if (!ticket.isNull("order")) label("Заказ № " + ticket.optString("order"));
            if (notice != null) message(notice, false);
            JSONArray messages = response.optJSONArray("messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject item = messages.optJSONObject(i);
                if (item == null) continue;
                activity.text(panel, item.optBoolean("staff") ? "Поддержка" : "Клиент", 14,
                        0xFF0934A6, true);
                label(item.optString("body"));
                JSONArray files = item.optJSONArray("photos");
                List<String> urls = new ArrayList<>();
                for (int photo = 0; files != null && photo < files.length(); photo++)
                    urls.add(path("&photo=" + Uri.encode(files.optString(photo)), id));
                if (!urls.isEmpty()) button("Открыть фотографии · " + urls.size(), false,
                        () -> new PhotoGalleryViewer(activity, urls, photoNetwork,
                                url -> activity.readAccountImage(BuildConfig.API_ORIGIN + url, cookie, 1),
                                index -> {}).show(0, null));
            }
            button("Ответить", true, () -> compose(id, null));
            if (staff) {
                Map<String, String> statuses = statusChoices(response.optJSONObject("statuses"), false);
                if (!statuses.isEmpty()) button("Изменить статус", false,
                        () -> changeStatus(ticket, statuses));
                // Taking a ticket sets it to in_progress and asks the server to assign it to the
                // current user.
                button("Взять в работу", false, () -> updateStatus(ticket, "in_progress", true));
            }
            button("Обновить обращение", false, () -> thread(id, null));
        });
    }

    private void changeStatus(JSONObject ticket, Map<String, String> choices) {
        String[] values = choices.keySet().toArray(new String[0]);
        new AlertDialog.Builder(activity).setTitle("Статус обращения")
                .setItems(choices.values().toArray(new String[0]), (dialog, which) ->
                        updateStatus(ticket, values[which], false))
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Sends the ticket version loaded with the thread, then reloads the thread with a confirmation
     * notice.
     */
    private void updateStatus(JSONObject ticket, String status, boolean assign) {
        String id = ticket.optString("id");
        request(() -> activity.accountRequest(path("", id), cookie, "PATCH", json(
                "status", status, "assignToMe", assign, "version", ticket.optString("version"))),
                response -> thread(id, "Изменения сохранены."));
    }

    private void compose(String id, JSONArray topics) { compose(id, topics, null); }

    private void compose(String id, JSONArray topics, JSONObject draft) {
        boolean newTicket = id == null;
        reset(newTicket ? "Новое обращение" : "Ответ", newTicket ? () -> list(0, "", "")
                : () -> thread(id, null));
        screen = "compose";
        ticketId = id == null ? "" : id;
        // A restored draft keeps its draftId, so a photo pick made before the restore still
        // matches acceptPhotos().
        draftId = draft == null ? UUID.randomUUID().toString() : draft.optString("draftId",
                UUID.randomUUID().toString());
        List<String> names = new ArrayList<>();
        for (int i = 0; topics != null && i < topics.length(); i++) names.add(topics.optString(i));
        // A new ticket needs a topic. With none, the screen stops here with no send action, and
        // dirty stays false.
        if (newTicket && names.isEmpty()) { label("Не удалось загрузить темы обращений."); return; }
        Spinner topicSpinner = newTicket ? spinner(names) : null;
        if (newTicket && draft != null && names.contains(draft.optString("topic")))
            topicSpinner.setSelection(names.indexOf(draft.optString("topic")));
        if (newTicket && order != null) label("Заказ № " + order);
        if (!newTicket) label("Обращение № " + id);
        EditText body = textField("Сообщение", draft == null ? "" : draft.optString("body"), 4000, true);
        List<Uri> photos = new ArrayList<>();
        TextView photoSummary = new TextView(activity);
        panel.addView(photoSummary);
        if (draft != null && draft.optJSONArray("files") != null) {
            JSONArray saved = draft.optJSONArray("files");
            // At most the first five saved entries are read, and only content URIs that are not
            // already in the list are kept.
            for (int i = 0; i < Math.min(saved.length(), 5); i++) {
                Uri uri = Uri.parse(saved.optString(i));
                if ("content".equals(uri.getScheme()) && !photos.contains(uri)) photos.add(uri);
            }
        }
        photoSummary.setText("Выбрано фото: " + photos.size());
        Button clear = activity.action(panel, "Убрать вложения", () -> {
            if (busy) return;
            photos.clear();
            photoSummary.setText("Выбрано фото: 0");
            activity.pruneActPhotoAccess();
        });
        clear.setEnabled(!photos.isEmpty());
        photoSelection = selected -> {
            // A selection of more than five is rejected whole, and the previous photos stay.
            if (selected.size() > 5) { message("Можно прикрепить до 5 фото.", true); return; }
            photos.clear();
            photos.addAll(selected);
            photoSummary.setText("Выбрано фото: " + photos.size());
            clear.setEnabled(!photos.isEmpty());
        };
        button("Прикрепить фото", false, () -> activity.pickSupportPhotos(draftId));
        // Holds the last signature and request key in an array so the send lambda can update them.
        // They are restored from the draft so a resend after restore can reuse the key.
        String[] saved = {
                draft == null ? "" : draft.optString("signature"),
                draft == null ? "" : draft.optString("requestKey")
        };
        // Snapshots the live form so savedState() captures the text, topic, photo URIs and the
        // current signature and key.
        draftState = () -> {
            JSONArray fileUris = new JSONArray();
            for (Uri photo : photos) fileUris.put(photo.toString());
            return json("draftId", draftId, "body", body.getText().toString(), "topic",
                    newTicket ? names.get(topicSpinner.getSelectedItemPosition()) : "",
                    "files", fileUris, "signature", saved[0], "requestKey", saved[1]);
        };
        dirty = () -> !body.getText().toString().isBlank() || !photos.isEmpty();
        // Called once photoSelection and draftId are set, since acceptPhotos() refuses deliveries
        // until then.
        activity.deliverSupportPhotos();
        page.primaryAction("Отправить", () -> {
            String text = body.getText().toString().trim();
            // The text is trimmed, so it must hold at least two non-space characters.
            if (text.length() < 2) { body.setError("Напишите сообщение"); return; }
            String topic = newTicket ? names.get(topicSpinner.getSelectedItemPosition()) : "";
            // The request key is kept while the message content stays the same and renewed when it changes.
            String signature = json("message", text, "topic", topic, "files",
                    photos.toString()).toString();
            // A fresh draft has an empty key, which fails the 36-character pattern and so always
            // gets a new UUID.
            if (!signature.equals(saved[0]) || !saved[1].matches("[0-9a-fA-F-]{36}")) {
                saved[0] = signature;
                saved[1] = UUID.randomUUID().toString();
            }
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("body", text);
            fields.put("requestKey", saved[1]);
            if (newTicket) fields.put("topic", topic);
            if (newTicket && order != null) fields.put("order", order);
            // A copy is uploaded, so clearing or replacing photos during the upload does not
            // change the list the network thread iterates.
            List<Uri> draftPhotos = new ArrayList<>(photos);
            request(() -> upload(id, fields, draftPhotos), response -> {
                // Opens the thread named by the response id, which for a new ticket is the ticket
                // the server just created.
                thread(response.optString("id"), "Сообщение отправлено.");
                activity.pruneActPhotoAccess();
            });
        });
    }

    /**
     * Walks the view tree depth-first, disabling enabled buttons, text fields and spinners and
     * recording each one it disabled.
     */
    private void disableInputs(View view, List<View> disabled) {
        if (view instanceof Button || view instanceof EditText || view instanceof Spinner) {
            if (view.isEnabled()) {
                view.setEnabled(false);
                disabled.add(view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                disableInputs(group.getChildAt(i), disabled);
        }
    }

    /**
     * Prepares every photo before opening the connection, then posts the fields and files as
     * multipart with the session cookie and the API origin.
     */
    private JSONObject upload(String id, Map<String, String> fields, List<Uri> uris) throws Exception {
        List<ListingUpload.Photo> photos = new ArrayList<>();
        for (Uri uri : uris) photos.add(ListingUpload.preparePhoto(activity, uri));
        HttpURLConnection connection = activity.mobileConnection(path("", id == null ? "" : id));
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", BuildConfig.API_ORIGIN);
            ListingUpload.writeMultipart(connection, fields, photos, "files");
            int code = connection.getResponseCode();
            // A non-200 reply is read from the error stream so the server's "error" text can be
            // shown.
            try (InputStream stream = code == 200 ? connection.getInputStream()
                    : connection.getErrorStream()) {
                if (stream == null) throw new IOException("Сервер не подтвердил отправку.");
                JSONObject response = activity.readJson(stream);
                if (code != 200) throw new IOException(response.optString("error",
                        "Не удалось отправить сообщение."));
                // A success without a valid ticket id counts as unconfirmed, and the message asks
                // the user to check the ticket before retrying.
                if (!response.optString("id").matches("[A-Za-z0-9-]{1,100}"))
                    throw new IOException("Не удалось подтвердить отправку. Проверьте обращение перед повтором.");
                return response;
            }
        } finally { connection.disconnect(); }
    }

    private EditText textField(String hint, String value, int max, boolean multiline) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setTextSize(16);
        field.setTextColor(0xFF101820);
        field.setMinHeight(activity.dp(48));
        field.setText(value);
        field.setSingleLine(!multiline);
        if (multiline) field.setMinLines(4);
        field.setInputType(InputType.TYPE_CLASS_TEXT | (multiline
                ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        // The length filter caps input at max characters, including pasted text.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        panel.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    private Spinner spinner(List<String> items) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, items));
        panel.addView(spinner, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        return spinner;
    }

    /**
     * Takes alternating key and value arguments. Keys must be Strings, and a JSONException is
     * rethrown unchecked so callers stay in lambdas.
     */
    private static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
        return result;
    }

    /**
     * Lets network lambdas throw checked exceptions, which request() turns into an error message.
     */
    private interface Work { JSONObject run() throws Exception; }
}
