package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * A single thread runs account and order requests one after another. Photo uploads use their
     * own pool of three threads.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);

    private int tab;
    private String session;
    private String accountId;

    private JSONObject selected;
    private JSONObject pendingBooking;
    private boolean publishAfterLogin;
    private RentalOrderPage activeRentalOrder;
    private RentalOrderPage chatReturnOrder;

    private final class RentalOrderPage {
        private final String publicId;
        /**
         * The session cookie and account id are captured when the page is built. Every later step
         * compares this cookie to the current session, so a page opened under one sign-in does
         * nothing after a sign-out or an account switch.
         */
        private final String cookie;
        private final String actor;
        private final List<Button> orderActions = new ArrayList<>();
        private JSONObject order;
        private NativePage page;
        private TextView feedback;
        private Button chat;
        private boolean busy;

        RentalOrderPage(JSONObject order) {
            this.order = order;
            publicId = order.optString("publicId");
            cookie = session;
            actor = accountId;
        }

        void show() {
            activeRentalOrder = this;
            page = new NativePage(MainActivity.this, "Заявка № " + publicId, () -> {
                // Back is ignored while a decision is being saved.
                if (!busy) page.close();
            });
            renderOrder();
        }

        private void renderOrder() {
            LinearLayout body = page.body;
            body.removeAllViews();
            orderActions.clear();
            showRentalSummary(body, order);
            showRentalProgress(body, order.optJSONObject("progress"));
            chat = action(body, "Переписка по заказу", () -> {
                page.close();
                chatReturnOrder = this;
                openChat(publicId, order.optString("title"), true, true);
            });
            boolean canDecide = order.optBoolean("canDecide");
            boolean canCancel = order.optBoolean("canCancel");
            // Feedback is created only when a decision or cancel action exists. send is reachable
            // only through those actions, so it never sees a null feedback view.
            if (canDecide || canCancel) {
                feedback = new TextView(MainActivity.this);
                feedback.setTextSize(15);
                feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                feedback.setVisibility(View.GONE);
                body.addView(feedback);
                if (canDecide) {
                    addAction(body, RentalAction.ACCEPT);
                    addAction(body, RentalAction.REJECT);
                }
                if (canCancel) addAction(body, RentalAction.CANCEL);
            }
            orderActions.add(action(body, "Оформление аренды", true, this::openRentalWorkflow));
        }

        private void openRentalWorkflow() {
            if (busy || cookie == null || !cookie.equals(session)) return;
            // The workflow is given this check so it can stop acting once the session no longer
            // matches the one the page was opened with.
            BooleanSupplier stillSignedIn = () -> cookie.equals(session);
            new RentalWorkflow(MainActivity.this, publicId, cookie, network, photoNetwork,
                    stillSignedIn, () -> {
                        // When the workflow finishes, the order is refreshed only if the same
                        // session is still active.
                        if (cookie.equals(session)) refreshOrder();
                    }).show();
        }

        private void refreshOrder() {
            if (!page.isOpen() || !cookie.equals(session)) return;
            network.execute(() -> {
                try {
                    JSONArray orders = accountRequest("/api/orders", cookie, false).getJSONArray("orders");
                    JSONObject match = null;
                    // If several orders share this publicId, the last one wins.
                    for (int index = 0; index < orders.length(); index++) {
                        if (publicId.equals(orders.getJSONObject(index).optString("publicId"))) {
                            match = orders.getJSONObject(index);
                        }
                    }
                    JSONObject found = match;
                    runOnUiThread(() -> {
                        if (!page.isOpen() || !cookie.equals(session)) return;
                        // An order that is no longer in the list closes the page and reloads the
                        // account tab instead of showing stale data.
                        if (found == null) {
                            page.close();
                            loadAccountTab();
                        } else {
                            order = found;
                            renderOrder();
                        }
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (page.isOpen()) {
                            Toast.makeText(MainActivity.this,
                                    "Обновите список аренд, чтобы увидеть актуальный статус.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }

        private void addAction(LinearLayout body, RentalAction rentalAction) {
            orderActions.add(action(body, rentalAction.label, rentalAction == RentalAction.ACCEPT,
                    () -> confirm(rentalAction)));
        }

        private void confirm(RentalAction rentalAction) {
            // The actor is required because it is part of the idempotency key built in send.
            if (busy || cookie == null || actor == null || !cookie.equals(session)) return;
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(rentalAction.label + "?")
                    .setMessage(rentalAction.confirmation)
                    .setNegativeButton("Назад", null)
                    .setPositiveButton(rentalAction.confirmLabel, (dialog, which) -> send(rentalAction))
                    .show();
        }

        private void send(RentalAction rentalAction) {
            // Busy is set on the UI thread before the request is queued, so a second confirmation
            // tap cannot send the decision twice.
            if (busy) return;
            busy = true;
            setBusy(true);
            feedback.setTextColor(-10655628);
            feedback.setText("Сохраняем решение…");
            feedback.setVisibility(View.VISIBLE);
            String code = rentalAction.code;
            // Same actor, order and decision always give the same key, so a repeated request is not applied twice
            String idempotencyKey = UUID.nameUUIDFromBytes(("velvatra:order-decision:"
                    + actor + ":" + publicId + ":" + code).getBytes(StandardCharsets.UTF_8)).toString();
            network.execute(() -> {
                // Status stays 0 and the default message is kept when the request fails before a
                // response code is read.
                int status = 0;
                String message = "Не удалось получить ответ. Попробуйте ещё раз.";
                HttpURLConnection connection = null;
                try {
                    connection = mobileConnection("/api/orders/" + Uri.encode(publicId) + "/transitions");
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Origin", "https://rental.example");
                    connection.setRequestProperty("Cookie", cookie);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    byte[] body = new JSONObject()
                            .put("action", code)
                            .put("idempotencyKey", idempotencyKey)
                            .toString()
                            .getBytes(StandardCharsets.UTF_8);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                    status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        // The error stream can be null when the server sends no body, so the
                        // default message is used.
                        try (InputStream error = connection.getErrorStream()) {
                            if (error != null) {
                                message = readJson(error).optString("error", message);
                            }
                        }
                    }
                } catch (IOException | JSONException ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                }
                int statusCode = status;
                String finalMessage = message;
                runOnUiThread(() -> {
                    // A result that arrives after the activity is destroyed, the session has
                    // changed or the page was closed is dropped. In that case busy stays set, but
                    // the page is already gone.
                    if (isDestroyed() || !cookie.equals(session) || !page.isOpen()) return;
                    busy = false;
                    setBusy(false);
                    // Success, conflict and unauthorized all close the page and reload the account
                    // tab. Only a conflict shows the server's message. Any other code, including 0
                    // after an I/O or JSON failure, keeps the page open and shows the message in
                    // the feedback line.
                    if (statusCode == HttpURLConnection.HTTP_OK
                            || statusCode == HttpURLConnection.HTTP_CONFLICT
                            || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        page.close();
                        if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
                            Toast.makeText(MainActivity.this, finalMessage, Toast.LENGTH_LONG).show();
                        }
                        loadAccountTab();
                    } else {
                        feedback.setTextColor(-7197647);
                        feedback.setText(finalMessage);
                    }
                });
            });
        }

        private void setBusy(boolean value) {
            chat.setEnabled(!value);
            for (Button button : orderActions) button.setEnabled(!value);
            page.busy(value);
        }
    }

    private final class RentalDatesDialog {
        private final String slug;
        private final int minimumDays;
        private final ZoneId moscow = ZoneId.of("Europe/Moscow");
        private final Locale russian = new Locale("ru", "RU");
        private final DateTimeFormatter dateLabel = DateTimeFormatter.ofPattern("d MMMM yyyy", russian);
        private final DateTimeFormatter timeLabel = DateTimeFormatter.ofPattern("d MMMM, HH:mm", russian)
                .withZone(moscow);
        private LocalDate start;
        private final int initialDays;
        private AlertDialog dialog;
        private Button pickDate;
        private EditText duration;
        private TextView result;
        private TextView submitFeedback;
        private Button check;
        private Button loginToBook;
        private LinearLayout bookingForm;
        private CheckBox bookingConsent;
        private Button submit;
        private int requestId;
        private String bookingKey;
        private boolean datesAvailable;
        private boolean submitting;

        RentalDatesDialog(String slug, int minimumDays, LocalDate start, int days) {
            this.slug = slug;
            this.minimumDays = minimumDays;
            this.start = start;
            initialDays = days;
        }

        RentalDatesDialog(String slug, int minimumDays) {
            // Without a start date the duration defaults to the minimum number of days.
            this(slug, minimumDays, null, minimumDays);
        }

        void show() {
            LinearLayout content = column();
            content.setPadding(dp(20), dp(8), dp(20), dp(12));
            ScrollView scroll = new ScrollView(MainActivity.this);
            scroll.addView(content);

            text(content, "Дата получения", 14, -15722464, true);
            pickDate = action(content, "Выбрать дату", () -> chooseDate());
            if (start != null) showStartDate();
            text(content, "Количество суток", 14, -15722464, true);
            duration = new EditText(MainActivity.this);
            duration.setId(View.generateViewId());
            // The label is the view added by the preceding text call, so that call must stay
            // directly before this one.
            android.view.View durationLabel = content.getChildAt(content.getChildCount() - 1);
            durationLabel.setLabelFor(duration.getId());
            duration.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            duration.setSingleLine(true);
            // Two digits cap the input at 99. canCheck then limits the value to the range from
            // minimumDays to 30.
            duration.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
            duration.setText(String.valueOf(initialDays));
            duration.setPadding(dp(12), 0, dp(12), 0);
            duration.setBackground(fieldBackground());
            content.addView(duration, new LinearLayout.LayoutParams(-1, dp(48)));
            text(content, "От " + minimumDays + " до 30 суток. Расчёт времени по Москве.", 13,
                    -10655628, false);

            result = new TextView(MainActivity.this);
            result.setTextSize(15);
            result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            result.setVisibility(View.GONE);
            content.addView(result, new LinearLayout.LayoutParams(-1, -2));

            check = action(content, "Проверить даты", true, this::requestAvailability);
            setCheckEnabled(canCheck());
            loginToBook = action(content, "Войти и продолжить", true, this::signInForBooking);
            loginToBook.setVisibility(View.GONE);
            bookingForm = column();
            content.addView(bookingForm);
            bookingForm.setVisibility(View.GONE);
            text(bookingForm, "Оплату согласуйте с владельцем после подтверждения заявки.", 13,
                    -10655628, false);
            action(bookingForm, "Правила сервиса",
                    () -> openWebsite("/pravila"));
            bookingConsent = new CheckBox(MainActivity.this);
            bookingConsent.setText("Принимаю правила сервиса и подтверждаю условия заявки");
            bookingConsent.setTextColor(-15722464);
            bookingForm.addView(bookingConsent, new LinearLayout.LayoutParams(-1, -2));
            submitFeedback = new TextView(MainActivity.this);
            submitFeedback.setTextSize(14);
            bookingForm.addView(submitFeedback, new LinearLayout.LayoutParams(-1, -2));
            submitFeedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            submitFeedback.setVisibility(View.GONE);
            submit = action(bookingForm, "Отправить заявку", true, this::submitBooking);
            bookingConsent.setOnCheckedChangeListener((checkbox, value) -> updateSubmit());
            updateSubmit();

            duration.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                    clearResult();
                }
                @Override public void afterTextChanged(Editable edited) {}
            });

            dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Даты аренды")
                    .setView(scroll)
                    .setNegativeButton("Закрыть", null)
                    .create();
            // The keyboard stays hidden when the dialog first opens.
            dialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.show();
            // A dialog reopened with a known start date, for example after sign-in, checks
            // availability at once.
            if (start != null && canCheck()) requestAvailability();
        }

        private void signInForBooking() {
            // Sign-in is offered only for dates that were found available and still pass
            // validation.
            if (!datesAvailable || !canCheck()) return;
            try {
                // The chosen slug, minimum, start and days are kept so the booking can resume
                // after sign-in.
                pendingBooking = new JSONObject()
                        .put("slug", slug)
                        .put("minimum", minimumDays)
                        .put("start", start.toString())
                        .put("days", days());
            } catch (JSONException error) {
                // put with a non-null key and these values is not expected to throw, so the
                // checked exception is rethrown unchecked.
                throw new IllegalStateException(error);
            }
            publishAfterLogin = false;
            selected = null;
            tab = 3;
            dialog.dismiss();
            render();
        }

        // Before 10:00 Moscow time the rental may still start today, otherwise tomorrow
        private LocalDate earliestDate() {
            ZonedDateTime nowMoscow = ZonedDateTime.now(moscow);
            boolean beforeTodayCutoff = nowMoscow.toLocalTime().isBefore(LocalTime.of(10, 0));
            LocalDate today = nowMoscow.toLocalDate();
            return beforeTodayCutoff ? today : today.plusDays(1);
        }

        private void chooseDate() {
            LocalDate earliest = earliestDate();
            LocalDate initial = start != null && !start.isBefore(earliest) ? start : earliest;
            DatePickerDialog picker = new DatePickerDialog(MainActivity.this,
                    (view, year, month, day) -> {
                        // DatePicker months are 0-based, so 0 means January. 382 subtracts one for
                        // the same reason.
                        start = LocalDate.of(year, month + 1, day);
                        showStartDate();
                        clearResult();
                    },
                    initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
            // The picker works in the device time zone. The Moscow-based earliest date is
            // converted at local midnight, so the same calendar day is the first one that can be
            // picked. For example, at 11:00 Moscow time the first selectable day is tomorrow.
            picker.getDatePicker().setMinDate(earliest.atStartOfDay(ZoneId.systemDefault())
                    .toInstant().toEpochMilli());
            picker.show();
        }

        private void showStartDate() {
            String value = dateLabel.format(start);
            pickDate.setText(value);
            pickDate.setContentDescription("Дата получения, " + value);
        }

        private int days() {
            try {
                return Integer.parseInt(duration.getText().toString());
            } catch (NumberFormatException error) {
                // Empty or non-numeric input counts as 0 days, which always fails canCheck.
                return 0;
            }
        }

        private boolean canCheck() {
            int value = days();
            // The start date is checked against the cutoff again on every call. A date picked at
            // 09:50 Moscow time for today becomes invalid after 10:00.
            return start != null && !start.isBefore(earliestDate())
                    && value >= minimumDays && value <= 30;
        }

        private void setCheckEnabled(boolean value) {
            check.setEnabled(value);
            check.setAlpha(value ? 1 : 0.55f);
        }

        private void clearResult() {
            // Any change to the date or duration invalidates the previous check. The counter is
            // bumped, the booking key is dropped and the checkout is hidden until dates are
            // checked again.
            requestId++;
            bookingKey = null;
            result.setVisibility(View.GONE);
            hideCheckout();
            check.setText("Проверить даты");
            setCheckEnabled(canCheck());
        }

        private void hideCheckout() {
            datesAvailable = false;
            loginToBook.setVisibility(View.GONE);
            bookingForm.setVisibility(View.GONE);
            // Consent is cleared with every reset, so it must be given again for the new dates.
            bookingConsent.setChecked(false);
            submitFeedback.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
        }

        private void updateSubmit() {
            // Submit needs consent and stays disabled while a submission is in progress.
            boolean canSubmit = bookingConsent.isChecked() && !submitting;
            submit.setEnabled(canSubmit);
            submit.setAlpha(canSubmit ? 1F : 0.55f);
        }

    }

}
