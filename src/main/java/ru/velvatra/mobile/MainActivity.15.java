package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * A single worker thread runs every network request one at a time, in the order it was queued.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();

    private String session;

    private final class RentalDatesDialog {
        private final String slug;
        private final Locale russian = new Locale("ru", "RU");
        private final DateTimeFormatter timeLabel =
                DateTimeFormatter.ofPattern("d MMMM, HH:mm", russian).withZone(moscow);
        private AlertDialog dialog;
        private Button pickDate;
        private EditText duration;
        private TextView result;
        private Button check;
        private LinearLayout bookingForm;
        private CheckBox bookingConsent;
        private Button loginToBook;
        private TextView submitFeedback;
        private LocalDate start;
        private int requestId;
        private boolean datesAvailable;
        private boolean submitting;
        private String bookingKey;

        private void submitBooking() {
            // Ignore taps while a send is in flight, before the dates were confirmed free, without
            // consent, or when the inputs are no longer valid.
            if (submitting || !datesAvailable || !bookingConsent.isChecked() || !canCheck()) return;
            // Take a copy of the session, start date and length now, so edits made during the send
            // cannot change what is posted or how the reply is judged.
            String sessionCookie = session;
            if (sessionCookie == null) return;
            LocalDate requestedStart = start;
            int requestedDays = days();
            // The key is created once and then reused, so a resend after a lost reply posts the
            // same requestKey.
            if (bookingKey == null) bookingKey = UUID.randomUUID().toString();
            String requestKey = bookingKey;
            setSubmitting(true);
            showSubmitFeedback("Отправляем заявку…", -10655628);
            network.execute(() -> {
                String orderId = null;
                // This stays 0 when the connection fails before any response code is read.
                int status = 0;
                boolean missingProfile = false;
                String message = "Не удалось получить ответ. Повторите отправку или проверьте «Мои аренды».";
                try {
                    HttpURLConnection connection = mobileConnection("/api/orders");
                    try {
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Origin", "https://rentals.example");
                        connection.setRequestProperty("Cookie", sessionCookie);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setDoOutput(true);
                        JSONObject body = new JSONObject()
                                .put("listingSlug", slug)
                                .put("startDate", requestedStart.toString())
                                .put("days", requestedDays)
                                .put("requestKey", requestKey);
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        status = connection.getResponseCode();
                        if (status == 200 || status == 201) {
                            String received = readJsonResponse(connection).getString("order");
                            // A blank order id counts as a failure and falls through to the error
                            // message.
                            if (!received.isBlank()) orderId = received;
                        } else {
                            try (InputStream errorStream = connection.getErrorStream()) {
                                if (errorStream != null) {
                                    JSONObject error = readJson(errorStream);
                                    // The server's error text replaces the default only when the
                                    // error body has one.
                                    message = error.optString("error", message);
                                    missingProfile = "profile_required".equals(error.optString("code"));
                                }
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | JSONException error) {
                    // keep the status and message gathered before the failure
                }
                String finalOrderId = orderId;
                int finalStatus = status;
                boolean finalMissingProfile = missingProfile;
                String finalMessage = message;
                runOnUiThread(() -> {
                    // Drop the reply if the screen is gone, the dialog was closed, or the session
                    // changed since sending.
                    if (isDestroyed() || isFinishing() || !dialog.isShowing() || !sessionCookie.equals(session)) return;
                    setSubmitting(false);
                    if (finalOrderId != null) {
                        dialog.dismiss();
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Заявка отправлена")
                                .setMessage("№ " + finalOrderId + "\nОтвет владельца появится в разделе «Мои аренды».")
                                .setNegativeButton("Закрыть", null)
                                .setPositiveButton("Мои аренды", (d, option) -> openRentals())
                                .show();
                        return;
                    }
                    // A 401 closes the dialog and opens the rentals screen instead of showing an
                    // error.
                    if (finalStatus == 401) {
                        dialog.dismiss();
                        openRentals();
                        return;
                    }
                    // The profile prompt is shown in addition to the inline feedback below, not in
                    // place of it.
                    if (finalMissingProfile) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Данные для аренды")
                                .setMessage(finalMessage + " Даты и вещь сохранятся в ссылке возврата.")
                                .setNegativeButton("Позже", null)
                                .setPositiveButton("Дополнить данные", (d, option) -> showAccountDetails())
                                .show();
                    }
                    showSubmitFeedback(finalMessage, -7197647);
                });
            });
        }

        private void setSubmitting(boolean value) {
            submitting = value;
            // While sending, the dialog cannot be cancelled and the date, length and consent
            // inputs are locked.
            dialog.setCancelable(!value);
            dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setEnabled(!value);
            pickDate.setEnabled(!value);
            duration.setEnabled(!value);
            bookingConsent.setEnabled(!value);
            updateSubmit();
        }

        private void showSubmitFeedback(String message, int color) {
            submitFeedback.setText(message);
            submitFeedback.setTextColor(color);
            submitFeedback.setVisibility(View.VISIBLE);
        }

        private void requestAvailability() {
            if (!canCheck()) {
                clearResult();
                return;
            }
            // Each check gets a new number, and only the reply to the latest one is applied.
            int requestNumber = ++requestId;
            int requestedDays = days();
            LocalDate requestedStart = start;
            result.setVisibility(View.GONE);
            hideCheckout();
            setCheckEnabled(false);
            check.setText("Проверяем…");
            network.execute(() -> {
                String message;
                int color;
                boolean available = false;
                try {
                    HttpURLConnection connection = mobileConnection("/api/availability?item="
                            + Uri.encode(slug) + "&start=" + requestedStart + "&days=" + requestedDays);
                    try {
                        // Any status other than 200 ends in the generic failure message.
                        if (connection.getResponseCode() != 200) throw new IOException();
                        JSONObject response = readJsonResponse(connection);
                        boolean free = response.getBoolean("available");
                        // Start and end are read even when the dates are busy, so a reply without
                        // them shows the failure message.
                        String bookedStart = timeLabel.format(Instant.parse(response.getString("start")));
                        String bookedEnd = timeLabel.format(Instant.parse(response.getString("end")));
                        if (free) {
                            message = "Даты свободны на момент проверки\n"
                                    + "Получение: " + bookedStart + " МСК\n"
                                    + "Возврат: " + bookedEnd + " МСК\n"
                                    + "Аренда за этот срок: "
                                    + NumberFormat.getIntegerInstance(russian).format(response.getLong("rental")) + " ₽";
                            // This colour also marks success when the background is picked below.
                            color = -15310266;
                            available = true;
                        } else {
                            message = "В выбранный срок есть занятые даты. Выберите другой период.";
                            color = -7197647;
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | JSONException | DateTimeException error) {
                    message = "Не удалось проверить даты. Попробуйте ещё раз.";
                    color = -7197647;
                }
                String finalMessage = message;
                int finalColor = color;
                boolean finalAvailable = available;
                runOnUiThread(() -> {
                    if (isDestroyed() || !dialog.isShowing() || requestId != requestNumber) return;
                    result.setText(finalMessage);
                    result.setTextColor(finalColor);
                    result.setPadding(dp(12), dp(10), dp(12), dp(10));
                    // The background is chosen by comparing the text colour, so both must change
                    // together.
                    result.setBackground(surface(12, finalColor == -15310266 ? -1180685 : -4113));
                    result.setVisibility(View.VISIBLE);
                    check.setText("Проверить даты");
                    // canCheck is read again because the inputs may have changed while the request
                    // ran.
                    setCheckEnabled(canCheck());
                    datesAvailable = finalAvailable;
                    if (finalAvailable && canCheck()) {
                        check.setVisibility(View.GONE);
                        // Without a session the login button is shown instead of the booking form.
                        if (session == null) loginToBook.setVisibility(View.VISIBLE);
                        else bookingForm.setVisibility(View.VISIBLE);
                    }
                });
            });
        }
    }

    private enum RentalAction {
        ACCEPT("accept", "Принять заявку", "Принять",
                "После принятия заявка перейдёт на проверку арендатора."),
        REJECT("reject", "Отклонить заявку", "Отклонить",
                "Заявка будет отменена. Даты снова станут доступны для аренды."),
        CANCEL("cancel", "Отменить заявку", "Отменить",
                "После отмены даты снова станут доступны для аренды. Если вы уже заплатили владельцу напрямую, согласуйте с ним возврат.");

        final String code;
        final String label;
        final String confirmLabel;
        final String confirmation;

        RentalAction(String code, String label, String confirmLabel, String confirmation) {
            this.code = code; this.label = label; this.confirmLabel = confirmLabel; this.confirmation = confirmation;
        }
    }

    private final class MobileAdminDialog {
        private static final String OPERATIONS = "/api/mobile/admin/operations";
        private static final String MODERATION = "/api/mobile/admin/moderation";
        /**
         * The session is captured when the dialog is created, and replies are dropped once it no
         * longer matches.
         */
        private final String cookie = session;
        private NativePage page;
        private LinearLayout panel;
        private boolean startWithModeration;

        void show(String code) {
            if (cookie == null) return;
            // The close action reads the page field when it runs, after it has been assigned.
            page = new NativePage(MainActivity.this, "Управление площадкой", () -> page.close());
            panel = page.body;
            load(code);
        }

        private void load(String code) {
            panel.removeAllViews(); text(panel, "Загружаем сводку…", 15, -10655628, false);
            network.execute(() -> {
                JSONObject data; boolean pairingRequired = false; boolean failed = false;
                try {
                    if (code != null) {
                        JSONObject approval = accountRequest("/api/mobile/admin", cookie, true, new JSONObject().put("code", code));
                        // A missing "approved" flag counts as not approved, so pairing is asked
                        // for.
                        pairingRequired = !approval.optBoolean("approved");
                    }
                    // The overview is fetched only after approval passes, and a null result leads
                    // to the pairing screen.
                    data = pairingRequired ? null : accountRequest("/api/mobile/admin", cookie, false).optJSONObject("overview");
                } catch (Exception error) { data = null; failed = true; }
                boolean st = failed; JSONObject finalData = data; boolean needsCode = pairingRequired;
                runOnUiThread(() -> { if (!isDestroyed() && page.isOpen() && cookie.equals(session)) { panel.removeAllViews();
                    // Retry passes no code, so the approval step is skipped.
                    if (st) { text(panel, "Не удалось открыть сводку.", 15, -15722464, false); action(panel, "Повторить", () -> load(null)); }
                    else if (finalData == null) showPairing(needsCode);
                    else if (startWithModeration && finalData.optBoolean("can_moderate")) { startWithModeration = false; loadQueue(0, null); }
                    else showOverview(finalData);
                }});
            });
        }
    }
}
