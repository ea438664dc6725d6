package ru.velvatra.mobile;

import android.app.Activity;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * A single thread runs all requests one after another in submission order.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private JSONArray listings = new JSONArray();
    private JSONArray catalogCategories = new JSONArray();
    private final Set<String> catalogCities = new TreeSet<>();
    private String search = "", searchCity = "", category = "", minPrice = "", maxPrice = "";
    private int priceSort = 0;
    /**
     * Indexed by priceSort, which must stay within 0..2. Index 0 sends an empty order value.
     */
    private static final String[] SORT_VALUES = {"", "asc", "desc"};
    private Set<String> favorites;
    private JSONArray favoriteCatalog = new JSONArray();
    private boolean loading = true, favoritesLoading, favoritesFailed, listingForm;
    private boolean failed;
    private int searchVersion;
    private int favoritesVersion;

    private String accountId, accountName;
    private JSONObject accountProfile;
    private boolean chatBusy;
    private String chatError;
    private String chatKey;
    private RentalOrderPage chatReturnOrder;
    private int chatVersion;
    private String loginError;
    private boolean orderChat;
    private JSONObject pendingBooking;
    private boolean profileListingsOpen, publishAfterLogin, rentalNotificationsOpen, rentalsOpen;
    private JSONObject selected;
    private String session;
    private SessionStore sessionStore;
    private int tab;
    private int unreadRentalNotices;
    private JSONObject workspaceReturn;
    private JSONArray chatMessages = new JSONArray();
    private String chatDraft = "";

    private final ArrayList<NativePage> nativePages = new ArrayList<>();

    private void closeChat() {
        chatKey = null;
        // Any send/reload that returns after closing is stale and must not
        // update the closed chat view.
        chatVersion++;
        // The page is taken and cleared before the session check, so a stale return target is
        // never reused.
        RentalOrderPage page = chatReturnOrder;
        if (page != null) {
            chatReturnOrder = null;
            // Return to the order page that opened this chat, if it still
            // belongs to the current session.
            if (page.cookie != null && page.cookie.equals(session)) {
                render();
                page.show();
                return;
            }
        }
        if (selected == null && session != null) {
            // Chat opened from the account tab: go back to it.
            loadAccountTab();
        } else render();
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Close the newest native subpage before touching the catalog.
        if (!nativePages.isEmpty()) { nativePages.get(nativePages.size() - 1).back(); return; }
        if (chatKey != null) { closeChat(); return; }
        if (rentalsOpen || rentalNotificationsOpen) { closeRentals(); return; }
        if (profileListingsOpen) { profileListingsOpen = false; render(); return; }
        if (listingForm) { exitListingEditor(); return; }
        if (selected != null) { selected = null; render(); return; }
        if (workspaceReturn != null && resumeWorkspaceReturn()) return;
        // Leaving a tab for the catalog drops any pending booking and any publish queued for after
        // login.
        if (tab != 0) { tab = 0; pendingBooking = null; publishAfterLogin = false; render(); return; }
        super.onBackPressed();
    }

    private void updateChat(String body) {
        String expectedSession = session;
        String expectedKey = chatKey;
        // chatBusy allows only one send or reload at a time. A call made while one is running is
        // ignored, not queued.
        if (expectedSession == null || expectedKey == null || chatBusy) return;
        int expectedVersion = chatVersion;
        boolean expectedOrderChat = orderChat;
        chatBusy = true; chatError = null; render();
        network.execute(() -> {
            JSONArray messages = null; JSONObject sent = null; boolean expired = false; String nextKey = expectedKey; try {
                if (body != null) {
                    // Listing chat returns the thread key to continue with;
                    // order chat keeps its key.
                    JSONObject response = accountRequest(chatPath(expectedKey, expectedOrderChat),
                            expectedSession, true, new JSONObject().put("body", body));
                    // The reload below must use the returned key, because a new listing thread may
                    // get a different key than the one the chat was opened with.
                    if (!expectedOrderChat) nextKey = response.getString("threadKey");
                    sent = response.getJSONObject("message");
                }
                // Reload the full message list.
                messages = accountRequest(chatPath(nextKey, expectedOrderChat), expectedSession, false)
                        .getJSONArray("messages");
            } catch (SessionExpired error) { expired = true; }
            catch (Exception error) { /* Reported on the UI thread through the missing results. */ }
            boolean expiredFinal = expired; String keyFinal = nextKey; JSONArray messagesFinal = messages; JSONObject sentFinal = sent; runOnUiThread(() -> {
                // Results are dropped if the activity is going away, the session changed, or the
                // chat was closed or reopened (chatVersion bumped). equals is called on the
                // captured non-null session, so a logged-out null session simply fails the check.
                if (isFinishing() || isDestroyed() || !expectedSession.equals(session) || expectedVersion != chatVersion) return;
                if (expiredFinal) {
                    // The session has expired: clear the local account and
                    // return to the profile/login tab.
                    sessionStore.clear(); session = null; accountName = null; accountId = null; accountProfile = null; unreadRentalNotices = 0; chatKey = null; selected = null; tab = 3; loginError = "Сессия истекла. Войдите снова.";
                    render(); return;
                }
                chatBusy = false; chatKey = keyFinal;
                // Clear the draft only once the message was sent; failures
                // keep the typed text.
                if (sentFinal != null) chatDraft = "";
                if (messagesFinal != null) chatMessages = messagesFinal;
                else {
                    // The send succeeded but the reload failed, so the confirmed message is
                    // appended locally to keep it visible.
                    if (sentFinal != null) chatMessages.put(sentFinal);
                    // The "not confirmed" text is used only when a body was sent without a
                    // confirmed message. A plain reload failure gets the generic text.
                    chatError = body != null && sentFinal == null
                            ? "Не удалось подтвердить отправку. Проверьте переписку." : "Не удалось обновить переписку.";
                }
                render();
            });
        });
    }

    private String chatPath(String threadKey, boolean order) {
        // The key is encoded so that characters like "/" or "?" cannot change the request path.
        String id = Uri.encode(threadKey);
        return order ? "/api/orders/" + id + "/messages" : "/api/listing-messages/" + id;
    }

    private String price(JSONObject listing) {
        return listing.optString("pricePerDay", "—") + " ₽ / сутки";
    }

    private void refresh() {
        // Each search takes a new version, and finishLoading drops any older response. For
        // example, if refreshes 3 and 4 are in flight and 3 answers last, its result is ignored.
        int version = ++searchVersion;
        String url = new Uri.Builder().path("/api/obyavleniya").appendQueryParameter("limit", "100").appendQueryParameter("q", search)
                .appendQueryParameter("city", searchCity).appendQueryParameter("category", category)
                .appendQueryParameter("min", minPrice).appendQueryParameter("max", maxPrice).appendQueryParameter("order", SORT_VALUES[priceSort]).build().toString();
        loading = true; failed = false; render();
        network.execute(() -> { HttpURLConnection connection = null; try { connection = mobileConnection(url); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); JSONObject json = readJsonResponse(connection);
                JSONArray result = json.getJSONArray("listings"); JSONArray categoryResult = json.optJSONArray("categories"); runOnUiThread(() -> finishLoading(version, result, categoryResult)); } catch (Exception error) { runOnUiThread(() -> finishLoading(version, null, null)); } finally { if (connection != null) connection.disconnect(); } });
    }
    private void finishLoading(int version, JSONArray result, JSONArray categories) {
        if (isFinishing() || isDestroyed() || version != searchVersion) return;
        // On failure the previous listings stay in place, and only the failed flag changes.
        failed = result == null; loading = false;
        if (result != null) { listings = result;
            // Cities from every successful search are accumulated, sorted and de-duplicated by the
            // TreeSet. Entries are never removed here.
            for (int i = 0; i < result.length(); i++) { JSONObject item = result.optJSONObject(i); if (item != null && !item.optString("city").isEmpty()) catalogCities.add(item.optString("city")); } }
        if (categories != null) catalogCategories = categories;
        // State is always updated, but the catalog is redrawn only while it is the visible screen.
        if (tab == 0 && selected == null && chatKey == null && !listingForm) render();
    }
    private JSONArray readCatalog(HttpURLConnection connection) throws Exception { return readJsonResponse(connection).getJSONArray("listings"); }
    private JSONObject readJsonResponse(HttpURLConnection connection) throws IOException, JSONException { try (InputStream input = connection.getInputStream()) { return readJson(input); } }
    /**
     * The whole body is buffered before parsing and decoded as UTF-8.
     */
    JSONObject readJson(InputStream stream) throws IOException, JSONException { try (ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count); return new JSONObject(out.toString("UTF-8")); } }

    private void loadFavorites() {
        int version = ++favoritesVersion;
        // The ids are copied on the UI thread so the background loop never iterates the live set.
        // Sorting gives a stable batch order.
        ArrayList<String> ids = new ArrayList<>(favorites);
        Collections.sort(ids);
        favoritesLoading = true; favoritesFailed = false; render();
        // Saved listings are requested in batches of 50 ids.
        network.execute(() -> { JSONArray result = new JSONArray(); try { for (int start = 0; start < ids.size(); start += 50) {
                StringBuilder url = new StringBuilder("/api/obyavleniya/saved?"); int end = Math.min(start + 50, ids.size());
                for (int i = start; i < end; i++) { if (i > start) url.append('&'); url.append("id=").append(Uri.encode(ids.get(i))); }
                HttpURLConnection connection = mobileConnection(url.toString()); try { JSONArray page = readCatalog(connection);
                    for (int i = 0; i < page.length(); i++) result.put(page.getJSONObject(i)); } finally { connection.disconnect(); } } }
            catch (Exception error) { result = null; }
            JSONArray loaded = result; runOnUiThread(() -> { if (!isFinishing() && !isDestroyed() && version == favoritesVersion) { favoritesLoading = false;
                favoritesFailed = loaded == null; if (loaded != null) favoriteCatalog = loaded; if (tab == 1 && selected == null && chatKey == null) render(); } }); });
    }

    private static class SessionExpired extends IOException {
        SessionExpired() { super("Сессия завершена. Вернитесь в профиль и войдите ещё раз."); }
    }
    private enum RentalStatusFilter {
        ALL("Все заказы"), CURRENT("В работе"), HISTORY("История");
        final String label; RentalStatusFilter(String label) { this.label = label; }
        /**
         * When an order lacks a boolean inHistory, it matches only ALL.
         */
        boolean includes(JSONObject order) { if (this == ALL) return true; Object flag = order.opt("inHistory"); return flag instanceof Boolean && ((Boolean) flag) == (this == HISTORY); }
    }
    private enum RentalRoleFilter {
        ALL("Все"), RENTER("Я арендую"), OWNER("У меня арендуют");
        final String label; RentalRoleFilter(String label) { this.label = label; }
    }

}
