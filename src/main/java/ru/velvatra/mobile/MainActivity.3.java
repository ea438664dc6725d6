package ru.velvatra.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private final ArrayList<NativePage> nativePages = new ArrayList<>();
  private final ArrayList<WeakReference<FrameLayout>> pageNoticeBells = new ArrayList<>();
  private FrameLayout appFrame;
  private View baseLayer;
  private ScrollView scroller;
  private SessionStore sessionStore;
  private AppUpdates appUpdates;
  private NotificationCenter notificationCenter;

  private NoticeSnapshot noticeSnapshot;

  private String session;
  private String accountName;
  private String accountId;
  private JSONObject accountProfile;
  private int tab;
  private int unreadRentalNotices;
  private JSONArray accountItems;
  private boolean accountLoading;
  private String accountError;
  private int accountRequestVersion;
  private boolean rentalsOpen;
  private boolean rentalNotificationsOpen;
  private MobileSupport activeSupport;
  private String rentalCountRequestSession;

  private String loginError;
  private MobileAdminDialog mobileAdminDialog;

  /**
   * This is an IOException, so it must be caught before the generic Exception handlers.
   */
  private static class SessionExpired extends IOException {
    SessionExpired() { super("Сессия завершена. Вернитесь в профиль и войдите ещё раз."); }
  }

  /**
   * One thread keeps API requests in order. Photos use their own pool of three so they do not
   * block API calls.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);
  private final Handler noticeHandler = new Handler(Looper.getMainLooper());
  /**
   * The poll reposts itself every 60 seconds and stops once noticeForeground is false.
   */
  private final Runnable noticePoll = new Runnable() {
    @Override public void run() {
      if (!noticeForeground) return;
      refreshInAppNotices();
      noticeHandler.postDelayed(this, 60_000L);
    }
  };
  private boolean signingIn;
  private boolean noticeForeground;

  void refreshInAppNotices() {
    String currentSession = session;
    // One status request per session at a time. A repeat call for the same session returns while
    // one is in flight, and a new session starts its own.
    if (currentSession == null || currentSession.equals(rentalCountRequestSession)) return;
    rentalCountRequestSession = currentSession;
    JSONObject currentProfile = accountProfile;
    boolean canAdmin = currentProfile != null && currentProfile.optBoolean("can_pair_mobile_admin");
    network.execute(() -> {
      NoticeSnapshot snapshot = NoticeSnapshot.read(this, currentSession, canAdmin);
      runOnUiThread(() -> {
        // The in-flight marker is cleared before the destroyed and session checks, so a dropped
        // result still lets the next poll run.
        if (currentSession.equals(rentalCountRequestSession)) rentalCountRequestSession = null;
        if (isDestroyed() || !currentSession.equals(session)) return;
        noticeSnapshot = snapshot;
        // A negative rental count means it was not read. The last known count stays.
        if (snapshot.rental >= 0) unreadRentalNotices = snapshot.rental;
        updateRentalNoticeBadges();
        if (notificationCenter != null) notificationCenter.update(snapshot);
      });
    });
  }

  void addNoticeBell(LinearLayout parent) {
    FrameLayout container = new FrameLayout(this);
    ImageButton button = new ImageButton(this);
    button.setImageResource(R.drawable.notice_bell);
    button.setColorFilter(0xFF101820);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setOnClickListener(value -> openNotificationCenter());
    container.addView(button, new FrameLayout.LayoutParams(-1, -1));
    TextView badge = new TextView(this);
    badge.setTextSize(10);
    badge.setTextColor(Color.WHITE);
    badge.setGravity(Gravity.CENTER);
    badge.setBackground(surface(10, 0xFFA21D2D));
    badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    FrameLayout.LayoutParams badgeLayout = new FrameLayout.LayoutParams(dp(19), dp(19),
        Gravity.END | Gravity.TOP);
    container.addView(badge, badgeLayout);
    parent.addView(container, new LinearLayout.LayoutParams(dp(48), dp(48)));
    // Weak references let bells from discarded pages be collected.
    pageNoticeBells.add(new WeakReference<>(container));
    // Signed out shows no badge. Before the first snapshot, only the rental count is shown.
    int value = session == null ? 0
        : noticeSnapshot == null ? unreadRentalNotices : noticeSnapshot.attention();
    styleNoticeBell(container, value);
  }

  private void styleNoticeBell(FrameLayout container, int value) {
    // Relies on the child order set in addNoticeBell: button at index 0, badge at index 1.
    ImageButton button = (ImageButton) container.getChildAt(0);
    TextView badge = (TextView) container.getChildAt(1);
    button.setContentDescription(value > 0
        ? "Уведомления. Требуют внимания: " + value : "Уведомления");
    // The badge text is capped, so 150 shows as "99+".
    badge.setText(value > 99 ? "99+" : String.valueOf(value));
    badge.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
  }

  void openNotificationCenter() {
    String activeSession = session;
    if (activeSession == null) {
      tab = 3;
      render();
      return;
    }
    notificationCenter = new NotificationCenter(this, activeSession, network,
        () -> activeSession.equals(session));
    notificationCenter.show(noticeSnapshot);
  }

  void openAdminNotices() { showMobileAdmin(); }

  void openModerationNotices() {
    mobileAdminDialog = new MobileAdminDialog();
    mobileAdminDialog.startWithModeration = true;
    mobileAdminDialog.show(null);
  }

  void trackSupport(MobileSupport support) { activeSupport = support; }

  void openStaffSupport() {
    String activeSession = session;
    if (activeSession != null) new MobileSupport(this, activeSession, true, null, network,
        photoNetwork, () -> activeSession.equals(session)).show();
  }

  void openSupportNotice(String tag) {
    String activeSession = session;
    if (activeSession != null) new MobileSupport(this, activeSession, false, null, network,
        photoNetwork, () -> activeSession.equals(session)).showTicket(tag);
  }

  void openNoticeRental(String publicId) {
    String activeSession = session;
    if (activeSession == null) return;
    network.execute(() -> {
      JSONObject match = null;
      try {
        JSONArray orders = accountRequest("/api/orders", activeSession, false).getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
          JSONObject order = orders.getJSONObject(i);
          // There is no break, so if several orders share the id, the last one wins.
          if (publicId.equals(order.optString("publicId"))) match = order;
        }
      } catch (Exception ignored) { }
      JSONObject found = match;
      runOnUiThread(() -> {
        if (isDestroyed() || !activeSession.equals(session)) return;
        if (found != null) openRentalOrder(found);
        else Toast.makeText(this,
            "Не удалось открыть аренду. Обновите уведомления.", Toast.LENGTH_LONG).show();
      });
    });
  }

  private void loadAccountTab(String openedPublicId, String openedNotificationId) {
    String sent = session;
    if (sent == null) return;
    int requestedTab = tab;
    boolean markNotification = rentalsOpen;
    boolean notices = rentalNotificationsOpen;
    // Scroll is saved only when opening an order, so the list can return to the same place after
    // it reloads.
    int restoreScroll = openedPublicId == null ? 0 : scroller.getScrollY();
    // Each load gets a new version. A reply is applied to the list only if no later load started
    // and the tab and list flags still match.
    int version = ++accountRequestVersion;
    accountItems = null;
    accountError = null;
    accountLoading = true;
    render();
    network.execute(() -> {
      JSONObject openedOrder = null;
      boolean markedNotification = false;
      JSONArray requestedItems = null;
      int requestedUnread = -1;
      boolean expired = false;
      String openMessage = null;
      boolean noticeFailed = false;
      // Path and payload key follow the same priority: rental notices, then rentals, then
      // conversations on tab 2, then listings.
      boolean selectConversations = requestedTab == 2;
      String relativePath = notices ? "/api/notifications?scope=rental"
          : markNotification ? "/api/orders"
          : selectConversations ? "/api/conversations?includeOrders=1"
          : "/api/my-listings";
      String payloadKey = notices ? "items" : markNotification ? "orders"
          : selectConversations ? "conversations" : "listings";
      try {
        if (openedPublicId != null) {
          try {
            JSONArray orders = accountRequest("/api/orders", sent, false).getJSONArray("orders");
            for (int index = 0; index < orders.length(); index++) {
              JSONObject order = orders.optJSONObject(index);
              if (order != null && openedPublicId.equals(order.optString("publicId"))) {
                openedOrder = order;
                break;
              }
            }
            if (openedOrder == null) openMessage = "Заказ больше недоступен.";
          } catch (SessionExpired ignored) {
            expired = true;
          } catch (Exception ignored) {
            openMessage = "Не удалось открыть заказ. Попробуйте ещё раз.";
          }
          // The notice is marked read only when its order was found and the session is still
          // valid.
          if (!expired && openedOrder != null && openedNotificationId != null) try {
            accountRequest("/api/notifications", sent, "PATCH",
                new JSONObject().put("id", openedNotificationId));
            markedNotification = true;
          } catch (SessionExpired ignored) { expired = true; } catch (Exception ignored) {
            noticeFailed = true;
          }
        }
        // An expired session skips the main load. The UI then signs out.
        if (!expired) {
          JSONObject response = accountRequest(relativePath, sent, false);
          requestedItems = response.getJSONArray(payloadKey);
          if (notices) requestedUnread = response.optInt("unread", -1);
        }
      } catch (SessionExpired ignored) {
        expired = true;
      } catch (Exception ignored) { }
      boolean shouldMarkNotification = markedNotification;
      boolean expiredSession = expired;
      int requestedUnreadCount = requestedUnread;
      JSONObject openedOrderCopy = openedOrder;
      String openFailureMessage = openMessage;
      boolean noticeFailureMessage = noticeFailed;
      JSONArray loadedItems = requestedItems;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed() || !sent.equals(session)) return;
        // The notice was marked read but no fresh unread count came back, so the count is fetched
        // separately.
        if (shouldMarkNotification && requestedUnreadCount < 0) refreshRentalNoticeCount();
        // Badge counts are applied even when the list result is stale. They belong to the session,
        // not to the view.
        if (requestedUnreadCount >= 0) {
          unreadRentalNotices = requestedUnreadCount;
          updateRentalNoticeBadges();
        }
        // A reply for an old version, tab or flag set is dropped here, after the badges are
        // updated.
        if (version != accountRequestVersion || requestedTab != tab ||
            markNotification != rentalsOpen || notices != rentalNotificationsOpen) return;
        if (expiredSession) {
          sessionStore.clear();
          session = null;
          accountName = null;
          accountId = null;
          accountProfile = null;
          unreadRentalNotices = 0;
          loginError = "Сессия истекла. Войдите снова.";
        }
        accountLoading = false;
        accountItems = loadedItems;
        accountError = loadedItems != null ? null : notices
            ? "Не удалось загрузить уведомления."
            : markNotification ? "Не удалось загрузить аренды."
            : "Не удалось загрузить данные.";
        render();
        if (expiredSession || openedPublicId == null) return;
        if (restoreScroll > 0 && loadedItems != null) {
          ScrollView currentScroller = scroller;
          currentScroller.post(() -> {
            // Scroll only if no later render replaced the scroller.
            if (currentScroller == scroller) currentScroller.scrollTo(0, restoreScroll);
          });
        }
        // A failed open shows its message and stops, so the order page opens only when an order
        // was found.
        if (openFailureMessage != null) { Toast.makeText(this,
            openFailureMessage, Toast.LENGTH_LONG).show(); return; }
        if (noticeFailureMessage) Toast.makeText(this,
            "Уведомление осталось непрочитанным.", Toast.LENGTH_SHORT).show();
        new RentalOrderPage(openedOrderCopy).show();
      });
    });
  }

  private void logout() {
    String sent = session;
    signingIn = true;
    render();
    network.execute(() -> {
      // An expired session counts as revoked, because the server has already ended it. Any other
      // failure keeps the local session.
      boolean revoked = true;
      try { accountRequest("/api/auth/logout", sent, true); } catch (SessionExpired ignored) {
      } catch (Exception ignored) { revoked = false; }
      if (revoked) sessionStore.clear();
      boolean finalRevoked = revoked;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        signingIn = false;
        if (finalRevoked) {
          session = null;
          accountName = null;
          accountId = null;
          accountProfile = null;
          unreadRentalNotices = 0;
          accountItems = null;
          resetListingForm();
          loginError = null;
        } else {
          Toast.makeText(this, "Не удалось выйти. Попробуйте снова.", Toast.LENGTH_SHORT).show();
        }
        if (!resumeDeferredLogin()) render();
      });
    });
  }

  HttpURLConnection mobileConnection(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("https://rental-app.example" + path).openConnection();
    // Redirects are not followed, so a 3xx reply reaches the caller as is. In exchangeLogin it
    // fails the non-200 check.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    return connection;
  }

  private String exchangeLogin(String code, String verifier) throws Exception {
    HttpURLConnection connection = mobileConnection("/api/auth/mobile/exchange");
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      byte[] body = new JSONObject().put("code", code).put("verifier", verifier)
          .toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      if (connection.getResponseCode() != 200) throw new IOException("Login unavailable");
      String cookie = connection.getHeaderField("Set-Cookie");
      // The header must carry the session cookie. Any other cookie fails the login.
      if (cookie == null || !cookie.startsWith("velvatra_session=")) {
        throw new IOException("Session unavailable");
      }
      // Keeps only the name=value pair. "velvatra_session=x; Path=/; HttpOnly" becomes
      // "velvatra_session=x".
      return cookie.split(";", 2)[0];
    } finally {
      connection.disconnect();
    }
  }

  @Override public void onDestroy() {
    // Polling stops first, so a queued poll cannot run after teardown.
    noticeForeground = false;
    noticeHandler.removeCallbacks(noticePoll);
    if (appUpdates != null) appUpdates.close();
    // shutdownNow interrupts running requests. Their UI callbacks check isDestroyed before
    // touching views.
    photoNetwork.shutdownNow();
    clearCatalogBanner();
    network.shutdownNow();
    super.onDestroy();
  }

  /**
   * Rounds to whole pixels. At density 2.75, 19 dp is 52.25, which rounds to 52 px.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  void text(LinearLayout parent, String value, int size, int color, boolean bold) { TextView label = new TextView(this); label.setText(value); label.setTextSize(size); label.setTextColor(color); if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD); label.setPadding(0, dp(5), 0, dp(5)); parent.addView(label); }
  Button action(LinearLayout parent, String label, Runnable action) { return action(parent, label, false, action); }
  Button action(LinearLayout parent, String label, boolean primary, Runnable action) { Button button = new Button(this); button.setAllCaps(false); button.setText(label); button.setTextSize(15); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setMinHeight(dp(48)); button.setPadding(dp(14), dp(10), dp(14), dp(10)); button.setStateListAnimator(null); styleAction(button, primary ? Color.WHITE : 0xFF0934A6, primary ? 0xFF1457FF : 0xFFE8EFFF, primary ? 0x30FFFFFF : 0x201457FF); button.setOnClickListener(view -> action.run()); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(4); params.bottomMargin = dp(4); parent.addView(button, params); return button; }
  private void styleAction(Button button, int color, int fill, int ripple) { button.setTextColor(color); button.setBackground(pressable(surface(12, fill), ripple, 12)); }
  /**
   * One color gives a solid fill. Two or more give a gradient from top-left to bottom-right.
   */
  private GradientDrawable surface(int radius, int... colors) { GradientDrawable drawable = colors.length == 1 ? new GradientDrawable() : new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors); if (colors.length == 1) drawable.setColor(colors[0]); drawable.setCornerRadius(dp(radius)); return drawable; }
  /**
   * The white mask with its own corner radius clips the ripple to a rounded shape.
   */
  private RippleDrawable pressable(GradientDrawable content, int rippleColor, int mask) { return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, surface(mask, Color.WHITE)); }
  void openWebsite(String path) { try { openBrowser(Uri.parse("https://rental-app.example" + path)); } catch (ActivityNotFoundException error) { Toast.makeText(this, "Не удалось открыть сайт.", Toast.LENGTH_SHORT).show(); } }
  private void ensureAppFrame() { if (appFrame == null) { appFrame = new FrameLayout(this); setContentView(appFrame); } }
  /**
   * The base goes in at index 0 so mounted pages stay above it. It is hidden while any page is
   * mounted.
   */
  private void installBase(View newBase) { ensureAppFrame(); if (baseLayer != null) appFrame.removeView(baseLayer); baseLayer = newBase; baseLayer.setVisibility(nativePages.isEmpty() ? View.VISIBLE : View.GONE); appFrame.addView(baseLayer, 0, new FrameLayout.LayoutParams(-1, -1)); }
  /**
   * Only the newest page is visible. The base and the previous page are hidden, not removed.
   */
  void mountPage(NativePage page) { ensureAppFrame(); if (baseLayer != null) baseLayer.setVisibility(View.GONE); if (!nativePages.isEmpty()) nativePages.get(nativePages.size() - 1).root.setVisibility(View.GONE); nativePages.add(page); appFrame.addView(page.root, new FrameLayout.LayoutParams(-1, -1)); page.root.requestApplyInsets(); }
}
