package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private Set<String> favorites;

    private enum RentalRoleFilter {
        ALL("Все"),
        RENTER("Я арендую"),
        OWNER("У меня арендуют");

        final String label;

        RentalRoleFilter(String label) {
            this.label = label;
        }
    }

    private TextView adminNoticeSummary;
    private AppUpdates appUpdates;
    private LinearLayout content;
    private Button rentalNoticeButton;
    private String session;
    private int tab;
    /**
     * A single thread runs these requests one at a time, in submission order.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Photo loads run separately, at most three at once, so they never queue behind other
     * requests.
     */
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);

    private boolean rentalsOpen;
    private boolean rentalNotificationsOpen;
    private boolean accountLoading;
    private boolean profileListingsOpen;
    private JSONObject accountProfile;
    private JSONArray accountItems;
    private String accountError;
    private String accountName;
    private JSONObject workspaceReturn;

    /**
     * Renders tab 2 (dialogs) or the listings list of tab 3. Tab 3 with no sub-view open shows the
     * profile home instead. Back actions come first, so they stay visible while loading or on
     * error.
     */
    private void showAccountTab() {
        // The back label depends on workspaceReturn, so the rental views read as opened from the
        // pickup-point workspace rather than from the profile.
        if (rentalsOpen || rentalNotificationsOpen) action(content, workspaceReturn != null ? "← В ПВЗ" : "← В профиль", this::closeRentals);
        else if (tab == 3 && !profileListingsOpen) { showProfileHome(); return; }
        else if (tab == 3) action(content, "← В профиль", () -> { profileListingsOpen = false; render(); });
        // Loading and error states take precedence over the rental views and the list, so stale
        // items are never shown with them.
        if (accountLoading) { text(content, "Загружаем…", 16, 0xFF101820, false); return; }
        if (accountError != null) { text(content, accountError, 16, 0xFF101820, false); action(content, "Повторить", this::loadAccountTab); return; }
        if (rentalsOpen) { showRentalOrders(); return; }
        if (rentalNotificationsOpen) { showRentalNotifications(); return; }
        // A null list and an empty list get the same message. Its text follows the tab.
        if (accountItems == null || accountItems.length() == 0) { text(content, tab == 2 ? "Диалогов пока нет." : "Объявлений пока нет.", 16, 0xFF101820, false); return; }
        for (int i = 0; i < accountItems.length(); i++) {
            JSONObject item = accountItems.optJSONObject(i);
            // Entries that are not JSON objects are skipped rather than rendered as empty cards.
            if (item == null) continue;
            LinearLayout card = column(); card.setBackground(surface(14,0xFFFFFFFF)); card.setPadding(dp(12),dp(8),dp(12),dp(8));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1,-2); cardParams.topMargin=dp(8); content.addView(card, cardParams);
            text(card, item.optString("title"), 18, 0xFF101820, true);
            if (tab == 2) {
                boolean orderChat = "order".equals(item.optString("kind"));
                String chatKey = item.optString("key");
                if (orderChat) text(card, "Заказ № " + chatKey, 13, 0xFF5D6874, false);
                text(card, item.optString("counterpartName"), 14, 0xFF5D6874, false);
                // The isNull check is needed because org.json's optString returns the text "null"
                // for a JSON null.
                if (!item.isNull("lastMessage")) text(card, item.optString("lastMessage"), 15, 0xFF101820, false);
                int unread = item.optInt("unread");
                if (unread > 0) text(card, "Непрочитанных: " + unread, 14, 0xFF1457FF, false);
                action(card, "Открыть диалог", () -> openChat(chatKey, item.optString("title"), true, orderChat));
            } else {
                String status = item.optString("status");
                text(card, listingStatus(status), 14, 0xFF1457FF, false);
                if (!item.isNull("note") && !item.optString("note").isEmpty()) text(card, item.optString("note"), 15, 0xFF101820, false);
                if (listingEditable(status)) action(card, "rejected".equals(status) ? "Исправить объявление" : "Редактировать", () -> editListing(item.optString("publicId")));
                // Only published listings and those in moderation can be paused. Other statuses
                // get no pause action.
                if ("published".equals(status) || "moderation".equals(status)) action(card, "Приостановить", () -> confirmPauseListing(item));
            }
        }
    }

    private void showProfileHome() {
        LinearLayout top = profileGroup(null);
        LinearLayout identity = new LinearLayout(this);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(identity, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout avatarFrame = new FrameLayout(this);
        avatarFrame.setBackground(surface(36, 0xFFE8EFFF));
        avatarFrame.setClipToOutline(true);
        identity.addView(avatarFrame, new LinearLayout.LayoutParams(dp(72), dp(72)));
        TextView initial = new TextView(this);
        // Takes one code point rather than one char, so a surrogate pair is never split.
        // accountName must be non-null here. An empty name falls back to "В".
        initial.setText(accountName.isEmpty() ? "В" : accountName.substring(0, accountName.offsetByCodePoints(0,1)).toUpperCase(new Locale("ru")));
        initial.setGravity(Gravity.CENTER); initial.setTextSize(25); initial.setTextColor(0xFF1457FF); initial.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        avatarFrame.addView(initial, new FrameLayout.LayoutParams(-1, -1));
        ImageView photo = new ImageView(this); photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The photo is added after the initial so it draws over it. The clipped frame crops both
        // to the rounded background.
        avatarFrame.addView(photo, new FrameLayout.LayoutParams(-1, -1)); showProfileAvatar(photo);

        LinearLayout profileText = column();
        // Zero width with weight 1 makes the text column take all width left beside the 72dp
        // avatar.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(dp(16));
        identity.addView(profileText, textParams);
        text(profileText, accountName.isEmpty() ? "Мой профиль" : accountName, 23, 0xFF101820, true);
        String city = profileValue("city"); text(profileText, city.isEmpty() ? "Личный профиль" : city, 14, 0xFF5D6874, false);
        if ("verified".equals(profileValue("identity_status"))) text(profileText, "Личность подтверждена", 12, 0xFF0934A6, false);
        profileRow(top, "Личные данные", "Имя, город и данные для аренды", this::showAccountDetails);

        LinearLayout workspaceTiles = new LinearLayout(this);
        content.addView(workspaceTiles, new LinearLayout.LayoutParams(-1, -2));
        // Only items with status "published" are counted. Null entries and other statuses are
        // ignored.
        int published = 0; if (accountItems != null) for (int i=0;i<accountItems.length();i++){ JSONObject item=accountItems.optJSONObject(i); if (item!=null&&"published".equals(item.optString("status"))) published++; }
        // Subtitle precedence: loading, then error, then the count.
        profileTile(workspaceTiles, "Мои объявления", accountLoading ? "Обновляем…" : accountError != null ? "Открыть список" : published + " опубликовано", () -> { profileListingsOpen = true; loadAccountTab(); }, false);
        profileTile(workspaceTiles, "Мои аренды", "Заявки, выдача и возврат", () -> openRentals(RentalRoleFilter.ALL), true);
        if (accountError != null) { text(content, "Не удалось обновить список объявлений.", 13, 0xFF5D6874, false); profileLink(content, "Повторить загрузку", this::loadAccountTab); }
        if (accountProfile != null && accountProfile.optBoolean("can_manage_storefront")) {
            LinearLayout storefront = profileGroup("Рабочий кабинет");
            JSONObject sf = accountProfile.optJSONObject("storefront");
            text(storefront, sf==null?"Мои ПВЗ":sf.optString("company","Мои ПВЗ"), 20, 0xFF101820, true);
            if(sf!=null)text(storefront,sf.optString("title")+(sf.optBoolean("director")?" · Директор":" · Управляющий"),14,0xFF5D6874,false);
            action(storefront,"Открыть кабинет ПВЗ",true,this::openMyStorefronts);
            // The session is captured at tap time. The supplier reports false once the field
            // changes or becomes null, which lets CompanyDocuments detect a logout or account
            // switch.
            if(accountProfile.optBoolean("can_sign_company"))profileRow(storefront,"Документы компании","Договоры и подписание",()->{String currentSession=session;if(currentSession!=null)new CompanyDocuments(this,currentSession,network,photoNetwork,()->currentSession.equals(session)).show();});
        }

        LinearLayout pro = profileGroup(null);
        pro.setBackground(surface(18, 0xFFE8EFFF));
        text(pro, "VELVATRA PRO", 13, 0xFF1457FF, true);
        text(pro, "Спрос и каталог под контролем", 20, 0xFF101820, true);
        text(pro, "Аналитика спроса, экспорт и групповые действия. 1 990 ₽ на 30 дней.", 14, 0xFF5D6874, false);
        // Passes an empty id when the profile has no storefront object.
        profileRow(pro, "Открыть PRO и аналитику", "Для компании выберите ПВЗ в рабочем кабинете", () -> showBusinessServices(accountProfile != null && accountProfile.optJSONObject("storefront") != null ? accountProfile.optJSONObject("storefront").optString("id", "") : ""));

        LinearLayout notifications = profileGroup("Уведомления");
        profileRow(notifications, "Центр уведомлений", "События аренды, ответы поддержки и рабочие задачи", this::openNotificationCenter);
        if (accountProfile != null && accountProfile.optBoolean("can_pair_mobile_admin")) {
            LinearLayout admin = profileGroup("Задачи администратора");
            // Kept in a field because its text is not set here. A new view replaces it on every
            // render of this screen.
            adminNoticeSummary = new TextView(this); adminNoticeSummary.setTextSize(15); adminNoticeSummary.setTextColor(0xFF101820); admin.addView(adminNoticeSummary);
            profileRow(admin, "Модерация и поддержка", "Счётчики очередей и быстрый переход", this::openNotificationCenter);
        }

        LinearLayout services = profileGroup("Аренда и общение");
        profileRow(services, "Я арендую", "Мои заявки и полученные вещи", () -> openRentals(RentalRoleFilter.RENTER));
        profileRow(services, "У меня арендуют", "Входящие заявки и выдача", () -> openRentals(RentalRoleFilter.OWNER));
        rentalNoticeButton = action(services, "Уведомления об аренде", () -> { rentalNotificationsOpen = true; loadAccountTab(); });
        // favorites must be non-null. An empty set just re-renders without a network load.
        profileRow(services, "Избранное", "Сохранённое оборудование", () -> { tab = 1; if (favorites.isEmpty()) render(); else loadFavorites(); });

        LinearLayout support = profileGroup("Помощь и настройки");
        profileRow(support, "Поддержка", "Переписка с командой Впрокат", () -> openCustomerSupport(null));
        profileRow(support, "Открыть партнёрский ПВЗ", "Условия запуска точки под брендом", this::showPartnerServices);
        profileRow(support, "Обновления приложения", "0.2.57", appUpdates::open);
        profileRow(support, "Настройки рекламы", "Управление рекламой в каталоге", this::showAdvertisingSettings);
        if (accountProfile != null && accountProfile.optBoolean("can_pair_mobile_admin")) profileRow(support, "Управление площадкой", "Рабочие разделы администратора", this::showMobileAdmin);
        profileRow(support, "Выйти из профиля", "", () -> new AlertDialog.Builder(this).setTitle("Выйти из аккаунта?").setMessage("Ваши объявления и переписка сохранятся.").setNegativeButton("Остаться", null).setPositiveButton("Выйти", (d,w)->logout()).show());
    }

}
