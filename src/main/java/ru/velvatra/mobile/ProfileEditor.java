/*
 * Edits the signed-in account's name, city and rental phone on a NativePage. show either rebuilds
 * the form from a saved draft or fetches the account with a GET on /api/auth/me. form builds one
 * EditText per FIELDS row into inputs, and save checks them in that order and sends a PATCH to the
 * same path. Requests run on the network executor and their results come back through
 * runOnUiThread, where visible() drops them once the page is closed or current reports false. busy
 * is shared by save, the page's close handler and the result callback, so the page cannot close or
 * save twice while a PATCH is in flight.
 */
package ru.velvatra.mobile;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * «Личные данные»: the account's name and city and the phone that a rental request needs. The
 * draft survives a restart through savedState; a save re-reads the account through onSaved.
 */
final class ProfileEditor {
	/**
	 * Each row is the JSON key, the label that also serves as the hint, and the input's maximum
	 * length, which form parses. The row order sets the form layout and the order in which save
	 * checks and reports fields.
	 */
	private static final String[][] FIELDS = {
			{"first_name", "Имя", "80"}, {"last_name", "Фамилия", "80"},
			{"city", "Город", "120"}, {"phone", "Телефон для связи по аренде", "20"}
	};
	private final MainActivity activity;
	private final String cookie;
	private final ExecutorService network;
	/**
	 * Asked on every callback through visible(); a false answer makes pending load and save
	 * results be ignored.
	 */
	private final BooleanSupplier current;
	private final Runnable onSaved;
	/**
	 * Keyed by FIELDS key in insertion order, so savedState and save walk the fields as they
	 * appear on screen; it stays empty until form runs.
	 */
	private final LinkedHashMap<String, EditText> inputs = new LinkedHashMap<>();
	private NativePage page;
	private TextView error;
	/**
	 * True from the start of a PATCH until its result reaches the UI thread.
	 */
	private boolean busy;

	ProfileEditor(MainActivity activity, String cookie, ExecutorService network,
			BooleanSupplier current, Runnable onSaved) {
		this.activity = activity;
		this.cookie = cookie;
		this.network = network;
		this.current = current;
		this.onSaved = onSaved;
	}

	boolean visible() {
		return page != null && page.isOpen() && current.getAsBoolean();
	}

	/**
	 * Returns the current text of every built field. Before form has run it returns an empty
	 * object, which show treats as no draft.
	 */
	JSONObject savedState() {
		JSONObject draft = new JSONObject();
		for (Map.Entry<String, EditText> entry : inputs.entrySet()) try {
			draft.put(entry.getKey(), entry.getValue().getText().toString());
		} catch (Exception ignored) {
		}
		return draft;
	}

	void show(JSONObject saved) {
		page = new NativePage(activity, "Личные данные", () -> {
			// Closing is ignored while a save is running, so the page stays open to show the save
			// result.
			if (!busy) page.close();
		});
		// A draft saved before the form loaded is empty: the account is loaded instead.
		if (saved != null && saved.length() > 0) form(saved);
		else load();
	}

	private void load() {
		// Drops any Save button left from an earlier form, so nothing can be saved while loading
		// or after a failed load.
		page.clearFooter();
		page.body.removeAllViews();
		activity.text(page.body, "Загружаем данные…", 15, 0xFF5D6874, false);
		network.execute(() -> {
			JSONObject user = null;
			try {
				// A response without a user object throws here and ends in the retry screen, just
				// like a failed request.
				user = activity.accountRequest("/api/auth/me", cookie, false).getJSONObject("user");
			} catch (Exception ignored) {
			}
			JSONObject loaded = user;
			activity.runOnUiThread(() -> {
				if (!visible()) return;
				if (loaded != null) {
					form(loaded);
					return;
				}
				page.body.removeAllViews();
				activity.text(page.body, "Не удалось загрузить личные данные.", 15, 0xFF101820, false);
				activity.action(page.body, "Повторить", this::load);
			});
		});
	}

	private void form(JSONObject values) {
		page.body.removeAllViews();
		inputs.clear();
		activity.text(page.body, "Имя и город видны в профиле. Телефон нужен для заявок на аренду и передаётся только владельцу подтверждённого заказа.", 14, 0xFF5D6874, false);
		error = new TextView(activity);
		error.setTextColor(0xFF922C31);
		error.setTextSize(14);
		error.setVisibility(View.GONE);
		page.body.addView(error);
		for (String[] field : FIELDS) {
			activity.text(page.body, field[1], 13, 0xFF5D6874, false);
			EditText input = new EditText(activity);
			// isNull lets a JSON null show as an empty field; values can be either a saved draft
			// or the server's user object.
			input.setText(values.isNull(field[0]) ? "" : values.optString(field[0], ""));
			input.setHint(field[1]);
			input.setTextSize(16);
			input.setSingleLine(true);
			input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(field[2]))});
			input.setInputType(field[0].equals("phone") ? InputType.TYPE_CLASS_PHONE
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			page.body.addView(input);
			inputs.put(field[0], input);
		}
		// save later takes the footer's first child to be this button.
		page.primaryAction("Сохранить", this::save);
	}

	private void save() {
		if (busy || !visible()) return;
		JSONObject body = new JSONObject();
		for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
			String value = entry.getValue().getText().toString().trim();
			// The phone may stay empty until the first rental request; a given one needs 10 to 15
			// digits. Name and city need at least two characters.
			boolean phone = entry.getKey().equals("phone");
			String digits = value.replaceAll("[^0-9]", "");
			// Example: "+7 900 123-45-67" matches the pattern and leaves 11 digits, so it is
			// accepted, while "12345" has 5 digits and is refused. A one-letter first name such as
			// "М" fails the two-character rule, but last_name may be empty. The first failing
			// field stops the save before anything is sent.
			if (phone ? !value.isEmpty() && (!value.matches("[+0-9 ()-]+") || digits.length() < 10 || digits.length() > 15)
					: !entry.getKey().equals("last_name") && value.length() < 2) {
				entry.getValue().setError(phone ? "Укажите телефон, например +7 900 000-00-00" : "Заполните поле");
				entry.getValue().requestFocus();
				return;
			}
			try {
				body.put(entry.getKey(), value);
			} catch (Exception ignored) {
				return;
			}
		}
		busy = true;
		page.busy(true);
		page.footer.getChildAt(0).setEnabled(false);
		error.setText("Сохраняем…");
		error.setVisibility(View.VISIBLE);
		network.execute(() -> {
			String failure = null;
			try {
				activity.accountRequest("/api/auth/me", cookie, "PATCH", body);
			} catch (Exception e) {
				failure = MainActivity.requestFailure(e, "Не удалось сохранить данные.");
			}
			String result = failure;
			activity.runOnUiThread(() -> {
				// Cleared before the visibility check, so a page closed during the request does
				// not stay locked.
				busy = false;
				if (!visible()) return;
				page.busy(false);
				if (result != null) {
					// Only a failure re-enables Save; the error line, shown since the save
					// started, now carries the message.
					page.footer.getChildAt(0).setEnabled(true);
					error.setText(result);
					return;
				}
				page.close();
				Toast.makeText(activity, "Данные сохранены.", Toast.LENGTH_SHORT).show();
				onSaved.run();
			});
		});
	}
}
