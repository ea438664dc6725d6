package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private static class SessionExpired extends IOException {
		SessionExpired() {
			super("Сессия завершена. Вернитесь в профиль и войдите ещё раз.");
		}
	}
	private String accountId;
	private String accountName;
	private JSONObject accountProfile;
	private BusinessWorkspace businessWorkspace;
	private Intent deferredLogin;
	private boolean listingForm;
	private String loginError;
	private NoticeSnapshot noticeSnapshot;
	private ProfileEditor profileEditor;
	private String restoredBusinessState;
	private String restoredBusinessUser;
	private String restoredProfileState;
	private String restoredProfileUser;
	private String restoredRentalScreens;
	private String restoredRentalUser;
	private String restoredStorefrontState;
	private String restoredStorefrontUser;
	private String restoredSupportState;
	private String restoredSupportUser;
	private JSONObject selected;
	private String session;
	private boolean signingIn;
	private StorefrontWorkspace storefrontWorkspace;
	private int tab;
	private int unreadRentalNotices;
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	private String pendingAdminPairCode;
	private long pendingAdminPairExpires;
	private MobileAdminDialog mobileAdminDialog;
	private void acceptAdminPairing(Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		if (uri == null || !uri.isHierarchical()) return;
		boolean app = "velvatra-mobile".equals(uri.getScheme()) && "admin-pair".equals(uri.getHost());
		// An https link is accepted only on the configured host, on the default port or 443, with
		// no user info and with exactly this path.
		boolean web = "https".equals(uri.getScheme())
				&& Uri.parse("https://rentals.example").getHost().equals(uri.getHost())
				&& (uri.getPort() == -1 || uri.getPort() == 443)
				&& uri.getUserInfo() == null && "/mobile/admin-pair".equals(uri.getPath());
		if (!app && !web) return;
		String code = null;
		try {
			// The web link carries the code in the fragment, so the fragment is parsed as the
			// query of a throwaway URL to reuse the query parser.
			code = app ? uri.getQueryParameter("code")
					: Uri.parse("https://localhost/?" + (uri.getFragment() == null
							? "" : uri.getFragment())).getQueryParameter("code");
		} catch (RuntimeException ignored) {}
		// The data is cleared even for a bad code, so the same link is not handled again when this
		// intent is read later.
		intent.setData(null);
		// A code is exactly 12 hex characters; anything else, including a missing code, is
		// rejected with a message.
		if (code == null || !code.matches("[a-fA-F0-9]{12}")) {
			Toast.makeText(this, "Ссылка подключения недействительна.", Toast.LENGTH_LONG).show();
			return;
		}
		pendingAdminPairCode = code;
		// The pending code stays valid for 10 minutes (600_000 ms).
		pendingAdminPairExpires = System.currentTimeMillis() + 600_000L;
		// While signing in, the code waits; loadSession calls resumeAdminPairing once the session
		// is settled.
		if (!signingIn && session != null) resumeAdminPairing();
	}

	private void resumeAdminPairing() {
		if (pendingAdminPairCode == null) return;
		// An expired code is dropped silently.
		if (pendingAdminPairExpires <= System.currentTimeMillis()) {
			pendingAdminPairCode = null;
			return;
		}
		// Without a session the code stays pending, and the account tab is shown so the user can
		// sign in.
		if (session == null) {
			tab = 3;
			render();
			Toast.makeText(this,
					"Войдите в тот же аккаунт, что открыт в админке, затем подключите телефон.",
					Toast.LENGTH_LONG).show();
			return;
		}
		String code = pendingAdminPairCode;
		// The code is consumed here, so it is offered at most once per link, even if the account
		// check below fails.
		pendingAdminPairCode = null;
		if (accountProfile == null || !accountProfile.optBoolean("can_pair_mobile_admin")) {
			new AlertDialog.Builder(this)
					.setTitle("Другой аккаунт")
					.setMessage("Для подключения войдите в тот же аккаунт, в котором получен QR-код админки.")
					.setPositiveButton("Понятно", null)
					.show();
			return;
		}
		// The session is captured so a confirmation made after a sign-out or account switch is
		// ignored.
		final String currentSession = session;
		new AlertDialog.Builder(this)
				.setTitle("Подключить админку?")
				.setMessage("Аккаунт: " + accountName + ". Телефон получит выбранные на компьютере права на 24 часа.")
				.setNegativeButton("Отмена", null)
				.setPositiveButton("Подключить", (dialog, which) -> {
					if (!currentSession.equals(session)) return;
					// Only one admin page is kept open; the previous page is closed before a new
					// one starts.
					if (mobileAdminDialog != null && mobileAdminDialog.page != null) {
						mobileAdminDialog.page.close();
					}
					mobileAdminDialog = new MobileAdminDialog();
					mobileAdminDialog.show(code);
				}).show();
	}

	private SessionStore sessionStore;
	private AppUpdates appUpdates;
	private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);
	private final Handler noticeHandler = new Handler(Looper.getMainLooper());
	private boolean noticeForeground;
	/**
	 * The poll reschedules itself every 60 seconds and stops once the activity leaves the
	 * foreground.
	 */
	private final Runnable noticePoll = new Runnable() {
		@Override
		public void run() {
			if (!noticeForeground) return;
			refreshInAppNotices();
			noticeHandler.postDelayed(this, 60_000L);
		}
	};
	@Override protected void onResume() {
		super.onResume();
		noticeForeground = true;
		// Pending polls are removed first so repeated resumes never start a second polling chain.
		noticeHandler.removeCallbacks(noticePoll);
		noticeHandler.postDelayed(noticePoll, 60_000L);
		if (appUpdates != null) appUpdates.resume();
		if (businessWorkspace != null) businessWorkspace.resumeAfterCheckout();
		refreshRentalNoticeCount();
	}
	@Override protected void onPause() {
		noticeForeground = false;
		noticeHandler.removeCallbacks(noticePoll);
		if (appUpdates != null) appUpdates.pause();
		super.onPause();
	}
	/**
	 * URL-safe with no padding or line breaks; 32 input bytes give 43 characters.
	 */
	private static String base64(byte[] value) {
		return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
	private void beginLogin(String provider) {
		try {
			byte[] raw = new byte[32];
			new SecureRandom().nextBytes(raw);
			// The verifier and the SHA-256 challenge are both 32 bytes, so both encode to 43
			// characters.
			String verifier = base64(raw);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					verifier.getBytes(StandardCharsets.US_ASCII));
			String next = "/mobile/login?challenge=" + base64(digest);
			// Without a provider the login page opens directly; otherwise the OAuth start URL gets
			// the login path as "next".
			Uri start = provider == null
					? Uri.parse("https://rentals.example" + next)
					: Uri.parse("https://rentals.example").buildUpon()
							.appendPath("api").appendPath("auth").appendPath("oauth")
							.appendPath(provider).appendPath("start")
							.appendQueryParameter("next", next).build();
			// The verifier is stored before the browser opens, because the code returns later in a
			// separate intent.
			getPreferences(Activity.MODE_PRIVATE).edit()
					.putString("loginVerifier", verifier).apply();
			openBrowser(start);
		} catch (Exception ignored) {
			loginError = "Не удалось открыть страницу входа.";
			render();
		}
	}
	private void acceptLogin(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null || !uri.isHierarchical() || !"velvatra-mobile".equals(uri.getScheme())
				|| !"login".equals(uri.getHost())) return;
		String code = uri.getQueryParameter("code");
		String verifier = getPreferences(Activity.MODE_PRIVATE).getString("loginVerifier", null);
		// The code must be 43 URL-safe base64 characters; a link with no stored verifier is
		// ignored.
		if (verifier == null || code == null || !code.matches("[A-Za-z0-9_-]{43}")) return;
		if (signingIn) {
			// Пока идёт вход, ссылка откладывается и принимается после его завершения.
			deferredLogin = intent;
			return;
		}
		// Верификатор одноразовый: удаляем его перед обменом кода.
		getPreferences(Activity.MODE_PRIVATE).edit().remove("loginVerifier").apply();
		signingIn = true;
		tab = 3;
		selected = null;
		render();
		loadSession(code, verifier);
	}
	private void restoreSession() {
		// Setting signingIn makes incoming login and pairing links wait until the restore
		// finishes.
		signingIn = true;
		loadSession(null, null);
	}
	private void loadSession(String code, String verifier) {
		// The single-thread executor runs all account requests on it one at a time, in submission
		// order.
		network.execute(() -> {
			String loginSession = null;
			JSONObject loginProfile = null;
			String loginId = null;
			String loginName = null;
			String loginError = null;
			try {
				// A stored session is checked as is; only a freshly exchanged session is saved,
				// and only after its profile loads.
				loginSession = code == null ? sessionStore.load() : exchangeLogin(code, verifier);
				if (loginSession != null) {
					loginProfile = accountRequest("/api/auth/me", loginSession, false)
							.getJSONObject("user");
					loginName = (loginProfile.optString("first_name")
							+ " " + loginProfile.optString("last_name")).trim();
					loginId = loginProfile.getString("id");
					if (code != null) sessionStore.save(loginSession);
				}
			} catch (Exception failure) {
				// Only an expired session is removed from storage; other failures keep it for the
				// next attempt.
				if (failure instanceof SessionExpired) sessionStore.clear();
				loginError = code == null
						? "Не удалось восстановить вход."
						: "Вход не завершён. Попробуйте снова.";
			}
			// Copies into final locals so the UI lambda can read them.
			String openedSession = loginSession;
			String openedName = loginName;
			String openedId = loginId;
			JSONObject openedProfile = loginProfile;
			String openedError = loginError;
			runOnUiThread(() -> {
				// Results that arrive after the activity finishes are dropped.
				if (isFinishing() || isDestroyed()) return;
				signingIn = false;
				accountName = openedError == null ? openedName : null;
				accountId = openedError == null ? openedId : null;
				accountProfile = openedError == null ? openedProfile : null;
				// Смена сессии или ошибка входа сбрасывает уведомления.
				if (!Objects.equals(session, openedSession) || openedError != null) {
					unreadRentalNotices = 0;
					noticeSnapshot = null;
				}
				// A session is kept only when its profile loaded without error.
				session = accountName == null ? null : openedSession;
				MainActivity.this.loginError = openedError;
				if (session == null && listingForm) {
					listingForm = false;
					resetListingForm();
				}
				// When a deferred login starts a new sign-in, the rest of this callback waits for
				// that round.
				if (resumeDeferredLogin()) return;
				// Pending account actions resume only after a fresh login, not after a restore.
				if (session != null && code != null && resumeAccountAction()) return;
				if (session != null && tab >= 2) loadAccountTab();
				else render();
				refreshRentalNoticeCount();
				resumeAdminPairing();
				// Черновик профиля восстанавливается только для того же пользователя.
				if (restoredProfileState != null && session != null) {
					// Each restored draft is consumed once, even when it belongs to a different
					// user.
					String restored = restoredProfileState;
					restoredProfileState = null;
					if (accountId.equals(restoredProfileUser)) {
						String activeSession = session;
						// The equality check lets the screen detect that this session is no longer
						// active.
						profileEditor = new ProfileEditor(MainActivity.this, activeSession, network,
								() -> activeSession.equals(session), () -> restoreSession());
						try { profileEditor.show(new JSONObject(restored)); }
						catch (Exception ignored) {}
					}
				}
				// Черновик магазина восстанавливается только владельцу с правом can_manage_storefront.
				if (restoredStorefrontState != null && session != null) {
					String restored = restoredStorefrontState;
					restoredStorefrontState = null;
					if (accountId.equals(restoredStorefrontUser)
							&& accountProfile.optBoolean("can_manage_storefront")) {
						String activeSession = session;
						storefrontWorkspace = new StorefrontWorkspace(MainActivity.this,
								activeSession, network, () -> activeSession.equals(session));
						try { storefrontWorkspace.show(new JSONObject(restored)); }
						catch (JSONException ignored) {}
					}
				}
				// Черновик бизнес-кабинета восстанавливается только для того же пользователя.
				if (restoredBusinessState != null && session != null) {
					String restored = restoredBusinessState;
					restoredBusinessState = null;
					if (accountId.equals(restoredBusinessUser)) {
						String activeSession = session;
						businessWorkspace = new BusinessWorkspace(MainActivity.this,
								activeSession, network, () -> activeSession.equals(session));
						try { businessWorkspace.show(new JSONObject(restored)); }
						catch (Exception ignored) {}
					}
				}
				// Экраны проката из снимка: документы компании, заказ и рабочий процесс.
				if (restoredRentalScreens != null && session != null) {
					String restored = restoredRentalScreens;
					restoredRentalScreens = null;
					if (accountId.equals(restoredRentalUser)) {
						String activeSession = session;
						try {
							JSONObject snapshot = new JSONObject(restored);
							if (snapshot.optBoolean("company")
									&& accountProfile.optBoolean("can_sign_company")) {
								new CompanyDocuments(MainActivity.this, activeSession,
										network, photoNetwork, () -> activeSession.equals(session)).show();
							}
							if (snapshot.optJSONObject("order") != null) {
								RentalOrderPage orderPage = new RentalOrderPage(snapshot.optJSONObject("order"));
								orderPage.show();
								orderPage.refreshOrder();
							}
							JSONObject workflowSnapshot = snapshot.optJSONObject("workflow");
							// The workflow opens only for an order id of 1 to 100 letters, digits
							// or dashes.
							if (workflowSnapshot != null && workflowSnapshot.optString("order").matches("[A-Za-z0-9-]{1,100}")) {
								new RentalWorkflow(MainActivity.this, workflowSnapshot.optString("order"), activeSession,
										network, photoNetwork, () -> activeSession.equals(session),
										MainActivity.this::refreshRentalParents)
										.show(workflowSnapshot);
							}
						}
						catch (Exception ignored) {}
					}
				}
				// Чат поддержки восстанавливается только для того же пользователя.
				if (restoredSupportState != null && session != null) {
					String restored = restoredSupportState;
					restoredSupportState = null;
					if (accountId.equals(restoredSupportUser)) {
						String activeSession = session;
						try {
							JSONObject snapshot = new JSONObject(restored);
							new MobileSupport(MainActivity.this, activeSession,
									snapshot.optBoolean("staff"),
									snapshot.isNull("order") ? null : snapshot.optString("order", null),
									network, photoNetwork, () -> activeSession.equals(session))
									.show(snapshot);
						} catch (Exception ignored) {}
					}
				}
				deliverActPhotos();
				deliverSupportPhotos();
				pruneActPhotoAccess();
			});
		});
	}
	/**
	 * Returns true only when the deferred link started another sign-in.
	 */
	private boolean resumeDeferredLogin() {
		Intent login = deferredLogin;
		deferredLogin = null;
		if (login == null) return false;
		acceptLogin(login);
		return signingIn;
	}
	// Текст ошибки запроса, а если его нет — запасной текст.
	static String requestFailure(Exception failure, String fallback) {
		String text = failure.getMessage();
		return text == null || text.isBlank() ? fallback : text;
	}
	JSONObject accountRequest(String path, String session, boolean data) throws Exception {
		return accountRequest(path, session, data, null);
	}
	JSONObject accountRequest(String path, String session, boolean data, JSONObject body) throws Exception {
		// A true data flag means POST, otherwise GET.
		return accountRequest(path, session, data ? "POST" : "GET", body);
	}
	// Ответ 401 даёт SessionExpired; запросы кроме GET получают заголовок Origin.
	JSONObject accountRequest(String path, String session, String method, JSONObject body) throws Exception {
		HttpURLConnection request = mobileConnection(path);
		try {
			// The stored session string is sent as the whole Cookie header.
			request.setRequestProperty("Cookie", session);
			request.setRequestMethod(method);
			if (!"GET".equals(method)) request.setRequestProperty("Origin", "https://rentals.example");
			if (body != null) {
				request.setDoOutput(true);
				request.setRequestProperty("Content-Type", "application/json");
				try (OutputStream output = request.getOutputStream()) {
					output.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = request.getResponseCode();
			if (code == 401) throw new SessionExpired();
			// Only 200 and 201 count as success; the error body's "error" field, if readable,
			// becomes the exception message.
			if (code != 200 && code != 201) {
				// Текст ошибки сервера, если он есть.
				String error = "";
				try (InputStream stream = request.getErrorStream()) {
					if (stream != null) error = readJson(stream).optString("error", "");
				} catch (IOException | JSONException ignored) {}
				throw new IOException(error.isBlank() ? "Не удалось выполнить запрос." : error);
			}
			try (InputStream stream = request.getInputStream();
					ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = stream.read(buffer)) != -1) raw.write(buffer, 0, count);
				// The response body must be one JSON object encoded as UTF-8.
				return new JSONObject(raw.toString("UTF-8"));
			}
		} finally {
			// The connection is released whether the request succeeds or throws.
			request.disconnect();
		}
	}
	private void loadAccountTab() {
		loadAccountTab(null, null);
	}
	private void refreshRentalNoticeCount() {
		refreshInAppNotices();
	}
}
