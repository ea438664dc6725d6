/*
 * Shows a native page listing the company's contracts, fetched from the account API, where each
 * entry opens a rental workflow for that document. show() registers with the activity, builds the
 * page and calls load(). load() fetches on the network executor and then rebuilds the panel on the
 * UI thread. refresh() reloads only while visible() holds, and the response handler repeats the
 * page-open and current checks, so a response that arrives late is dropped instead of drawn.
 */
package ru.velvatra.mobile;

import android.widget.LinearLayout;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class CompanyDocuments {
	private final MainActivity activity;
	private final String cookie;
	private final Executor network;
	private final Executor photos;
	/**
	 * Supplied by the caller; both visible() and the response handler need it to return true
	 * before touching the screen.
	 */
	private final BooleanSupplier current;
	private NativePage page;
	private LinearLayout panel;

	CompanyDocuments(MainActivity activity, String cookie, Executor network,
			Executor photos, BooleanSupplier current) {
		this.activity = activity;
		this.cookie = cookie;
		this.network = network;
		this.photos = photos;
		this.current = current;
	}

	void refresh() {
		if (visible()) {
			load();
		}
	}

	boolean visible() {
		return page != null && page.isOpen() && current.getAsBoolean();
	}

	void show() {
		activity.trackCompanyDocuments(this);
		// The back lambda reads the page field when clicked, by which time the assignment has
		// finished.
		page = new NativePage(activity, "Документы компании", () -> page.close());
		panel = page.body;
		load();
	}

	/**
	 * Needs show() to have run first, since page and panel are used without null checks; a
	 * placeholder text is shown at once and wiped when the response is drawn.
	 */
	private void load() {
		panel.removeAllViews();
		activity.text(panel, "Загружаем документы…", 15, 0xFF5D6874, false);
		network.execute(() -> {
			JSONObject payload = null;
			// The message is cleared only after the request returns, so any exception leaves it
			// set and data null.
			String error = "Не удалось загрузить документы компании.";
			try {
				payload = activity.accountRequest("/api/mobile/company-documents",
						cookie, false, null);
				error = null;
			} catch (Exception ignored) {
			}
			final JSONObject data = payload;
			final String failure = error;
			activity.runOnUiThread(() -> {
				if (activity.isDestroyed() || !page.isOpen() || !current.getAsBoolean()) {
					return;
				}
				panel.removeAllViews();
				activity.text(panel, "Вы подписываете от имени ООО в своём аккаунте. "
						+ "Код придёт на вашу почту.", 15, 0xFF101820, false);
				// The refresh button is added before the error check, so a failed load can still
				// be retried.
				activity.action(panel, "Обновить", this::load);
				if (failure != null) {
					activity.text(panel, failure, 15, 0xFF101820, false);
					return;
				}
				JSONArray items = data.optJSONArray("items");
				if (items == null || items.length() == 0) {
					activity.text(panel,
							"Договоров компании пока нет. Новые заявки появятся здесь "
									+ "после оформления аренды.",
							15, 0xFF5D6874, false);
				}
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject item = items.optJSONObject(i);
					if (item == null) {
						continue;
					}
					String id = item.optString("id");
					// Items whose id is not 1 to 100 letters, digits or hyphens are skipped
					// without notice; for example "a1-b2" is shown, while "a b" or an empty id is
					// not.
					if (!id.matches("[A-Za-z0-9-]{1,100}")) {
						continue;
					}
					activity.text(panel,
							item.optString("company") + " · " + item.optString("label"),
							14, 0xFF5D6874, false);
					// Each button builds a fresh RentalWorkflow and passes this::load, so the
					// workflow can trigger a reload of this list.
					activity.action(panel, item.optString("title") + "\n№ " + id,
							() -> new RentalWorkflow(activity, id, cookie, network,
									photos, current, this::load).showCompanyDocuments());
				}
			});
		});
	}
}
