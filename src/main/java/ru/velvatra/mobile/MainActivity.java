/*
 * Runs the rental marketplace client in one activity: catalog search, saved listings,
 * conversations, and a profile area with rentals, listing publishing and admin tools. Every base
 * screen is rebuilt from fields by render(), while overlay screens are NativePage objects stacked
 * above it in one FrameLayout. Requests run on a single-thread executor and images on a
 * three-thread pool. Each result is posted back with runOnUiThread and dropped when the captured
 * session or a version counter has changed. Drafts and open screens are saved to the Bundle with
 * the account id and reopened only for that same account after login resolves.
 */
package ru.velvatra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.yandex.mobile.ads.banner.BannerAdView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * All screen state lives in instance fields, so a change meant to be seen is followed by render()
 * or by a targeted rebuild such as showListingPhotoControls(). Views made by one render are
 * discarded by the next, so fields that point into the view tree are reset at the start of
 * render() and set again by whichever show method draws them.
 */
public class MainActivity extends Activity {
	/**
	 * Colors are packed ARGB ints written as signed decimals. An opaque color has the top alpha
	 * bits set, so it prints as a negative number; the other literal colors in the file use the
	 * same encoding.
	 */
	static final int DARK_BLUE = -16173914, BLUE = -15443969, INK = -15722464,
			MUTED = -10655628, PAPER = -722952;
	// До 12 фото объявления, вместе не больше 30 МБ.
	private static final int MAX_LISTING_PHOTOS = 12, MAX_LISTING_PHOTO_BYTES = 31457280;
	/**
	 * onActivityResult tells results apart by these codes. The storefront QR export uses the
	 * literal 46, so a new request code must avoid 42, 43, 44 and 46 or two branches would receive
	 * the same result.
	 */
	private static final int PICK_LISTING_PHOTO = 42, PICK_WORKFLOW_PHOTOS = 43, PICK_WORKFLOW_DOCUMENT = 44;
	private static final int SECONDARY_ACTION = -1511425, SECONDARY_RIPPLE = 538204159;
	/**
	 * Used by updateRentalNoticeBadges to restyle the rental notices button while unread items
	 * exist. It restyles only when the button's text color differs from the wanted one, so
	 * UNREAD_INK and DARK_BLUE must stay different values.
	 */
	private static final int UNREAD_ACTION = -4936, UNREAD_INK = -11127808, UNREAD_RIPPLE = 609629184;
	/**
	 * The two arrays are parallel and priceSort indexes both. Index 2 shows the
	 * highest-price-first label in the filter spinner and sends order=desc in refresh(); index 0
	 * sends an empty order. onCreate clamps a restored priceSort into this range.
	 */
	private static final String[] SORT_LABELS = {"По умолчанию", "Сначала дешевле", "Сначала дороже"};
	private static final String[] SORT_VALUES = {"", "asc", "desc"};
	/**
	 * The first tile has an empty slug and art 0: the empty slug marks it as the reset tile, and
	 * art 0 means no picture is drawn. showCategoryTiles reads two entries per column, so the
	 * array must keep an even length or the last column reads past its end. top and bottom form
	 * each tile's gradient.
	 */
	private static final Category[] CATEGORY_TILES = {
			new Category("", "Все", 0, -1182721, -2299905),
			new Category("instrumenty", "Инструменты", R.drawable.category_instrumenty, -2858, -9079),
			new Category("uborka", "Техника для уборки", R.drawable.category_uborka, -1180685, -3541793),
			new Category("meropriyatiya", "Для мероприятий", R.drawable.category_meropriyatiya, -3864, -13905),
			new Category("turizm", "Туризм", R.drawable.category_turizm, -788005, -2298190),
			new Category("foto-video", "Фото и видео", R.drawable.category_foto_video, -724993, -1911297),
			new Category("sadovaya-tehnika", "Садовая техника", R.drawable.category_sadovaya_tehnika, -788005, -2298190),
			new Category("elektronika", "Электроника", R.drawable.category_elektronika, -724993, -1911297),
			new Category("lestnicy-vyshki", "Лестницы", R.drawable.category_lestnicy_vyshki, -1050369, -3151361),
			new Category("bytovaya-tehnika", "Бытовая техника", R.drawable.category_bytovaya_tehnika, -1180685, -3541793)
	};
	/**
	 * tab holds an index into this array, 0 to 3. The bottom bar adds a publish button between
	 * indices 1 and 2, so from the third bar button on, the bar position is one more than the tab
	 * index.
	 */
	private final String[] tabs = {"Поиск", "Избранное", "Сообщения", "Профиль"};
	private LinearLayout content; private ScrollView scroller; private FrameLayout appFrame;
	/**
	 * catalogAdGeneration counts renders and consent changes; a banner load captures it and stops
	 * when it no longer matches.
	 */
	private ImageButton noticeBell; private TextView noticeBadge; private TextView adminNoticeSummary; private TextView profileNoticeBadge; private Button profileTabButton; private View baseLayer; private int catalogAdGeneration;
	private BannerAdView catalogBanner;
	private HorizontalScrollView categoryRail; private View resultsHeading; private int railPosition;
	/**
	 * loading starts true so the first render shows the catalog placeholder before refresh()
	 * answers. These booleans pick what render() draws and block repeated actions; listingBusy
	 * blocks bottom-bar navigation and resubmission while a listing request runs.
	 */
	private int tab; private boolean loading = true; private boolean failed, listingForm, listingBusy, listingRulesConfirmed, profileListingsOpen, favoritesLoading,
			noticeForeground, publishAfterLogin, jumpToResults, rentalsOpen, rentalNotificationsOpen, orderChat, signingIn, chatBusy, listingPhotoPreparing, revealListingPhoto, accountLoading; private Intent deferredLogin;
	/**
	 * An empty string means the filter is off; refresh() still sends it as an empty query
	 * parameter. searchDraft follows the text box as typed, while search changes only when a
	 * search is submitted.
	 */
	private String session, accountId, accountName, loginError, search = "", searchDraft = "", searchCity = "", category = "", minPrice = "", maxPrice = "",
			listingError, listingPhotoError, editingListing, listingCoverKey, listingRequestKey, listingNote, chatKey, chatTitle, chatError,
			accountError; private String pendingAdminPairCode; private long pendingAdminPairExpires; private JSONObject actPhotoPicker, supportPhotoPicker; private String restoredSupportState, restoredSupportUser;
	/**
	 * activeSupport and activeRentalOrder are the screens that state saving and photo delivery
	 * address; chatReturnOrder is the order page to show again when its chat closes.
	 */
	private MobileSupport activeSupport; private RentalOrderPage activeRentalOrder, chatReturnOrder; private int unreadRentalNotices;
	private MobileAdminDialog mobileAdminDialog;
	private RentalRoleFilter rentalRoleFilter = RentalRoleFilter.ALL;
	private RentalStatusFilter rentalStatusFilter = RentalStatusFilter.ALL;
	private String rentalSearch = "";
	/**
	 * Holds the session whose notice counts are being fetched, so a second refresh for the same
	 * session is skipped until the first answers.
	 */
	private String rentalCountRequestSession;
	/**
	 * Each version counter is incremented when its request starts and captured by the callback. A
	 * callback whose captured number differs from the field knows a newer request started and
	 * discards its own result.
	 */
	private int searchVersion, accountRequestVersion, favoritesVersion, chatVersion, listingVersion, listingPhotoRequest, priceSort; private boolean favoritesFailed; private JSONObject pendingBooking, listingOptions, accountProfile, selected;
	private JSONArray listings = new JSONArray(); private Set<String> favorites; private JSONArray favoriteCatalog = new JSONArray(), recommendations = new JSONArray(),
			accountItems, chatMessages = new JSONArray(); private String chatDraft = ""; private final Set<String> catalogCities = new TreeSet<>(); private List<String> publicPhotoPaths = new ArrayList<>(); private final ArrayList<WeakReference<FrameLayout>> pageNoticeBells = new ArrayList<>(); private final Handler noticeHandler = new Handler(Looper.getMainLooper()); private String viewedSlug = ""; private final Runnable noticePoll = new Runnable() { public void run() { if (!noticeForeground) return; refreshInAppNotices(); noticeHandler.postDelayed(this, 60000L); } }; private List<Uri> pendingListingPhotoUris = new ArrayList<>();
	/**
	 * Overlay pages in mount order; only the last is visible, and the base layer shows only when
	 * the list is empty. onBackPressed passes the back key to the last page.
	 */
	private final ArrayList<NativePage> nativePages = new ArrayList<>();
	/**
	 * Listing form values keyed by server field name. Input listeners write here on every change,
	 * so values survive the full rebuilds done by render() and are copied into the saved Bundle as
	 * strings.
	 */
	private final Map<String, String> listingValues = new LinkedHashMap<>();
	/**
	 * One-shot callbacks for pickers started by other screens; onActivityResult reads and clears
	 * each before calling it, so a callback runs at most once per launch.
	 */
	private Consumer<List<Uri>> workflowPhotos; private Consumer<Uri> workflowDocument;
	private SessionStore sessionStore;
	/**
	 * Snapshots read from the Bundle, each with the account id it was saved for; loadSession
	 * applies a snapshot only when that id matches the signed-in account, and nulls the field
	 * either way.
	 */
	private String restoredProfileState, restoredProfileUser,
			restoredStorefrontState, restoredStorefrontUser, restoredBusinessState, restoredBusinessUser;
	private String workspaceReturnUser;
	/**
	 * Where in the storefront workspace to return after an editor or rental screen;
	 * workspaceReturnUser ties it to one account.
	 */
	private JSONObject workspaceReturn;
	private ProfileEditor profileEditor; private StorefrontWorkspace storefrontWorkspace; private BusinessWorkspace businessWorkspace; private AppUpdates appUpdates;
	private String restoredRentalScreens, restoredRentalUser, pendingQrExportFile;
	private RentalWorkflow activeRentalWorkflow; private CompanyDocuments activeCompanyDocuments;
	/**
	 * Server ids of photos already stored for the listing being edited; submitListing sends the
	 * ones still present as retainedPhotos.
	 */
	private JSONArray retainedPhotos = new JSONArray();
	/**
	 * Categories from the last catalog answer, used first by the filter dialog before the built-in
	 * tiles.
	 */
	private JSONArray catalogCategories = new JSONArray();
	/**
	 * Newly prepared local photos keyed by their content URI, in the order they were picked; their
	 * bytes are what submitListing uploads.
	 */
	private final LinkedHashMap<Uri, ListingUpload.Photo> listingPhotos = new LinkedHashMap<>();
	private LinearLayout listingPhotoControls;
	private LinearLayout publicGallery;
	/**
	 * publicPhotoRequest plays the same role for the listing gallery as the version counters;
	 * publicGalleryHeight is in dp and is set by showListing.
	 */
	private int publicPhotoIndex, publicPhotoRequest, publicGalleryHeight;
	private Button rentalNoticeButton;
	/**
	 * When noticeSnapshot is not null its attention() count drives every badge; before the first
	 * snapshot, unreadRentalNotices is used. Both are reset when the session changes.
	 */
	private NotificationCenter notificationCenter; private NoticeSnapshot noticeSnapshot;
	/**
	 * The labels also serve as headings in renderFilteredRentals, which passes RENTER.label and
	 * OWNER.label.
	 */
	private enum RentalRoleFilter { ALL("Все"), RENTER("Я арендую"), OWNER("У меня арендуют"); final String label; RentalRoleFilter(String label) { this.label = label; } }
	private enum RentalStatusFilter {
		ALL("Все заказы"), CURRENT("В работе"), HISTORY("История");
		final String label;
		RentalStatusFilter(String label) { this.label = label; }
		/**
		 * ALL keeps every order; the other two need an actual Boolean inHistory. An order with
		 * inHistory=false is kept by CURRENT and dropped by HISTORY, and one whose inHistory is
		 * missing or is a string is dropped by both.
		 */
		boolean includes(JSONObject order) { if (this == ALL) return true; Object history = order.opt("inHistory"); return history instanceof Boolean && (Boolean) history == (this == HISTORY); }
	}

	/**
	 * One worker runs account, catalog, chat and listing requests in submission order, so a slow
	 * request delays the ones queued behind it. onDestroy interrupts it with shutdownNow.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	// Фото загружаются в три потока, готовые обложки держатся в небольшом кэше.
	private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);
	/**
	 * sizeOf is not overridden, so LruCache counts entries and holds at most 16 bitmaps of any
	 * size. Keys are public photo paths, including a width query for resized covers, or "avatar:"
	 * followed by the avatar URL.
	 */
	private final LruCache<String, Bitmap> covers = new LruCache<>(16);

	/**
	 * Order matters here: saved fields are read before restoreListingForm, which may force the
	 * profile tab; favorites and the SessionStore exist before the first render; then the catalog
	 * loads, the last viewed listing's recommendations load, login and pairing links in the launch
	 * intent are handled, and the stored session is restored only if no login exchange was
	 * started.
	 */
	public void onCreate(Bundle state) {
		super.onCreate(state);
		appUpdates = new AppUpdates(this);
		if (state != null) {
			// onSaveInstanceState writes the pairing code only while unexpired; resumeAdminPairing
			// compares the expiry with the clock again once a session is known.
			pendingAdminPairCode = state.getString("adminPairCode");
			pendingAdminPairExpires = state.getLong("adminPairExpires");
			pendingQrExportFile = state.getString("qrExportFile");
			// A malformed saved picker is ignored and actPhotoPicker stays null, so that pending
			// photo result is lost instead of failing startup.
			try { String picker = state.getString("actPhotoPicker");
				if (picker != null) actPhotoPicker = new JSONObject(picker); } catch (Exception ignored) {}
			restoredSupportState = state.getString("supportState");
			restoredSupportUser = state.getString("supportUser");
			try { String picker = state.getString("supportPhotoPicker");
				if (picker != null) supportPhotoPicker = new JSONObject(picker); } catch (Exception ignored) {}
			// Rental screens are reopened in loadSession only if restoredRentalUser matches the
			// signed-in account.
			restoredRentalScreens = state.getString("rentalScreens");
			restoredRentalUser = state.getString("rentalScreensUser");
			restoredStorefrontState = state.getString("storefrontState");
			restoredStorefrontUser = state.getString("storefrontUser");
			// Clamping keeps a bad saved index usable: a stored 7 becomes 3 and a stored -1
			// becomes 0.
			tab = Math.max(0, Math.min(tabs.length - 1, state.getInt("tab")));
			// searchDraft falls back to the submitted query when no draft was stored.
			search = state.getString("search", ""); searchDraft = state.getString("searchDraft", search);
			searchCity = state.getString("searchCity", ""); category = state.getString("category", "");
			minPrice = state.getString("minPrice", ""); maxPrice = state.getString("maxPrice", "");
			priceSort = Math.max(0, Math.min(SORT_VALUES.length - 1, state.getInt("priceSort")));
		}
		// These reads sit outside the first block so a null state yields false or null instead of
		// a NullPointerException.
		profileListingsOpen = state != null && state.getBoolean("profileListingsOpen");
		restoredProfileState = state == null ? null : state.getString("profileEditorState");
		restoredProfileUser = state == null ? null : state.getString("profileEditorUser");
		if (state != null) { workspaceReturnUser = state.getString("workspaceReturnUser");
			try { String saved = state.getString("workspaceReturn"); if (saved != null) workspaceReturn = new JSONObject(saved); }
			catch (Exception ignored) {} }
		restoredBusinessState = state == null ? null : state.getString("businessState");
		restoredBusinessUser = state == null ? null : state.getString("businessUser");
		// Runs before the tab is forced below; when a listing draft was saved it opens the form
		// and sets tab 3 itself.
		restoreListingForm(state);
		// Releases retained photo grants that nothing restored still refers to; the restored
		// listing URIs are already in pendingListingPhotoUris at this point and so are kept.
		pruneActPhotoAccess();
		rentalsOpen = state != null && state.getBoolean("rentalsOpen");
		rentalNotificationsOpen = state != null && state.getBoolean("rentalNotificationsOpen");
		if (state != null) {
			publishAfterLogin = state.getBoolean("publishAfterLogin");
			try { String saved = state.getString("pendingBooking");
				if (saved != null) pendingBooking = new JSONObject(saved); } catch (JSONException ignored) {}
		}
		// A pending booking or publish request waits for sign-in on the profile tab, so the
		// activity reopens there; open rental screens also live on that tab.
		if (publishAfterLogin || pendingBooking != null) tab = 3;
		if (rentalsOpen || rentalNotificationsOpen) tab = 3;
		// A set returned by SharedPreferences must not be modified, so it is copied into a mutable
		// HashSet that toggleFavorite edits and writes back as a new copy.
		favorites = new HashSet<>(getPreferences(MODE_PRIVATE)
				.getStringSet("favorites", Collections.emptySet()));
		sessionStore = new SessionStore(this);
		// render() shows the catalog placeholder at once; refresh() then fetches the catalog on
		// the network thread.
		render(); refresh();
		// The recent-listing preference holds the slug of the last listing opened through
		// openListing; an empty value means none.
		String recent = getPreferences(MODE_PRIVATE).getString("recent:https://velvatra.ru", "");
		if (!recent.isEmpty()) loadRecommendations(recent);
		// acceptLogin may set signingIn and start a code exchange; restoreSession is then skipped
		// so only one loadSession runs.
		acceptLogin(getIntent());
		acceptAdminPairing(getIntent());
		if (!signingIn) restoreSession();
		// Photos whose preparation was interrupted by recreation are prepared again; null means no
		// earlier error message is carried over.
		if (!pendingListingPhotoUris.isEmpty()) prepareListingPhotos(pendingListingPhotoUris, null);
	}

	/**
	 * Saves every open screen with the account id it belongs to, so loadSession can refuse it for
	 * another account. A snapshot restored from a Bundle but not yet reopened is written through
	 * unchanged, so a second recreation before sign-in completes keeps it.
	 */
	protected void onSaveInstanceState(Bundle state) {
		// An expired pairing code is not written, so recreation drops it.
		if (pendingAdminPairCode != null && pendingAdminPairExpires > System.currentTimeMillis()) {
			state.putString("adminPairCode", pendingAdminPairCode);
			state.putLong("adminPairExpires", pendingAdminPairExpires);
		}
		if (supportPhotoPicker != null) state.putString("supportPhotoPicker", supportPhotoPicker.toString());
		// A support chat is saved only while its draft is visible; otherwise a restored snapshot
		// that was never reopened is carried over.
		if (activeSupport != null && activeSupport.visibleDraft()) {
			state.putString("supportState", activeSupport.savedState().toString());
			state.putString("supportUser", accountId);
		} else if (restoredSupportState != null) {
			state.putString("supportState", restoredSupportState);
			state.putString("supportUser", restoredSupportUser);
		}
		if (actPhotoPicker != null) state.putString("actPhotoPicker", actPhotoPicker.toString());
		if (pendingQrExportFile != null) state.putString("qrExportFile", pendingQrExportFile);
		super.onSaveInstanceState(state);
		// Combines up to three rental screens into one snapshot: the open order, a flag for
		// company documents and the workflow state. A JSON error skips the whole snapshot.
		JSONObject rentalState = new JSONObject();
		try {
			// page.isOpen() keeps a closed order page from being reopened after recreation.
			if (activeRentalOrder != null && activeRentalOrder.page.isOpen()) rentalState.put("order", activeRentalOrder.order);
			if (activeCompanyDocuments != null && activeCompanyDocuments.visible()) rentalState.put("company", true);
			if (activeRentalWorkflow != null) {
				JSONObject workflow = activeRentalWorkflow.savedState();
				if (workflow != null) rentalState.put("workflow", workflow);
			}
			// length() counts the keys put above; zero keys means no rental screen is open, so the
			// restored snapshot, if any, is passed on.
			if (rentalState.length() > 0) {
				state.putString("rentalScreens", rentalState.toString());
				state.putString("rentalScreensUser", accountId);
			} else if (restoredRentalScreens != null) {
				state.putString("rentalScreens", restoredRentalScreens);
				state.putString("rentalScreensUser", restoredRentalUser);
			}
		} catch (Exception ignored) {}
		state.putInt("tab", tab);
		state.putBoolean("profileListingsOpen", profileListingsOpen);
		// savedState() returning null means the business workspace has nothing to keep.
		JSONObject businessState = businessWorkspace == null ? null : businessWorkspace.savedState();
		if (businessState != null) {
			state.putString("businessState", businessState.toString());
			state.putString("businessUser", accountId);
		}
		if (workspaceReturn != null) {
			state.putString("workspaceReturn", workspaceReturn.toString());
			state.putString("workspaceReturnUser", workspaceReturnUser);
		}
		// The profile editor is saved only while visible; a hidden one is not reopened.
		if (profileEditor != null && profileEditor.visible()) {
			state.putString("profileEditorState", profileEditor.savedState().toString());
			state.putString("profileEditorUser", accountId);
		}
		// When a storefront workspace object exists, its state, possibly none, replaces the
		// restored snapshot; otherwise the restored snapshot is carried over unchanged.
		if (storefrontWorkspace != null) {
			JSONObject storefrontState = storefrontWorkspace.savedState();
			if (storefrontState != null) {
				state.putString("storefrontState", storefrontState.toString());
				state.putString("storefrontUser", accountId);
			}
		} else if (restoredStorefrontState != null) {
			state.putString("storefrontState", restoredStorefrontState);
			state.putString("storefrontUser", restoredStorefrontUser);
		}
		state.putString("search", search); state.putString("searchDraft", searchDraft);
		state.putString("searchCity", searchCity);
		state.putString("category", category); state.putString("minPrice", minPrice);
		state.putString("maxPrice", maxPrice); state.putInt("priceSort", priceSort);
		state.putBoolean("rentalsOpen", rentalsOpen);
		state.putBoolean("rentalNotificationsOpen", rentalNotificationsOpen);
		state.putBoolean("publishAfterLogin", publishAfterLogin);
		if (pendingBooking != null) state.putString("pendingBooking", pendingBooking.toString());
		// The listing draft is saved only with the form open and its options loaded, because
		// restoreListingForm reads the options back to rebuild the spinners. Photo URIs are stored
		// as strings, prepared ones first, then those still being prepared; prepared bytes are not
		// saved, so all of them are prepared again after restore.
		if (listingForm && listingOptions != null) {
			Bundle form = new Bundle();
			Bundle values = new Bundle();
			// Bundle.putString matches the BiConsumer shape of forEach, so every form key becomes
			// a string entry of the values bundle.
			listingValues.forEach(values::putString);
			form.putBundle("values", values);
			form.putString("options", listingOptions.toString());
			form.putString("photos", retainedPhotos.toString());
			ArrayList<String> selectedPhotos = new ArrayList<>();
			for (Uri uri : listingPhotos.keySet()) selectedPhotos.add(uri.toString());
			for (Uri uri : pendingListingPhotoUris) selectedPhotos.add(uri.toString());
			form.putStringArrayList("selectedPhotoUris", selectedPhotos);
			form.putString("coverKey", listingCoverKey);
			form.putString("editing", editingListing);
			form.putString("note", listingNote);
			// The request key is kept so a resubmission after recreation sends the same key.
			form.putString("requestKey", listingRequestKey);
			// The edit version goes back to the server with the edit in submitListing.
			form.putInt("version", listingVersion);
			form.putBoolean("rules", listingRulesConfirmed);
			state.putBundle("listingDraft", form);
		}
	}

	/**
	 * Rebuilds the listing editor from the saved Bundle. If the options or retained photos fail to
	 * parse it returns before setting anything, leaving the form closed. Photo URIs go to
	 * pendingListingPhotoUris, which onCreate passes to prepareListingPhotos. When no URI list is
	 * stored, a single URI under "pendingPhotoUri" or, failing that, "photoUri" is accepted.
	 */
	private void restoreListingForm(Bundle state) {
		Bundle form = state == null ? null : state.getBundle("listingDraft");
		if (form == null) return;
		try {
			listingOptions = new JSONObject(form.getString("options", "{}"));
			retainedPhotos = new JSONArray(form.getString("photos", "[]"));
		} catch (JSONException ignored) { return; }
		Bundle values = form.getBundle("values");
		if (values != null) for (String key : values.keySet()) listingValues.put(key, values.getString(key, ""));
		ArrayList<String> savedPhotos = form.getStringArrayList("selectedPhotoUris");
		if (savedPhotos != null) {
			for (String saved : savedPhotos) pendingListingPhotoUris.add(Uri.parse(saved));
		} else {
			// The inner getString is the default, so "photoUri" is read only when
			// "pendingPhotoUri" is absent.
			String photo = form.getString("pendingPhotoUri", form.getString("photoUri"));
			if (photo != null) pendingListingPhotoUris.add(Uri.parse(photo));
		}
		editingListing = form.getString("editing"); listingCoverKey = form.getString("coverKey");
		listingNote = form.getString("note"); listingRequestKey = form.getString("requestKey");
		listingVersion = form.getInt("version"); listingRulesConfirmed = form.getBoolean("rules");
		// Opening the form forces the profile tab; render() draws the form only once a session
		// exists.
		tab = 3; listingForm = true;
	}

	/**
	 * Handles login and pairing links that arrive while the activity runs. With no sign-in in
	 * progress and no session, resumeAdminPairing moves to the profile tab and asks for login
	 * while keeping the pairing code.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		acceptLogin(intent); acceptAdminPairing(intent);
		if (!signingIn && session == null) resumeAdminPairing();
	}


	/**
	 * Extending IOException lets handlers that catch IOException still catch a 401; callers that
	 * must tell it apart catch SessionExpired before their general handler. The message asks the
	 * user to sign in again from the profile.
	 */
	private static class SessionExpired extends IOException {
		SessionExpired() {
			super("Сессия завершена. Вернитесь в профиль и войдите ещё раз.");
		}
	}

	/**
	 * Accepts two link forms: the app's own scheme with host admin-pair and the code in the query,
	 * or an https link to the site host on the default port, with no user info, path
	 * /mobile/admin-pair and the code in the fragment. Other links are ignored. A valid code is
	 * kept for ten minutes and used at once if a session is already known.
	 */
	private void acceptAdminPairing(Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		if (uri == null || !uri.isHierarchical()) return;
		// MOBILE_LOGIN_SCHEME is the same custom scheme that acceptLogin checks for the login
		// redirect; the host tells the two apart.
		boolean app = BuildConfig.MOBILE_LOGIN_SCHEME.equals(uri.getScheme()) && "admin-pair".equals(uri.getHost());
		boolean web = "https".equals(uri.getScheme())
				&& Uri.parse("https://rentals.example").getHost().equals(uri.getHost())
				&& (uri.getPort() == -1 || uri.getPort() == 443)
				&& uri.getUserInfo() == null && "/mobile/admin-pair".equals(uri.getPath());
		if (!app && !web) return;
		String code = null;
		try {
			// The fragment is appended as a query to a throwaway URL so getQueryParameter can
			// parse it: a fragment "code=0a1b2c3d4e5f" yields "0a1b2c3d4e5f", and a null fragment
			// yields no code.
			code = app ? uri.getQueryParameter("code")
					: Uri.parse("https://localhost/?" + (uri.getFragment() == null
							? "" : uri.getFragment())).getQueryParameter("code");
		} catch (RuntimeException ignored) {}
		// Clearing the data consumes the link so the same intent is not handled twice; it happens
		// before validation, so a rejected link is consumed too.
		intent.setData(null);
		// The code must be exactly 12 hexadecimal characters, upper or lower case; anything else
		// only shows a toast.
		if (code == null || !code.matches("[a-fA-F0-9]{12}")) {
			Toast.makeText(this, "Ссылка подключения недействительна.", Toast.LENGTH_LONG).show();
			return;
		}
		pendingAdminPairCode = code;
		// 600000 ms is ten minutes from receiving the link.
		pendingAdminPairExpires = System.currentTimeMillis() + 600_000L;
		// Without a session the code waits; loadSession and onNewIntent call resumeAdminPairing
		// later.
		if (!signingIn && session != null) resumeAdminPairing();
	}

	/**
	 * Consumes a stored pairing code in steps: an expired code is dropped silently; without a
	 * session the code stays and the user is sent to sign in; a profile without
	 * can_pair_mobile_admin discards it with an explanation; otherwise a confirmation dialog opens
	 * the admin page with the code.
	 */
	private void resumeAdminPairing() {
		if (pendingAdminPairCode == null) return;
		if (pendingAdminPairExpires <= System.currentTimeMillis()) {
			pendingAdminPairCode = null;
			return;
		}
		if (session == null) {
			tab = 3;
			render();
			Toast.makeText(this,
					"Войдите в тот же аккаунт, что открыт в админке, затем подключите телефон.",
					Toast.LENGTH_LONG).show();
			return;
		}
		String code = pendingAdminPairCode;
		// Cleared before any dialog, so cancelling or dismissing does not offer the same code
		// again.
		pendingAdminPairCode = null;
		if (accountProfile == null || !accountProfile.optBoolean("can_pair_mobile_admin")) {
			new AlertDialog.Builder(this)
					.setTitle("Другой аккаунт")
					.setMessage("Для подключения войдите в тот же аккаунт, в котором получен QR-код админки.")
					.setPositiveButton("Понятно", null)
					.show();
			return;
		}
		final String currentSession = session;
		new AlertDialog.Builder(this)
				.setTitle("Подключить админку?")
				.setMessage("Аккаунт: " + accountName + ". Телефон получит выбранные на компьютере права на 24 часа.")
				.setNegativeButton("Отмена", null)
				.setPositiveButton("Подключить", (dialog, which) -> {
					// The session captured when the dialog opened must still be current, so
					// signing out or switching accounts while it is shown cancels the pairing.
					if (!currentSession.equals(session)) return;
					// Only one admin page object is tracked; an open one is closed before the new
					// one is shown.
					if (mobileAdminDialog != null && mobileAdminDialog.page != null) {
						mobileAdminDialog.page.close();
					}
					mobileAdminDialog = new MobileAdminDialog();
					mobileAdminDialog.show(code);
				}).show();
	}

	/**
	 * removeCallbacks before postDelayed keeps a single poll chain across repeated resumes. The
	 * first poll fires after 60 seconds, while refreshRentalNoticeCount asks for counts right
	 * away.
	 */
	@Override protected void onResume() {
		super.onResume();
		noticeForeground = true;
		noticeHandler.removeCallbacks(noticePoll);
		noticeHandler.postDelayed(noticePoll, 60_000L);
		if (appUpdates != null) appUpdates.resume();
		// resumeAfterCheckout is called on every resume while a business workspace exists.
		if (businessWorkspace != null) businessWorkspace.resumeAfterCheckout();
		refreshRentalNoticeCount();
	}

	@Override protected void onPause() {
		// The flag is cleared first so a poll already running on the main thread does not repost
		// itself.
		noticeForeground = false;
		noticeHandler.removeCallbacks(noticePoll);
		if (appUpdates != null) appUpdates.pause();
		super.onPause();
	}

	/**
	 * The URL-safe alphabet without padding or line breaks keeps the value usable in a query
	 * string: 32 random bytes become 43 characters, and the 32-byte SHA-256 digest also becomes
	 * 43.
	 */
	private static String base64(byte[] value) {
		return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * Starts a proof-key login: a random verifier is stored in preferences, and only its SHA-256
	 * hash, encoded as the challenge, goes into the URL. A null provider opens the site's own
	 * mobile login page; a named provider opens its OAuth start endpoint with the login page as
	 * the next target. Keeping the verifier in preferences lets it survive process death while the
	 * browser is open.
	 */
	private void beginLogin(String provider) {
		try {
			byte[] raw = new byte[32];
			new SecureRandom().nextBytes(raw);
			String verifier = base64(raw);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					verifier.getBytes(StandardCharsets.US_ASCII));
			String next = "/mobile/login?challenge=" + base64(digest);
			Uri start = provider == null
					? Uri.parse("https://rentals.example" + next)
					: Uri.parse("https://rentals.example").buildUpon()
							.appendPath("api").appendPath("auth").appendPath("oauth")
							.appendPath(provider).appendPath("start")
							.appendQueryParameter("next", next).build();
			getPreferences(Activity.MODE_PRIVATE).edit()
					.putString("loginVerifier", verifier).apply();
			openBrowser(start);
		} catch (Exception ignored) {
			loginError = "Не удалось открыть страницу входа.";
			render();
		}
	}

	/**
	 * Handles the redirect back from the login page. Only the app scheme with host login is
	 * accepted, and only when a verifier is stored and the code has 43 URL-safe characters. The
	 * verifier is removed before the exchange, so replaying the same link finds none and does
	 * nothing.
	 */
	private void acceptLogin(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null || !uri.isHierarchical() || !BuildConfig.MOBILE_LOGIN_SCHEME.equals(uri.getScheme())
				|| !"login".equals(uri.getHost())) return;
		String code = uri.getQueryParameter("code");
		String verifier = getPreferences(Activity.MODE_PRIVATE).getString("loginVerifier", null);
		// Links failing these checks return silently and leave a stored verifier in place for the
		// real redirect.
		if (verifier == null || code == null || !code.matches("[A-Za-z0-9_-]{43}")) return;
		if (signingIn) {
			// Пока идёт вход, ссылка откладывается и принимается после его завершения.
			deferredLogin = intent;
			return;
		}
		// Верификатор одноразовый: удаляем его перед обменом кода.
		getPreferences(Activity.MODE_PRIVATE).edit().remove("loginVerifier").apply();
		signingIn = true;
		// The outcome of sign-in is shown on the profile tab; clearing selected keeps a listing
		// page from covering it.
		tab = 3;
		selected = null;
		render();
		loadSession(code, verifier);
	}

	/**
	 * Resolves the stored session at startup; signingIn makes render() show the account-check
	 * message until loadSession answers.
	 */
	private void restoreSession() {
		signingIn = true;
		loadSession(null, null);
	}

	/**
	 * Resolves a session on the network thread and applies it on the UI thread. With a code, the
	 * session comes from exchangeLogin and is saved once /api/auth/me succeeds; without one it is
	 * read from the SessionStore. A 401 during that resolution clears the store. The UI step sets
	 * the account fields, resets notices on change, resumes deferred logins and pending actions,
	 * then reopens screens saved for this same account.
	 */
	private void loadSession(String code, String verifier) {
		network.execute(() -> {
			String loginSession = null;
			JSONObject loginProfile = null;
			String loginId = null;
			String loginName = null;
			String loginError = null;
			try {
				loginSession = code == null ? sessionStore.load() : exchangeLogin(code, verifier);
				if (loginSession != null) {
					loginProfile = accountRequest("/api/auth/me", loginSession, false)
							.getJSONObject("user");
					// The name joins first and last names and trims, so a profile with only a
					// first name "Anna" gives "Anna" without a trailing space.
					loginName = (loginProfile.optString("first_name")
							+ " " + loginProfile.optString("last_name")).trim();
					loginId = loginProfile.getString("id");
					// A newly exchanged session is stored only after the profile request has shown
					// it works.
					if (code != null) sessionStore.save(loginSession);
				}
			} catch (Exception failure) {
				// Only a 401 clears the stored session; a network failure keeps it for the next
				// start.
				if (failure instanceof SessionExpired) sessionStore.clear();
				loginError = code == null
						? "Не удалось восстановить вход."
						: "Вход не завершён. Попробуйте снова.";
			}
			String openedSession = loginSession;
			String openedName = loginName;
			String openedId = loginId;
			JSONObject openedProfile = loginProfile;
			String openedError = loginError;
			runOnUiThread(() -> {
				if (isFinishing() || isDestroyed()) return;
				signingIn = false;
				// An error clears the account fields, and a missing stored session leaves the name
				// null, so session below becomes null in both cases.
				accountName = openedError == null ? openedName : null;
				accountId = openedError == null ? openedId : null;
				accountProfile = openedError == null ? openedProfile : null;
				// Смена сессии или ошибка входа сбрасывает уведомления.
				if (!Objects.equals(session, openedSession) || openedError != null) {
					unreadRentalNotices = 0;
					noticeSnapshot = null;
				}
				session = accountName == null ? null : openedSession;
				MainActivity.this.loginError = openedError;
				// The listing form needs a session to submit, so it closes and releases its photo
				// grants when no session results.
				if (session == null && listingForm) {
					listingForm = false;
					resetListingForm();
				}
				// A login link that arrived during this sign-in is accepted now; if that starts
				// another exchange, this step stops and the newer loadSession finishes the work.
				if (resumeDeferredLogin()) return;
				// A pending publish or booking resumes only after an interactive login, where code
				// is not null, never after a silent restore.
				if (session != null && code != null && resumeAccountAction()) return;
				// Tabs 2 and 3 show account data and are loaded; other tabs only redraw.
				if (session != null && tab >= 2) loadAccountTab();
				else render();
				refreshRentalNoticeCount();
				resumeAdminPairing();
				// Черновик профиля восстанавливается только для того же пользователя.
				if (restoredProfileState != null && session != null) {
					String restored = restoredProfileState;
					restoredProfileState = null;
					if (accountId.equals(restoredProfileUser)) {
						String activeSession = session;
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
					// Besides matching the user, the storefront snapshot needs
					// can_manage_storefront in the freshly loaded profile.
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
							// Company documents reopen only if the current profile still allows
							// company signing.
							if (snapshot.optBoolean("company")
									&& accountProfile.optBoolean("can_sign_company")) {
								new CompanyDocuments(MainActivity.this, activeSession,
										network, photoNetwork, () -> activeSession.equals(session)).show();
							}
							if (snapshot.optJSONObject("order") != null) {
								RentalOrderPage orderPage = new RentalOrderPage(snapshot.optJSONObject("order"));
								orderPage.show();
								// The saved order may be out of date, so a refresh is requested
								// right after the page shows.
								orderPage.refreshOrder();
							}
							JSONObject workflowSnapshot = snapshot.optJSONObject("workflow");
							// The workflow's order id must be 1 to 100 letters, digits or dashes
							// before it is placed in request paths.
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
				// Photo results that arrived before their target screens existed are delivered now
				// that those screens are reopened; grants no longer referenced are released
				// afterwards.
				deliverActPhotos();
				deliverSupportPhotos();
				pruneActPhotoAccess();
			});
		});
	}

	/**
	 * Replays a login link that arrived during a sign-in. Returns true only when acceptLogin
	 * started a new exchange, telling the caller to stop; no stored link or an invalid one gives
	 * false.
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
		// A message of null or only spaces gives the fallback; a server text such as "Not found"
		// is returned as it is.
		String text = failure.getMessage();
		return text == null || text.isBlank() ? fallback : text;
	}

	JSONObject accountRequest(String path, String session, boolean post) throws Exception {
		return accountRequest(path, session, post, null);
	}

	JSONObject accountRequest(String path, String session, boolean post, JSONObject body) throws Exception {
		// A true post flag means POST, otherwise GET.
		return accountRequest(path, session, post ? "POST" : "GET", body);
	}

	// Ответ 401 даёт SessionExpired; запросы кроме GET получают заголовок Origin.
	JSONObject accountRequest(String path, String session, String method, JSONObject body) throws Exception {
		// mobileConnection sets no redirect following and 8-second timeouts. The session string is
		// sent as the whole Cookie header, in the name=value form that exchangeLogin returns.
		HttpURLConnection request = mobileConnection(path);
		try {
			request.setRequestProperty("Cookie", session);
			request.setRequestMethod(method);
			// The Origin header is added for every method except GET, so POST and PATCH both carry
			// it.
			if (!"GET".equals(method)) request.setRequestProperty("Origin", "https://rentals.example");
			if (body != null) {
				request.setDoOutput(true);
				request.setRequestProperty("Content-Type", "application/json");
				try (OutputStream output = request.getOutputStream()) {
					output.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			// 200 and 201 count as success. A 401 becomes SessionExpired so callers can sign out;
			// every other status, redirects included, becomes an IOException with the server's
			// "error" text when the error body is JSON containing it, or a generic text otherwise.
			int code = request.getResponseCode();
			if (code == 401) throw new SessionExpired();
			if (code != 200 && code != 201) {
				// Текст ошибки сервера, если он есть.
				String error = "";
				try (InputStream stream = request.getErrorStream()) {
					if (stream != null) error = readJson(stream).optString("error", "");
				} catch (IOException | JSONException ignored) {}
				throw new IOException(error.isBlank() ? "Не удалось выполнить запрос." : error);
			}
			// The body is read fully into memory and parsed as one JSON object; an empty or
			// non-object body throws JSONException to the caller.
			try (InputStream stream = request.getInputStream();
					ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = stream.read(buffer)) != -1) raw.write(buffer, 0, count);
				return new JSONObject(raw.toString("UTF-8"));
			}
		} finally {
			// Runs on every path, including thrown ones, so each request releases its connection.
			request.disconnect();
		}
	}

	/**
	 * Reloads the current account list without opening any order.
	 */
	private void loadAccountTab() {
		loadAccountTab(null, null);
	}

	/**
	 * Only forwards to refreshInAppNotices; rental screens call it by this name.
	 */
	private void refreshRentalNoticeCount() {
		refreshInAppNotices();
	}

  /**
   * Fetches notice counters for the current session. A call while a request for the same session
   * is pending returns at once. The answer is dropped if the session changed; a negative rental
   * count keeps the previous unread number. Badges and any open notification center then receive
   * the snapshot.
   */
  void refreshInAppNotices() {
    String currentSession = session;
    if (currentSession == null || currentSession.equals(rentalCountRequestSession)) return;
    rentalCountRequestSession = currentSession;
    JSONObject currentProfile = accountProfile;
    // Admin queue counts are asked for only when the profile allows mobile admin pairing.
    boolean canAdmin = currentProfile != null && currentProfile.optBoolean("can_pair_mobile_admin");
    network.execute(() -> {
      NoticeSnapshot snapshot = NoticeSnapshot.read(this, currentSession, canAdmin);
      runOnUiThread(() -> {
        // The marker is cleared before the staleness check, so a later call for this session is
        // allowed even when this answer is discarded.
        if (currentSession.equals(rentalCountRequestSession)) rentalCountRequestSession = null;
        if (isDestroyed() || !currentSession.equals(session)) return;
        noticeSnapshot = snapshot;
        if (snapshot.rental >= 0) unreadRentalNotices = snapshot.rental;
        updateRentalNoticeBadges();
        if (notificationCenter != null) notificationCenter.update(snapshot);
      });
    });
  }

  /**
   * Adds a bell to a NativePage header. The button must be child 0 and the badge child 1, because
   * styleNoticeBell finds them by index. Containers are held through weak references so
   * updateRentalNoticeBadges can restyle bells on open pages while closed ones can be collected.
   */
  void addNoticeBell(LinearLayout parent) {
    FrameLayout container = new FrameLayout(this);
    ImageButton button = new ImageButton(this);
    button.setImageResource(R.drawable.notice_bell);
    button.setColorFilter(INK);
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
    pageNoticeBells.add(new WeakReference<>(container));
    // Signed out shows zero; signed in prefers the snapshot's attention count and falls back to
    // unreadRentalNotices before the first snapshot.
    int value = session == null ? 0
        : noticeSnapshot == null ? unreadRentalNotices : noticeSnapshot.attention();
    styleNoticeBell(container, value);
  }

  /**
   * Zero or less hides the badge; above 99 it reads "99+", so 150 shows "99+" while the content
   * description still says 150.
   */
  private void styleNoticeBell(FrameLayout container, int value) {
    ImageButton button = (ImageButton) container.getChildAt(0);
    TextView badge = (TextView) container.getChildAt(1);
    button.setContentDescription(value > 0
        ? "Уведомления. Требуют внимания: " + value : "Уведомления");
    badge.setText(value > 99 ? "99+" : String.valueOf(value));
    badge.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Signed out, the bell leads to the profile tab to sign in. Signed in, a new center is made each
   * time and kept in notificationCenter, so later snapshots reach the open one.
   */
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

  /**
   * startWithModeration must be set before show(), because the load callback reads it to go
   * straight to the queue.
   */
  void openModerationNotices() {
    mobileAdminDialog = new MobileAdminDialog();
    mobileAdminDialog.startWithModeration = true;
    mobileAdminDialog.show(null);
  }

  void trackSupport(MobileSupport support) { activeSupport = support; }

  /**
   * Staff support passes true as the staff flag and no order; customer support passes false.
   */
  void openStaffSupport() {
    String activeSession = session;
    if (activeSession != null) new MobileSupport(this, activeSession, true, null, network,
        photoNetwork, () -> activeSession.equals(session)).show();
  }

  /**
   * Opens customer support directly at the ticket named by tag.
   */
  void openSupportNotice(String tag) {
    String activeSession = session;
    if (activeSession != null) new MobileSupport(this, activeSession, false, null, network,
        photoNetwork, () -> activeSession.equals(session)).showTicket(tag);
  }

  /**
   * Finds an order by public id in the full order list and opens its page. A failed request and a
   * missing order end in the same toast; with duplicate ids, the last match wins because the loop
   * does not stop.
   */
  void openNoticeRental(String publicId) {
    String activeSession = session;
    if (activeSession == null) return;
    network.execute(() -> {
      JSONObject match = null;
      try {
        JSONArray orders = accountRequest("/api/orders", activeSession, false).getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
          JSONObject order = orders.getJSONObject(i);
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

  /**
   * Reloads the current account list and, when openedPublicId is given, opens that order
   * afterwards. The order is looked up first, and only a found order has its notification marked
   * read with PATCH. The list endpoint and array key depend on the open screen. Results apply only
   * if the session, request version, tab and both rental flags are unchanged; the unread counter
   * is updated before that check.
   */
  private void loadAccountTab(String openedPublicId, String openedNotificationId) {
    String sent = session;
    if (sent == null) return;
    // The tab and rental flags are captured now and compared when the answer returns, so a screen
    // change while loading discards the result.
    int requestedTab = tab;
    boolean rentals = rentalsOpen;
    boolean notices = rentalNotificationsOpen;
    // The scroll is kept only when opening from a notification, so returning from the order leaves
    // the list where it was.
    int restoreScroll = openedPublicId == null ? 0 : scroller.getScrollY();
    int version = ++accountRequestVersion;
    // Clearing items and error before render() shows the loading text instead of the previous
    // list.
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
      boolean selectConversations = requestedTab == 2;
      // Notifications screen loads /api/notifications?scope=rental under "items"; rentals load
      // /api/orders under "orders"; the messages tab loads conversations with orders included
      // under "conversations"; anything else loads the account's listings under "listings".
      String relativePath = notices ? "/api/notifications?scope=rental"
          : rentals ? "/api/orders"
          : selectConversations ? "/api/conversations?includeOrders=1"
          : "/api/my-listings";
      String payloadKey = notices ? "items" : rentals ? "orders"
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
            // A successful lookup without a match means the order is gone; the list still loads
            // and the message shows afterwards.
            if (openedOrder == null) openMessage = "Заказ больше недоступен.";
          } catch (SessionExpired ignored) {
            expired = true;
          } catch (Exception ignored) {
            openMessage = "Не удалось открыть заказ. Попробуйте ещё раз.";
          }
          // The notification is marked only after the order was found, so a notice for a missing
          // order stays unread.
          if (!expired && openedOrder != null && openedNotificationId != null) try {
            accountRequest("/api/notifications", sent, "PATCH",
                new JSONObject().put("id", openedNotificationId));
            markedNotification = true;
          } catch (SessionExpired ignored) { expired = true; } catch (Exception ignored) {
            noticeFailed = true;
          }
        }
        // After a 401 the list request is skipped and the expired branch below signs out.
        if (!expired) {
          JSONObject response = accountRequest(relativePath, sent, false);
          requestedItems = response.getJSONArray(payloadKey);
          // Only the notifications response carries an unread total; -1 means unknown.
          if (notices) requestedUnread = response.optInt("unread", -1);
        }
      } catch (SessionExpired ignored) {
        expired = true;
      } catch (Exception ignored) { }
      boolean notificationMarked = markedNotification;
      boolean expiredSession = expired;
      int requestedUnreadCount = requestedUnread;
      JSONObject openedOrderCopy = openedOrder;
      String openFailureMessage = openMessage;
      boolean noticeMarkFailed = noticeFailed;
      JSONArray loadedItems = requestedItems;
      runOnUiThread(() -> {
        // Answers for a session that is no longer current are dropped entirely, badges included.
        if (isFinishing() || isDestroyed() || !sent.equals(session)) return;
        // Marking a notice changes the unread count, but only the notifications list returns a
        // fresh total; without one the counts are fetched separately.
        if (notificationMarked && requestedUnreadCount < 0) refreshRentalNoticeCount();
        if (requestedUnreadCount >= 0) {
          unreadRentalNotices = requestedUnreadCount;
          updateRentalNoticeBadges();
        }
        // A newer request or a different screen makes this result stale; it is dropped only after
        // the badge update, so counts still reach the badges.
        if (version != accountRequestVersion || requestedTab != tab ||
            rentals != rentalsOpen || notices != rentalNotificationsOpen) return;
        // A 401 from any step signs out locally and shows the login prompt on the next render.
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
        // loadedItems is null after any failure; the message depends on which screen asked.
        accountError = loadedItems != null ? null : notices
            ? "Не удалось загрузить уведомления."
            : rentals ? "Не удалось загрузить аренды."
            : "Не удалось загрузить данные.";
        render();
        // Expired sessions and plain reloads stop here; the rest only applies when an order was
        // requested.
        if (expiredSession || openedPublicId == null) return;
        // The scroll is posted to run after the new views are laid out and is skipped if render()
        // replaced the ScrollView in between.
        if (restoreScroll > 0 && loadedItems != null) {
          ScrollView currentScroller = scroller;
          currentScroller.post(() -> {
            if (currentScroller == scroller) currentScroller.scrollTo(0, restoreScroll);
          });
        }
        if (openFailureMessage != null) { Toast.makeText(this,
            openFailureMessage, Toast.LENGTH_LONG).show(); return; }
        if (noticeMarkFailed) Toast.makeText(this,
            "Уведомление осталось непрочитанным.", Toast.LENGTH_SHORT).show();
        // Reached only without a failure message, so openedOrderCopy holds the found order.
        new RentalOrderPage(openedOrderCopy).show();
      });
    });
  }

  /**
   * Revokes the session on the server. A 401 counts as already revoked; any other failure keeps
   * the local session and shows a toast. On success every account field and the listing draft are
   * cleared. A login link that arrived meanwhile is then accepted, otherwise the screen redraws.
   */
  private void logout() {
    String sent = session;
    signingIn = true;
    render();
    network.execute(() -> {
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

  /**
   * Every API and image request to the API host goes through here. Redirects are not followed, so
   * a 3xx reaches the caller as its status code, and connect and read each time out after 8
   * seconds.
   */
  HttpURLConnection mobileConnection(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("https://rental-app.example" + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    return connection;
  }

  /**
   * Trades the login code and verifier for a session cookie. A status other than 200, or a
   * Set-Cookie header not starting with the session cookie name, raises an IOException, which
   * loadSession turns into the login error text.
   */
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

  /**
   * Stops the poll and update checks, interrupts both executors and destroys the banner;
   * clearCatalogBanner also bumps the generation so a pending ad load is ignored. Callbacks
   * already posted check isDestroyed() before touching views.
   */
  @Override public void onDestroy() {
    noticeForeground = false;
    noticeHandler.removeCallbacks(noticePoll);
    if (appUpdates != null) appUpdates.close();
    photoNetwork.shutdownNow();
    clearCatalogBanner();
    network.shutdownNow();
    super.onDestroy();
  }

  /**
   * Converts dp to pixels with rounding: at density 2.75, 48 dp gives 132 px, and 19 dp gives
   * 52.25, rounded to 52.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Vertical LinearLayout used as the basic container for sections, cards and rows.
   */
  LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

  /**
   * Adds a label with 5 dp vertical padding as the parent's last child; several callers then fetch
   * that last child to attach setLabelFor.
   */
  void text(LinearLayout parent, String value, int size, int color, boolean bold) { TextView label = new TextView(this); label.setText(value); label.setTextSize(size); label.setTextColor(color); if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD); label.setPadding(0, dp(5), 0, dp(5)); parent.addView(label); }

  Button action(LinearLayout parent, String label, Runnable action) { return action(parent, label, false, action); }

  /**
   * Adds a full-width button with 4 dp margins. primary gives white text on BLUE, otherwise
   * DARK_BLUE on the secondary fill; the button is returned so callers can restyle, hide or
   * disable it.
   */
  Button action(LinearLayout parent, String label, boolean primary, Runnable action) { Button button = new Button(this); button.setAllCaps(false); button.setText(label); button.setTextSize(15); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setMinHeight(dp(48)); button.setPadding(dp(14), dp(10), dp(14), dp(10)); button.setStateListAnimator(null); styleAction(button, primary ? Color.WHITE : DARK_BLUE, primary ? BLUE : SECONDARY_ACTION, primary ? 0x30FFFFFF : SECONDARY_RIPPLE); button.setOnClickListener(view -> action.run()); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(4); params.bottomMargin = dp(4); parent.addView(button, params); return button; }

  private void styleAction(Button button, int color, int fill, int ripple) { button.setTextColor(color); button.setBackground(pressable(surface(12, fill), ripple, 12)); }

  /**
   * One color gives a solid shape; two or more give a top-left to bottom-right gradient. The
   * radius is in dp, so surface(13, a, b) makes a 13 dp rounded gradient from a to b.
   */
  private GradientDrawable surface(int radius, int... colors) { GradientDrawable drawable = colors.length == 1 ? new GradientDrawable() : new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors); if (colors.length == 1) drawable.setColor(colors[0]); drawable.setCornerRadius(dp(radius)); return drawable; }

  /**
   * The mask is a white shape with its own radius, which clips the ripple to the same rounded
   * corners as the content.
   */
  private RippleDrawable pressable(GradientDrawable content, int rippleColor, int maskRadius) { return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, surface(maskRadius, Color.WHITE)); }

  /**
   * Opens a path on the API host in a custom tab; a missing browser only shows a toast.
   */
  void openWebsite(String path) { try { openBrowser(Uri.parse("https://rental-app.example" + path)); } catch (ActivityNotFoundException error) { Toast.makeText(this, "Не удалось открыть сайт.", Toast.LENGTH_SHORT).show(); } }

  /**
   * The content view is one FrameLayout, made once; the base screen sits at index 0 and pages are
   * added above it.
   */
  private void ensureAppFrame() { if (appFrame == null) { appFrame = new FrameLayout(this); setContentView(appFrame); } }

  /**
   * Replaces the base screen at index 0. With pages open the new base starts hidden, so a render
   * behind a page does not show through.
   */
  private void installBase(View newBase) { ensureAppFrame(); if (baseLayer != null) appFrame.removeView(baseLayer); baseLayer = newBase; baseLayer.setVisibility(nativePages.isEmpty() ? View.VISIBLE : View.GONE); appFrame.addView(baseLayer, 0, new FrameLayout.LayoutParams(-1, -1)); }

  /**
   * Hides the base and the previous top page, then adds the new page on top. requestApplyInsets
   * makes the page receive system bar padding now instead of at the next inset change.
   */
  void mountPage(NativePage page) { ensureAppFrame(); if (baseLayer != null) baseLayer.setVisibility(View.GONE); if (!nativePages.isEmpty()) nativePages.get(nativePages.size() - 1).root.setVisibility(View.GONE); nativePages.add(page); appFrame.addView(page.root, new FrameLayout.LayoutParams(-1, -1)); page.root.requestApplyInsets(); }

    /**
     * Removes a page and reveals the next one down, or the base when none remain; the revealed
     * page asks for insets again because hidden views may have missed an update.
     */
    void unmountPage(NativePage page){appFrame.removeView(page.root);nativePages.remove(page);if(!nativePages.isEmpty()){NativePage top=nativePages.get(nativePages.size()-1);top.root.setVisibility(View.VISIBLE);top.root.requestApplyInsets();}else if(baseLayer!=null)baseLayer.setVisibility(View.VISIBLE);}

    /**
     * Iterates over a copy, so the loop is unaffected if closing removes pages from nativePages.
     * Grants held only by the closed screens can then be released.
     */
    private void closeNativePages(){for(NativePage page:new ArrayList<>(nativePages))page.close();pruneActPhotoAccess();}

    /**
     * Rebuilds the base screen from fields. Signed out and not signing in, every overlay page is
     * asked to close first. View references that exist only on some screens are reset, and the
     * banner is torn down because its slot is about to be discarded. The insets listener pads the
     * root by system bars and display cutout on API 30 and later, and by system window insets
     * before that.
     */
    private void render(){ if(session==null&&!signingIn)closeNativePages();rentalNoticeButton=null; adminNoticeSummary=null;clearCatalogBanner(); LinearLayout root=column(); root.setBackgroundColor(PAPER); root.setOnApplyWindowInsetsListener((v,insets)->{if(Build.VERSION.SDK_INT>=30){Insets s=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());v.setPadding(s.left,s.top,s.right,s.bottom);}else v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets;});
        LinearLayout h=new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL); h.setPadding(dp(16),dp(8),dp(16),dp(8)); h.setBackgroundColor(0xffffffff);
        // The header bell is updated through noticeBell and noticeBadge, separately from page
        // bells. Support needs a session; signed out, the dialog offers to go to the profile tab.
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.header_wordmark); logo.setScaleType(ImageView.ScaleType.FIT_START); logo.setContentDescription("VELVATRA"); h.addView(logo,new LinearLayout.LayoutParams(0,dp(32),1)); TextView support=new TextView(this); support.setText("Поддержка"); support.setContentDescription("Поддержка Впрокат"); support.setTextSize(14); support.setTextColor(MUTED); support.setPadding(dp(8),dp(12),0,dp(12)); support.setFocusable(true); support.setOnClickListener(v->{if(session!=null)openCustomerSupport(null); else new AlertDialog.Builder(this).setTitle("Поддержка Впрокат").setMessage("Войдите в профиль, чтобы написать команде поддержки прямо в приложении.").setPositiveButton("Войти",(d,w)->{tab=3; render();}).setNegativeButton("Закрыть",null).show();}); FrameLayout bell=new FrameLayout(this); noticeBell=new ImageButton(this); noticeBell.setImageResource(R.drawable.notice_bell); noticeBell.setColorFilter(INK); noticeBell.setBackgroundColor(0); noticeBell.setContentDescription("Уведомления"); noticeBell.setOnClickListener(v->openNotificationCenter()); bell.addView(noticeBell,new FrameLayout.LayoutParams(-1,-1)); noticeBadge=new TextView(this); noticeBadge.setTextColor(0xffffffff); noticeBadge.setTextSize(10); noticeBadge.setGravity(Gravity.CENTER); noticeBadge.setBackground(surface(10,0xffa21d2d)); noticeBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); FrameLayout.LayoutParams badgeLayout=new FrameLayout.LayoutParams(dp(19),dp(19),Gravity.TOP|Gravity.END); badgeLayout.topMargin=dp(3); bell.addView(noticeBadge,badgeLayout); h.addView(bell,new LinearLayout.LayoutParams(dp(48),dp(48))); h.addView(support); root.addView(h);
        // Each render makes a new ScrollView and content column; fields pointing into the old tree
        // are cleared here and set again by the show method that draws them.
        scroller=new ScrollView(this); scroller.setFillViewport(true); root.addView(scroller,new LinearLayout.LayoutParams(-1,0,1)); content=column(); content.setPadding(dp(12),dp(8),dp(12),dp(16)); scroller.addView(content); resultsHeading=null;listingPhotoControls=null;publicGallery=null;
        // Screen priority: listing form (only with a session), then an open chat, then a selected
        // listing, then the tab. The favorites tab separates empty, loading and failed states.
        // Account tabs show sign-in choices when no account is known: an application id ending in
        // ".qa" gets one site login button, other builds get two provider buttons.
        if(listingForm&&session!=null)showListingForm(); else if(chatKey!=null)showChat(); else if(selected!=null)showListing(); else if(tab==0)showSearch(); else if(tab==1){ text(content,"Избранное",28,INK,true); if(favorites.isEmpty())text(content,"Сохраните оборудование из карточки объявления.",16,INK,false); else if(favoritesLoading)text(content,"Загружаем избранное…",16,INK,false); else if(favoritesFailed){text(content,"Не удалось загрузить избранное.",16,INK,false);action(content,"Повторить",this::loadFavorites);} else showCatalog(true); } else{ text(content,rentalNotificationsOpen?"Уведомления об аренде":rentalsOpen?"Мои аренды":profileListingsOpen&&tab==3?"Мои объявления":tabs[tab],28,INK,true); if(signingIn)text(content,"Проверяем аккаунт…",16,INK,false); else if(accountName==null){ if(loginError!=null)text(content,loginError,16,INK,false); if(pendingBooking!=null)text(content,"Войдите, чтобы отправить заявку на выбранные даты.",15,INK,false); else if(publishAfterLogin)text(content,"Войдите, чтобы разместить объявление.",15,INK,false); if(BuildConfig.APPLICATION_ID.endsWith(".qa"))action(content,"Войти через rental.example",true,()->beginLogin(null)); else{ action(content,"Войти через Яндекс ID",true,()->beginLogin("yandex")); action(content,"Войти через Сбер ID",()->beginLogin("sber")); text(content,"Вход на защищённой странице провайдера. После подтверждения вы вернётесь в приложение.",13,MUTED,false);} } else showAccountTab(); }
        // A bar tap is ignored while a listing request runs with the form open. Other taps close
        // rental screens, the form, any chat and the open listing; the publish button calls
        // startPublication instead. Moving to a tab other than the profile drops a pending booking
        // or publish. Favorites reload when not empty and account tabs load when signed in. The
        // profile button sits in a FrameLayout so its badge can overlap it, offset 16 dp to the
        // right.
        LinearLayout n=new LinearLayout(this); n.setPadding(dp(4),dp(4),dp(4),dp(4)); n.setBackgroundColor(0xffffffff); n.setElevation(dp(5)); String[] names={tabs[0],tabs[1],"Разместить",tabs[2],tabs[3]}; int[] icons={R.drawable.nav_search,R.drawable.nav_saved,R.drawable.nav_publish,R.drawable.nav_messages,R.drawable.nav_profile};
        // mappedTab: -1 is the publish button, the rest map onto the tabs array
        for(int i=0;i<5;i++){int mappedTab=i==2?-1:i>2?i-1:i; Button b=new Button(this,null,android.R.attr.borderlessButtonStyle); b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(0,dp(6),0,dp(5)); b.setGravity(Gravity.CENTER); b.setTextSize(10); b.setSingleLine(true); b.setText(names[i]); b.setTextColor(0xffffffff); b.setCompoundDrawablePadding(dp(2)); b.setCompoundDrawablesWithIntrinsicBounds(0,icons[i],0,0); boolean active=listingForm?mappedTab==-1:mappedTab==tab; b.setSelected(active); b.setTextColor(active?BLUE:MUTED); for(Drawable d:b.getCompoundDrawables()) if(d!=null)d.mutate().setTint(active?BLUE:MUTED); b.setBackground(pressable(surface(12,active?SECONDARY_ACTION:0),SECONDARY_RIPPLE,12)); b.setOnClickListener(v->{ if(listingBusy&&listingForm)return; rentalsOpen=false;rentalNotificationsOpen=false; profileListingsOpen=false; if(mappedTab==-1){ startPublication(); return; } if(mappedTab!=3){pendingBooking=null;publishAfterLogin=false;} listingForm=false; chatKey=null; chatVersion++; tab=mappedTab; selected=null; if(tab==1&&!favorites.isEmpty())loadFavorites(); else if(tab>=2&&session!=null&&!signingIn)loadAccountTab(); else render(); if(tab==3)refreshRentalNoticeCount();}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(54),1); if(mappedTab==3){profileTabButton=b; FrameLayout holder=new FrameLayout(this); holder.addView(b,new FrameLayout.LayoutParams(-1,-1)); profileNoticeBadge=new TextView(this); profileNoticeBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); profileNoticeBadge.setGravity(Gravity.CENTER); profileNoticeBadge.setTextColor(0xffffffff); profileNoticeBadge.setTextSize(10); profileNoticeBadge.setTypeface(Typeface.DEFAULT,Typeface.BOLD); profileNoticeBadge.setIncludeFontPadding(false); profileNoticeBadge.setMinimumWidth(dp(17)); profileNoticeBadge.setPadding(dp(4),0,dp(4),0); profileNoticeBadge.setBackground(surface(10,0xffa21d2d)); profileNoticeBadge.setTranslationX(dp(16)); FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-2,dp(17),Gravity.TOP|Gravity.CENTER_HORIZONTAL); bp.topMargin=dp(3); holder.addView(profileNoticeBadge,bp); n.addView(holder,lp);} else n.addView(b,lp);}
        // updateRentalNoticeBadges runs after the bar exists because it dereferences
        // profileNoticeBadge and profileTabButton. jumpToResults stays set while the catalog is
        // loading, so the scroll to the results heading happens again when results render.
        updateRentalNoticeBadges(); root.addView(n); installBase(root); root.requestApplyInsets(); View heading=resultsHeading; if(heading!=null&&jumpToResults){ScrollView sv=scroller; sv.post(()->sv.scrollTo(0,Math.max(0,heading.getTop()-dp(8)))); if(!loading)jumpToResults=false;} }

    /**
     * Pushes one attention count to every badge: page bells (dead references are removed while
     * iterating), the header bell, the profile tab and, on the profile home, the admin summary and
     * the rental notices button. That button is restyled only when its text color differs from the
     * wanted one, so repeated updates keep its background. A count of 3 sets its text to the label
     * followed by "· 3" in unread colors.
     */
    private void updateRentalNoticeBadges(){int count=session==null?0:(noticeSnapshot==null?unreadRentalNotices:noticeSnapshot.attention());boolean visible=count>0;String label=count>99?"99+":String.valueOf(count);String description=". Требуют внимания: "+count;for(Iterator<WeakReference<FrameLayout>>it=pageNoticeBells.iterator();it.hasNext();){FrameLayout b=it.next().get();if(b==null)it.remove();else styleNoticeBell(b,count);} if(noticeBadge!=null){noticeBadge.setText(label);noticeBadge.setVisibility(visible?View.VISIBLE:View.GONE);noticeBell.setContentDescription(visible?"Уведомления. Требуют внимания: "+count:"Уведомления");} if(adminNoticeSummary!=null)adminNoticeSummary.setText(noticeSnapshot==null?"Проверяем очереди…":!noticeSnapshot.paired?(noticeSnapshot.failed?"Не удалось проверить доступ":"Подключите административный доступ телефона"):((noticeSnapshot.canModerate?"На модерации: "+noticeSnapshot.moderation:"")+(noticeSnapshot.canModerate&&noticeSnapshot.canManage?" · ":"")+(noticeSnapshot.canManage?"Открытых обращений: "+noticeSnapshot.support:""))); profileNoticeBadge.setText(label); profileNoticeBadge.setVisibility(visible?View.VISIBLE:View.GONE); profileTabButton.setContentDescription(visible?"Профиль"+description:null); if(rentalNoticeButton!=null){rentalNoticeButton.setText(visible?"Уведомления об аренде · "+label:"Уведомления об аренде"); rentalNoticeButton.setContentDescription(visible?"Уведомления об аренде. Непрочитанных: "+count:null);int color=visible?UNREAD_INK:DARK_BLUE;if(rentalNoticeButton.getCurrentTextColor()!=color)styleAction(rentalNoticeButton,color,visible?UNREAD_ACTION:SECONDARY_ACTION,visible?UNREAD_RIPPLE:SECONDARY_RIPPLE);}}

    /**
     * Draws the account list area. Rental screens get a back button whose label depends on
     * workspaceReturn; the profile tab shows the profile home unless its listings list was opened.
     * Loading and error states stop drawing before any list.
     */
    private void showAccountTab() {
        if (rentalsOpen || rentalNotificationsOpen) action(content, workspaceReturn != null ? "← В ПВЗ" : "← В профиль", this::closeRentals);
        else if (tab == 3 && !profileListingsOpen) { showProfileHome(); return; }
        else if (tab == 3) action(content, "← В профиль", () -> { profileListingsOpen = false; render(); });
        if (accountLoading) { text(content, "Загружаем…", 16, INK, false); return; }
        if (accountError != null) { text(content, accountError, 16, INK, false); action(content, "Повторить", this::loadAccountTab); return; }
        if (rentalsOpen) { showRentalOrders(); return; }
        if (rentalNotificationsOpen) { showRentalNotifications(); return; }
        // An empty or missing list shows a message chosen by tab: conversations on tab 2, listings
        // otherwise.
        if (accountItems == null || accountItems.length() == 0) { text(content, tab == 2 ? "Диалогов пока нет." : "Объявлений пока нет.", 16, INK, false); return; }
        for (int i = 0; i < accountItems.length(); i++) {
            JSONObject item = accountItems.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = column(); card.setBackground(surface(14,0xFFFFFFFF)); card.setPadding(dp(12),dp(8),dp(12),dp(8));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1,-2); cardParams.topMargin=dp(8); content.addView(card, cardParams);
            text(card, item.optString("title"), 18, INK, true);
            if (tab == 2) {
                // These locals shadow the chatKey and orderChat fields; the lambda captures the
                // item's own values, not the fields.
                boolean orderChat = "order".equals(item.optString("kind"));
                String chatKey = item.optString("key");
                // Order conversations use the order number as their key, so it is shown as the
                // order number.
                if (orderChat) text(card, "Заказ № " + chatKey, 13, MUTED, false);
                text(card, item.optString("counterpartName"), 14, MUTED, false);
                if (!item.isNull("lastMessage")) text(card, item.optString("lastMessage"), 15, INK, false);
                int unread = item.optInt("unread");
                if (unread > 0) text(card, "Непрочитанных: " + unread, 14, BLUE, false);
                action(card, "Открыть диалог", () -> openChat(chatKey, item.optString("title"), true, orderChat));
            } else {
                String status = item.optString("status");
                text(card, listingStatus(status), 14, BLUE, false);
                if (!item.isNull("note") && !item.optString("note").isEmpty()) text(card, item.optString("note"), 15, INK, false);
                // Only editable statuses get an edit button, labelled differently for rejected
                // listings; pausing is offered for published or moderation listings.
                if (listingEditable(status)) action(card, "rejected".equals(status) ? "Исправить объявление" : "Редактировать", () -> editListing(item.optString("publicId")));
                if ("published".equals(status) || "moderation".equals(status)) action(card, "Приостановить", () -> confirmPauseListing(item));
            }
        }
    }

    /**
     * Builds the profile home from accountProfile and the last loaded listing items: identity card
     * with avatar, workspace tiles, optional storefront and admin groups, and service rows. The
     * storefront group needs can_manage_storefront; the admin group and management row need
     * can_pair_mobile_admin. The rental notices button is stored so badge updates can restyle it.
     */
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
        // The initial takes one code point, not one char, so a name starting with a surrogate pair
        // is not split; an empty name shows a fixed fallback letter. "анна" gives "А".
        initial.setText(accountName.isEmpty() ? "В" : accountName.substring(0, accountName.offsetByCodePoints(0,1)).toUpperCase(new Locale("ru")));
        initial.setGravity(Gravity.CENTER); initial.setTextSize(25); initial.setTextColor(BLUE); initial.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        avatarFrame.addView(initial, new FrameLayout.LayoutParams(-1, -1));
        ImageView photo = new ImageView(this); photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The photo is layered over the initial, which stays visible until a bitmap is set.
        avatarFrame.addView(photo, new FrameLayout.LayoutParams(-1, -1)); showProfileAvatar(photo);

        LinearLayout profileText = column();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(dp(16));
        identity.addView(profileText, textParams);
        text(profileText, accountName.isEmpty() ? "Мой профиль" : accountName, 23, INK, true);
        String city = profileValue("city"); text(profileText, city.isEmpty() ? "Личный профиль" : city, 14, MUTED, false);
        if ("verified".equals(profileValue("identity_status"))) text(profileText, "Личность подтверждена", 12, DARK_BLUE, false);
        profileRow(top, "Личные данные", "Имя, город и данные для аренды", this::showAccountDetails);

        LinearLayout workspaceTiles = new LinearLayout(this);
        content.addView(workspaceTiles, new LinearLayout.LayoutParams(-1, -2));
        // Counts status "published" in the most recently loaded items, which are null before the
        // first load finishes.
        int published = 0; if (accountItems != null) for (int i=0;i<accountItems.length();i++){ JSONObject item=accountItems.optJSONObject(i); if (item!=null&&"published".equals(item.optString("status"))) published++; }
        profileTile(workspaceTiles, "Мои объявления", accountLoading ? "Обновляем…" : accountError != null ? "Открыть список" : published + " опубликовано", () -> { profileListingsOpen = true; loadAccountTab(); }, false);
        profileTile(workspaceTiles, "Мои аренды", "Заявки, выдача и возврат", () -> openRentals(RentalRoleFilter.ALL), true);
        if (accountError != null) { text(content, "Не удалось обновить список объявлений.", 13, MUTED, false); profileLink(content, "Повторить загрузку", this::loadAccountTab); }
        if (accountProfile != null && accountProfile.optBoolean("can_manage_storefront")) {
            LinearLayout storefront = profileGroup("Рабочий кабинет");
            JSONObject sf = accountProfile.optJSONObject("storefront");
            text(storefront, sf==null?"Мои ПВЗ":sf.optString("company","Мои ПВЗ"), 20, INK, true);
            if(sf!=null)text(storefront,sf.optString("title")+(sf.optBoolean("director")?" · Директор":" · Управляющий"),14,MUTED,false);
            action(storefront,"Открыть кабинет ПВЗ",true,this::openMyStorefronts);
            // Company documents are offered inside the storefront group only when the profile also
            // allows company signing.
            if(accountProfile.optBoolean("can_sign_company"))profileRow(storefront,"Документы компании","Договоры и подписание",()->{String currentSession=session;if(currentSession!=null)new CompanyDocuments(this,currentSession,network,photoNetwork,()->currentSession.equals(session)).show();});
        }

        LinearLayout pro = profileGroup(null);
        pro.setBackground(surface(18, 0xFFE8EFFF));
        text(pro, "VELVATRA PRO", 13, BLUE, true);
        text(pro, "Спрос и каталог под контролем", 20, INK, true);
        text(pro, "Аналитика спроса, экспорт и групповые действия. 1 990 ₽ на 30 дней.", 14, MUTED, false);
        // The storefront id, when present, opens the business screen for that point; otherwise an
        // empty id is passed.
        profileRow(pro, "Открыть PRO и аналитику", "Для компании выберите ПВЗ в рабочем кабинете", () -> showBusinessServices(accountProfile != null && accountProfile.optJSONObject("storefront") != null ? accountProfile.optJSONObject("storefront").optString("id", "") : ""));

        LinearLayout notifications = profileGroup("Уведомления");
        profileRow(notifications, "Центр уведомлений", "События аренды, ответы поддержки и рабочие задачи", this::openNotificationCenter);
        if (accountProfile != null && accountProfile.optBoolean("can_pair_mobile_admin")) {
            LinearLayout admin = profileGroup("Задачи администратора");
            adminNoticeSummary = new TextView(this); adminNoticeSummary.setTextSize(15); adminNoticeSummary.setTextColor(INK); admin.addView(adminNoticeSummary);
            profileRow(admin, "Модерация и поддержка", "Счётчики очередей и быстрый переход", this::openNotificationCenter);
        }

        LinearLayout services = profileGroup("Аренда и общение");
        profileRow(services, "Я арендую", "Мои заявки и полученные вещи", () -> openRentals(RentalRoleFilter.RENTER));
        profileRow(services, "У меня арендуют", "Входящие заявки и выдача", () -> openRentals(RentalRoleFilter.OWNER));
        // Stored so updateRentalNoticeBadges can change its text and colors; render() resets the
        // field to null before each rebuild.
        rentalNoticeButton = action(services, "Уведомления об аренде", () -> { rentalNotificationsOpen = true; loadAccountTab(); });
        // Favorites are fetched only when some are saved; otherwise the empty tab is drawn
        // directly.
        profileRow(services, "Избранное", "Сохранённое оборудование", () -> { tab = 1; if (favorites.isEmpty()) render(); else loadFavorites(); });

        LinearLayout support = profileGroup("Помощь и настройки");
        profileRow(support, "Поддержка", "Переписка с командой Впрокат", () -> openCustomerSupport(null));
        profileRow(support, "Открыть партнёрский ПВЗ", "Условия запуска точки под брендом", this::showPartnerServices);
        profileRow(support, "Обновления приложения", BuildConfig.VERSION_NAME, appUpdates::open);
        profileRow(support, "Настройки рекламы", "Управление рекламой в каталоге", this::showAdvertisingSettings);
        if (accountProfile != null && accountProfile.optBoolean("can_pair_mobile_admin")) profileRow(support, "Управление площадкой", "Рабочие разделы администратора", this::showMobileAdmin);
        profileRow(support, "Выйти из профиля", "", () -> new AlertDialog.Builder(this).setTitle("Выйти из аккаунта?").setMessage("Ваши объявления и переписка сохранятся.").setNegativeButton("Остаться", null).setPositiveButton("Выйти", (d,w)->logout()).show());
    }

    /**
     * Adds an optional heading and a rounded white group to content and returns the group for
     * rows.
     */
    private LinearLayout profileGroup(String title){
        if(title!=null){
            TextView t=new TextView(this);t.setText(title);t.setTextSize(18);
            t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setTextColor(INK);
            t.setPadding(dp(4),dp(20),0,dp(10));content.addView(t);
        }
        LinearLayout g=column();g.setPadding(dp(16),dp(12),dp(16),dp(12));
        g.setBackground(surface(18,-1));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
        p.bottomMargin=dp(12);content.addView(g,p);return g;
    }

    /**
     * Tiles share a row with weight 1 each; margin adds the gap before the second tile.
     */
    private void profileTile(LinearLayout row,String title,String subtitle,Runnable open,boolean margin){
        LinearLayout tile=column();tile.setPadding(dp(14),dp(16),dp(12),dp(16));
        tile.setBackground(pressable(surface(16,-1),SECONDARY_RIPPLE,16));
        tile.setMinimumHeight(dp(110));tile.setFocusable(true);
        tile.setContentDescription(title+". "+subtitle);tile.setOnClickListener(v->open.run());
        text(tile,title,16,INK,true);text(tile,subtitle,12,MUTED,false);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1);
        if(margin)p.setMarginStart(dp(10));row.addView(tile,p);
    }

    /**
     * The whole row is one focusable, clickable item whose description joins title and body; the
     * chevron is decorative.
     */
    private void profileRow(LinearLayout group,String title,String body,Runnable open){
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(62));row.setPadding(0,dp(8),0,dp(8));
        row.setBackground(pressable(surface(10,0),SECONDARY_RIPPLE,10));
        row.setFocusable(true);row.setContentDescription(title+(body.isEmpty()?"":". "+body));
        row.setOnClickListener(v->open.run());
        LinearLayout text=column();row.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        text(text,title,15,INK,false);if(!body.isEmpty())text(text,body,12,MUTED,false);
        ImageView arrow=new ImageView(this);arrow.setImageResource(R.drawable.chevron_right);
        arrow.setColorFilter(MUTED);row.addView(arrow,new LinearLayout.LayoutParams(dp(20),dp(20)));
        group.addView(row,new LinearLayout.LayoutParams(-1,-2));
    }

    /**
     * Opens the storefront workspace at the account's storefront id, or an empty id when the
     * profile has none.
     */
    private void openMyStorefronts(){
        final String user=session;if(user==null)return;
        storefrontWorkspace=new StorefrontWorkspace(this,user,network,()->user.equals(session));
        storefrontWorkspace.showPoint(accountProfile!=null&&accountProfile.optJSONObject("storefront")!=null?
                accountProfile.optJSONObject("storefront").optString("id",""):"");
    }

    /**
     * Opens the partner screen at its root; the catch only satisfies the checked JSONException of
     * put.
     */
    void showPartnerServices(){
        final String user=session;if(user==null)return;
        businessWorkspace=new BusinessWorkspace(this,user,network,()->user.equals(session));
        try{businessWorkspace.show(new JSONObject().put("screen","partner").put("partnerRoot",true));}
        catch(Exception ignored){}
    }

    void showBusinessServices(String partnerId){
        final String user=session;if(user==null)return;
        businessWorkspace=new BusinessWorkspace(this,user,network,()->user.equals(session));
        businessWorkspace.show(partnerId);
    }

    private void profileLink(LinearLayout row,String title,Runnable open){profileRow(row,title,"",open);}

    /**
     * Loads the avatar for two URL shapes only: the account's own avatar path, optionally followed
     * by ?v= and digits, or a Yandex avatar URL of size islands-200. Anything else keeps the
     * initial showing. Bitmaps are cached under "avatar:" plus the URL, and a loaded one is set
     * only if the view is still attached and the same account is signed in.
     */
    private void showProfileAvatar(ImageView avatar){
        String url=profileValue("avatar_url"),owner=accountId;
        // Only the account's own avatar path or a Yandex avatar is loaded
        String ownPath="/api/users/"+owner+"/avatar";
        // For account 42, "/api/users/42/avatar?v=7" and "/api/users/42/avatar" pass, while
        // "/api/users/42/avatar/x" fails because the remainder is not an optional ?v= query.
        boolean own=url.startsWith(ownPath)&&url.substring(ownPath.length()).matches("(?:\\?v=[0-9]+)?");
        if(!own&&!url.matches("https://avatars\\.yandex\\.net/get-yapic/[A-Za-z0-9_/-]+/islands-200"))return;
        String key="avatar:"+url;Bitmap cached=covers.get(key);
        if(cached!=null){avatar.setImageBitmap(cached);return;}
        photoNetwork.execute(()->{
            // Own avatars are relative and load from API_ORIGIN; external avatars load by their
            // full URL. No cookie is sent for either.
            Bitmap bitmap=readAccountImage(own?BuildConfig.API_ORIGIN+url:url,null,1);if(bitmap==null)return;
            covers.put(key,bitmap);
            runOnUiThread(()->{
                if(!isDestroyed()&&avatar.isAttachedToWindow()&&Objects.equals(accountId,owner))
                    avatar.setImageBitmap(bitmap);
            });
        });
    }

    /**
     * Fetches an image from a full URL with an optional cookie. Only a 200 with an image/ content
     * type is decoded; inSampleSize shrinks the result, so 4 gives a quarter of the width and
     * height. Any IO or runtime error gives null.
     */
    Bitmap readAccountImage(String location,String cookie,int sampleSize){
        HttpURLConnection connection=null;
        try{
            connection=(HttpURLConnection)new URL(location).openConnection();
            connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);if(cookie!=null)connection.setRequestProperty("Cookie",cookie);
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)return null;
            String type=connection.getContentType();
            if(type==null||!type.startsWith("image/"))return null;
            BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=sampleSize;
            try(InputStream input=connection.getInputStream()){
                return BitmapFactory.decodeStream(input,null,options);
            }
        }catch(IOException|RuntimeException ignored){
            return null;
        }finally{
            if(connection!=null)connection.disconnect();
        }
    }

    /**
     * Returns a trimmed profile string, or "" when there is no profile, the key is missing or its
     * value is JSON null.
     */
    private String profileValue(String name){
        return accountProfile==null||accountProfile.isNull(name)?"":accountProfile.optString(name,"").trim();
    }

    /**
     * Opens the admin page without a code; load() then shows the overview or the pairing form.
     */
    private void showMobileAdmin(){mobileAdminDialog=new MobileAdminDialog();mobileAdminDialog.show(null);}

    /**
     * item is passed through to MobileSupport unchanged; null opens support without one.
     */
    void openCustomerSupport(String item){
        String user=session;
        if(user==null)return;
        new MobileSupport(this,user,false,item,network,photoNetwork,()->user.equals(session)).show();
    }

    private void showAccountDetails(){
        String user=session;if(user==null)return;
        // The editor's last argument re-runs restoreSession, which reloads the profile after it
        // changes.
        profileEditor=new ProfileEditor(this,user,network,()->user.equals(session),this::restoreSession);
        profileEditor.show(null);
    }

    /**
     * Opens the uri in a custom tab with a white toolbar, the page title shown and sharing off; a
     * missing browser raises ActivityNotFoundException to the caller.
     */
    private void openBrowser(Uri uri){
        new CustomTabsIntent.Builder().setShowTitle(true).setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(-1).build())
                .build().launchUrl(this,uri);
    }

    /**
     * Handles the publish button. Signed out, it records the wish and shows the login prompt;
     * after an interactive login resumeAccountAction calls it again. Signed in, a draft that was
     * editing an existing listing is reset, while a new-listing draft keeps its values, and the
     * form options load.
     */
    private void startPublication(){
        selected=null;pendingBooking=null;tab=3;chatKey=null;chatVersion++;
        publishAfterLogin=session==null;if(publishAfterLogin){render();return;}
        if(editingListing!=null)resetListingForm();openListingForm();
    }

    /**
     * Runs after an interactive login. A pending publish reopens the listing form. A pending
     * booking reloads the profile list and reopens the dates dialog with the saved slug, minimum,
     * start date and days, which then checks availability at once. Returns true when it took over
     * the screen.
     */
    private boolean resumeAccountAction(){
        if(publishAfterLogin){
            startPublication();
            return true;
        }
        if(pendingBooking==null)return false;
        JSONObject pending=pendingBooking;
        pendingBooking=null;
        loadAccountTab();
        new RentalDatesDialog(pending.optString("slug"),pending.optInt("minimum",1),
                LocalDate.parse(pending.optString("start")),pending.optInt("days",1)).show();
        return true;
    }

    /**
     * Remembers a storefront location to return to, tagged with the current account.
     */
    void rememberWorkspaceReturn(JSONObject location){workspaceReturn=location;workspaceReturnUser=accountId;}

    /**
     * Returns to the remembered storefront location once; the value is cleared even when unusable
     * because the session is gone or the account differs.
     */
    private boolean resumeWorkspaceReturn(){
        JSONObject location=workspaceReturn;
        if(location==null)return false;
        workspaceReturn=null;
        if(session==null||!Objects.equals(accountId,workspaceReturnUser))return false;
        tab=3;rentalsOpen=false;rentalNotificationsOpen=false;profileListingsOpen=false;
        String user=session;storefrontWorkspace=new StorefrontWorkspace(this,user,network,()->user.equals(session));
        storefrontWorkspace.show(location);return true;
    }

    /**
     * Ignored while a listing request runs, so the form is not left in the middle of a submission.
     */
    private void exitListingEditor(){
        if(listingBusy)return;listingForm=false;render();resumeWorkspaceReturn();
    }

    void editStorefrontListing(String listingId){editListing(listingId);}

    /**
     * Shows the rentals list limited to the owner role.
     */
    void openStorefrontRentals(){rentalNotificationsOpen=false;openRentals(RentalRoleFilter.OWNER);}

    /**
     * Switches to the messages tab with no chat, listing or form on top and loads conversations.
     */
    void openStorefrontMessages(){
        selected=null;listingForm=false;rentalsOpen=false;rentalNotificationsOpen=false;
        chatKey=null;chatVersion++;tab=2;loadAccountTab();
    }

    private void openRentals(){openRentals(RentalRoleFilter.ALL);}

    /**
     * Opens the rentals list with the given role, the status filter reset to all and an empty
     * search.
     */
    private void openRentals(RentalRoleFilter role){
        selected=null;tab=3;rentalRoleFilter=role;rentalStatusFilter=RentalStatusFilter.ALL;rentalSearch="";
        rentalsOpen=true;loadAccountTab();
    }

    /**
     * Leaves rental screens, returning to a remembered storefront location if there is one,
     * otherwise to the refreshed profile list.
     */
    private void closeRentals(){
        rentalsOpen=false;rentalNotificationsOpen=false;if(resumeWorkspaceReturn())return;
        if(session!=null)loadAccountTab();else render();
    }

    /**
     * Lists rental notifications with times in Moscow time. Unread items, those with null read_at,
     * get the unread background and a "new" marker. An item gets an open button only when href is
     * /arendy/ followed by 1 to 100 letters, digits or dashes; the notification id is passed for
     * marking only when the item is unread and the id has the 36-character UUID shape.
     */
    private void showRentalNotifications(){
        action(content,"Обновить",this::loadAccountTab);
        if(accountItems==null||accountItems.length()==0){
            text(content,"Уведомлений об аренде пока нет.",16,MUTED,false);return;
        }
        DateTimeFormatter when=DateTimeFormatter.ofPattern("d MMMM, HH:mm",
                new Locale("ru","RU")).withZone(ZoneId.of("Europe/Moscow"));
        for(int index=0;index<accountItems.length();index++){
            JSONObject item=accountItems.optJSONObject(index);if(item==null)continue;
            boolean unread=item.isNull("read_at");
            LinearLayout row=column();row.setBackground(surface(14,unread?UNREAD_ACTION:-1));
            row.setPadding(dp(12),dp(8),dp(12),dp(8));
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.bottomMargin=dp(8);
            content.addView(row,p);String stamp="";
            // created_at must be an ISO instant; a missing or malformed value omits the time,
            // leaving only the marker on unread items.
            try{stamp=when.format(Instant.parse(item.optString("created_at")))+" МСК";}catch(DateTimeException ignored){}
            if(unread)stamp=stamp.isEmpty()?"Новое":"Новое · "+stamp;
            if(!stamp.isEmpty())text(row,stamp,13,unread?UNREAD_INK:MUTED,unread);
            text(row,item.optString("title"),18,INK,true);
            text(row,item.optString("body"),15,INK,false);
            String href=item.optString("href");
            String id=item.optString("id");
            if(!href.matches("/arendy/[A-Za-z0-9-]{1,100}"))continue;
            String itemSlug=href.substring("/arendy/".length());
            action(row,"Открыть заказ",()->loadAccountTab(itemSlug,unread&&id.matches("[0-9a-fA-F-]{36}")?id:null));
        }
    }

    /**
     * Draws the rentals screen: a search box, role buttons, an optional status selector and a
     * results column that renderFilteredRentals refills on every change without a full render.
     */
    private void showRentalOrders(){
        action(content,"Обновить",this::loadAccountTab);
        if(accountItems==null||accountItems.length()==0){
            text(content,"Аренд пока нет.",16,MUTED,false);return;
        }
        EditText search=new EditText(this);search.setSingleLine(true);search.setTextSize(15);
        search.setTextColor(INK);search.setHintTextColor(MUTED);search.setHint("Название или номер заказа");
        search.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);search.setPadding(dp(12),0,dp(12),0);
        search.setBackground(fieldBackground());search.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(120)});search.setText(rentalSearch);
        content.addView(search,new LinearLayout.LayoutParams(-1,dp(48)));
        LinearLayout filters=new LinearLayout(this);content.addView(filters);
        JSONObject state=accountItems.optJSONObject(0);
        // The status selector appears only when the first order carries a Boolean inHistory;
        // otherwise the filter is reset to ALL, since CURRENT and HISTORY would hide every order
        // lacking that field.
        if(state!=null&&state.opt("inHistory")instanceof Boolean)
            action(content,"Статус · "+rentalStatusFilter.label+" ▾",this::chooseRentalStatus);
        else rentalStatusFilter=RentalStatusFilter.ALL;
        LinearLayout results=column();content.addView(results);
        RentalRoleFilter[] choices=RentalRoleFilter.values();
        for(RentalRoleFilter choice:choices){
            // Selecting a role restyles all three buttons by index in filters, which follows the
            // order of values(), then refills only the results.
            Button filter=action(filters,choice.label,()->{
                rentalRoleFilter=choice;
                for(int index=0;index<choices.length;index++)
                    applyRentalRoleStyle((Button)filters.getChildAt(index),choices[index]);
                renderFilteredRentals(results);
            });
            filter.setMinWidth(0);filter.setMinimumWidth(0);filter.setTextSize(13);
            filter.setPadding(dp(4),dp(4),dp(4),dp(4));
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);
            p.topMargin=p.bottomMargin=dp(8);if(choice!=RentalRoleFilter.ALL)p.setMarginStart(dp(6));
            filter.setLayoutParams(p);applyRentalRoleStyle(filter,choice);
        }
        // Each edit stores the text and refills the results; rentalSearch puts the text back after
        // a full render.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){rentalSearch=s.toString();renderFilteredRentals(results);}
            public void afterTextChanged(Editable s){}});
        renderFilteredRentals(results);
    }

    /**
     * Picking a status does a full render, which rebuilds the rentals screen with the new label.
     */
    private void chooseRentalStatus(){
        RentalStatusFilter[] choices=RentalStatusFilter.values();String[] labels=new String[choices.length];
        for(int index=0;index<choices.length;index++)labels[index]=choices[index].label;
        new AlertDialog.Builder(this).setTitle("Статус заказа").setSingleChoiceItems(labels,rentalStatusFilter.ordinal(),
                (dialog,index)->{rentalStatusFilter=choices[index];dialog.dismiss();render();})
                .setNegativeButton("Закрыть",null).show();
    }

    /**
     * The selected button gets white text on BLUE; others keep the secondary style.
     */
    private void applyRentalRoleStyle(Button filter,RentalRoleFilter choice){
        boolean selectedFilter=rentalRoleFilter==choice;filter.setSelected(selectedFilter);
        styleAction(filter,selectedFilter?-1:DARK_BLUE,selectedFilter?BLUE:SECONDARY_ACTION,
                selectedFilter?822083583:SECONDARY_RIPPLE);
    }

    /**
     * Normalizes the query by trimming, lowercasing and mapping ё to е. A leading № is stripped
     * for order numbers: "№ ab-12" searches titles for "№ ab-12" and numbers for "ab-12". Renter
     * orders come before owner orders, and an empty result shows a message that depends on whether
     * a query was typed.
     */
    private void renderFilteredRentals(LinearLayout results){
        results.removeAllViews();
        String search=rentalSearch.trim().toLowerCase(Locale.ROOT).replace('ё','е');
        String number=search.startsWith("№")?search.substring(1).trim():search;
        if(rentalRoleFilter!=RentalRoleFilter.OWNER)
            showRentalOrdersForRole(results,"renter",RentalRoleFilter.RENTER.label,search,number);
        if(rentalRoleFilter!=RentalRoleFilter.RENTER)
            showRentalOrdersForRole(results,"owner",RentalRoleFilter.OWNER.label,search,number);
        if(results.getChildCount()==0)
            text(results,search.isEmpty()?"В этом разделе пока нет аренд.":"По этому запросу ничего не найдено.",
                    16,MUTED,false);
    }

  /**
   * Adds orders of one role that pass the status filter and match the query by title or public id.
   * An empty query matches every order because contains("") is true. The role heading is drawn
   * once, before the first match, and only when both roles are listed.
   */
  private void showRentalOrdersForRole(
    LinearLayout parent,
    String role,
    String heading,
    String searchNormalized,
    String searchNumber
  ) {
    boolean headingPending = true;
    for (int i = 0; i < accountItems.length(); i++) {
      JSONObject order = accountItems.optJSONObject(i);
      if (order == null || !role.equals(order.optString("role"))
        || !rentalStatusFilter.includes(order)) continue;
      String title = order.optString("title").toLowerCase(Locale.ROOT).replace('ё', 'е');
      String publicId = order.optString("publicId");
      if (!title.contains(searchNormalized)
        && !publicId.toLowerCase(Locale.ROOT).contains(searchNumber)) continue;
      if (headingPending) {
        if (rentalRoleFilter == RentalRoleFilter.ALL) {
          text(parent, heading, 21, INK, true);
        }
        headingPending = false;
      }
      LinearLayout row = column();
      row.setBackground(surface(14, 0xffffffff));
      row.setPadding(dp(12), dp(8), dp(12), dp(8));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.bottomMargin = dp(8);
      parent.addView(row, params);
      text(row, "№ " + publicId, 13, MUTED, false);
      showRentalSummary(row, order);
      action(row, "Открыть заявку", () -> new RentalOrderPage(order).show());
    }
  }

  /**
   * Adds title, status, pickup and return times and the total to a row. Times are in Moscow time;
   * if either start or end fails to parse, neither time line is added. The total uses Russian
   * grouping, so 12500 appears as "12 500".
   */
  private void showRentalSummary(LinearLayout row, JSONObject order) {
    Locale ru = new Locale("ru", "RU");
    NumberFormat ruMoney = NumberFormat.getIntegerInstance(ru);
    DateTimeFormatter ruDate = DateTimeFormatter
      .ofPattern("d MMMM yyyy, HH:mm", ru)
      .withZone(ZoneId.of("Europe/Moscow"));
    text(row, order.optString("title"), 18, INK, true);
    text(row, order.optString("statusLabel"), 15, DARK_BLUE, true);
    try {
      String start = ruDate.format(Instant.parse(order.optString("startsAt")));
      String end = ruDate.format(Instant.parse(order.optString("endsAt")));
      text(row, "Получение: " + start + " МСК", 14, MUTED, false);
      text(row, "Возврат: " + end + " МСК", 14, MUTED, false);
    } catch (DateTimeException ignored) {}
    text(row, "Итого по заказу: " + ruMoney.format(order.optLong("totalAmount")) + " ₽", 16,
      INK, true);
  }

  /**
   * Draws the next-step box when the order has one. The segmented bar appears only when 0 < stage
   * ≤ stageCount ≤ 10 and a stage label exists; segments up to the current stage are blue. Stage 2
   * of 4 fills two of four equal segments.
   */
  private void showRentalProgress(LinearLayout parent, JSONObject order) {
    if (order == null || order.isNull("nextStep")) return;
    LinearLayout box = column();
    box.setPadding(dp(12), dp(8), dp(12), dp(8));
    box.setBackground(surface(12, 0xffe8efff));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = params.bottomMargin = dp(8);
    parent.addView(box, params);
    int stage = order.optInt("stage");
    int stageCount = order.optInt("stageCount");
    if (stage > 0 && stage <= stageCount && stageCount <= 10 && !order.isNull("stageLabel")) {
      text(box, "Этап " + stage + " из " + stageCount + " · " + order.optString("stageLabel"),
        14, DARK_BLUE, true);
      LinearLayout line = new LinearLayout(this);
      LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, dp(4));
      lineParams.bottomMargin = dp(4);
      box.addView(line, lineParams);
      for (int current = 1; current <= stageCount; current++) {
        View segment = new View(this);
        segment.setBackground(surface(2, current <= stage ? BLUE : 0xffafbfdf));
        LinearLayout.LayoutParams segmentParams =
          new LinearLayout.LayoutParams(0, -1, 1);
        if (current > 1) segmentParams.setMarginStart(dp(4));
        line.addView(segment, segmentParams);
      }
    }
    text(box, order.optString("nextStep"), 15, INK, false);
  }

  /**
   * Called when a workflow changes an order: an open order page refreshes itself, otherwise
   * visible company documents refresh, otherwise the account list reloads.
   */
  private void refreshRentalParents() {
    if (activeRentalOrder != null && activeRentalOrder.page.isOpen())
      activeRentalOrder.refreshOrder();
    else if (activeCompanyDocuments != null && activeCompanyDocuments.visible())
      activeCompanyDocuments.refresh();
    else loadAccountTab();
  }

  /**
   * The tracked workflow is read by state saving, deliverActPhotos and pruneActPhotoAccess.
   */
  void trackRentalWorkflow(RentalWorkflow workflow) {
    activeRentalWorkflow = workflow;
  }

  void trackCompanyDocuments(CompanyDocuments documents) {
    activeCompanyDocuments = documents;
  }

  /**
   * Opening an order page needs a session.
   */
  void openRentalOrder(JSONObject order) {
    if (session != null) new RentalOrderPage(order).show();
  }

  /**
   * Clears the listing draft. Persisted read grants of prepared and still-pending photo URIs are
   * released first. Incrementing listingPhotoRequest makes a running preparation discard its
   * result, and clearing requestKey gives the next submission a new key.
   */
  private void resetListingForm() {
    editingListing = null;
    listingNote = null;
    retainedPhotos = new JSONArray();
    listingValues.clear();
    for (Uri photo : pendingListingPhotoUris) releaseListingPhotoPermission(photo);
    for (Uri photo : listingPhotos.keySet()) releaseListingPhotoPermission(photo);
    pendingListingPhotoUris = new ArrayList<>();
    listingPhotos.clear();
    listingCoverKey = null;
    revealListingPhoto = false;
    listingPhotoError = null;
    listingRulesConfirmed = false;
    listingPhotoPreparing = false;
    listingPhotoRequest++;
    listingRequestKey = null;
  }

  /**
   * Opens an existing listing for editing. The id already in the draft reopens the form with its
   * unsaved values instead of reloading. Otherwise the listing is fetched; it needs an editable
   * status and a fields object, else the form closes with a toast and the list reloads. Non-null
   * fields fill the draft, retained photo ids are collected, and a rejected listing shows the
   * moderator note.
   */
  private void editListing(String id) {
    if (listingBusy) return;
    if (session == null || id.isEmpty()) return;
    if (id.equals(editingListing)) {
      openListingForm();
      return;
    }
    String currentSession = session;
    // listingBusy with listingForm makes render() show a wait message and blocks bottom-bar taps
    // until the answer arrives.
    listingBusy = true;
    listingForm = true;
    render();
    network.execute(() -> {
      JSONObject listing = null;
      try {
        listing = accountRequest("/api/my-listings/" + Uri.encode(id), currentSession, false)
          .getJSONObject("listing");
      } catch (Exception ignored) {}
      final JSONObject loaded = listing;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        // Cleared before the session check, so a changed session does not leave the form stuck
        // busy.
        listingBusy = false;
        if (!currentSession.equals(session)) return;
        if (loaded == null || !listingEditable(loaded.optString("status"))
          || loaded.optJSONObject("fields") == null) {
          listingForm = false;
          Toast.makeText(this, "Не удалось открыть объявление для редактирования.",
            Toast.LENGTH_LONG).show();
          if (session != null) loadAccountTab(); else render();
          return;
        }
        // The draft is reset only after a usable answer, so a failed load keeps any earlier draft.
        resetListingForm();
        editingListing = id;
        listingVersion = loaded.optInt("version");
        if ("rejected".equals(loaded.optString("status")))
          listingNote = loaded.optString("note");
        JSONObject fields = loaded.optJSONObject("fields");
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          if (!fields.isNull(key)) listingValues.put(key, fields.optString(key));
        }
        JSONArray photos = loaded.optJSONArray("photos");
        if (photos != null) {
          for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.optJSONObject(i);
            if (photo != null && !photo.optString("id").isEmpty()) {
              retainedPhotos.put(photo.optString("id"));
            }
          }
        }
        openListingForm();
      });
    });
  }

  /**
   * Loads category options and the user's storefronts; both requests must succeed or the form
   * shows an error with a retry button. The result applies only if the session is unchanged.
   */
  private void openListingForm() {
    listingForm = true;
    listingError = null;
    String currentSession = session;
    if (currentSession == null) return;
    listingBusy = true;
    render();
    network.execute(() -> {
      JSONObject options = null;
      try {
        options = accountRequest("/api/obyavleniya/options", currentSession, false);
        // Storefronts are stored inside the options object under "storefronts", where
        // listingPointChoice reads them.
        options.put("storefronts", accountRequest("/api/storefronts", currentSession, false)
          .optJSONArray("stores"));
      } catch (Exception ignored) { options = null; }
      final JSONObject loaded = options;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        listingBusy = false;
        if (!currentSession.equals(session)) return;
        listingOptions = loaded;
        listingError = loaded == null ? "Не удалось загрузить категории." : null;
        render();
      });
    });
  }

  private LinearLayout listingSection() {
    LinearLayout section = column();
    section.setBackground(surface(16, 0xffffffff));
    section.setPadding(dp(12), dp(10), dp(12), dp(12));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(10);
    content.addView(section, params);
    return section;
  }

  /**
   * White rounded field with a 1 dp border in the given color.
   */
  private GradientDrawable fieldOutline(int color) {
    GradientDrawable outline = surface(12, 0xffffffff);
    outline.setStroke(dp(1), color);
    return outline;
  }

  /**
   * The focused state is added first because a StateListDrawable uses the first matching state
   * set; the empty set matches every state and must come last.
   */
  private StateListDrawable fieldBackground() {
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[]{android.R.attr.state_focused}, fieldOutline(BLUE));
    background.addState(new int[0], fieldOutline(0xffd9e0e5));
    return background;
  }

  /**
   * Adds a labelled EditText bound to listingValues[key]. The label is the view text() just added,
   * linked with setLabelFor. Multi-line fields get a taller minimum and top gravity. Every change
   * writes the value back, so the draft survives rebuilds and recreation.
   */
  private void listingField(LinearLayout parent, String key, String label, int inputType) {
    text(parent, label, 14, INK, true);
    EditText input = new EditText(this);
    input.setId(View.generateViewId());
    parent.getChildAt(parent.getChildCount() - 1).setLabelFor(input.getId());
    boolean multiLine = (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
    input.setSingleLine(!multiLine);
    input.setInputType(inputType);
    input.setTextColor(INK);
    input.setTextSize(16);
    input.setMinHeight(dp(multiLine ? 94 : 48));
    input.setGravity(multiLine ? Gravity.START | Gravity.TOP : Gravity.START | Gravity.CENTER_VERTICAL);
    input.setPadding(dp(12), dp(10), dp(12), dp(10));
    input.setBackground(fieldBackground());
    input.setText(listingValues.getOrDefault(key, ""));
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence value, int start, int before, int count) {
        listingValues.put(key, value.toString());
      }

      @Override
      public void afterTextChanged(Editable editable) {}

      @Override
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
    });
    parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
  }

  /**
   * Adds a labelled spinner whose entries are the strings in listingOptions[optionsKey], and
   * preselects a stored value found among them. The listener stores the chosen label; since a
   * spinner also reports its initial selection once laid out, a key with no stored value receives
   * the first label.
   */
  private Spinner listingChoice(LinearLayout parent, String key, String label, String optionsKey) {
    text(parent, label, 14, INK, true);
    JSONArray values = listingOptions.optJSONArray(optionsKey);
    List<String> labels = new ArrayList<>();
    if (values != null) {
      for (int i = 0; i < values.length(); i++) labels.add(values.optString(i));
    }
    Spinner spinner = new Spinner(this);
    spinner.setId(View.generateViewId());
    spinner.setMinimumHeight(dp(48));
    parent.getChildAt(parent.getChildCount() - 1).setLabelFor(spinner.getId());
    ArrayAdapter<String> adapter =
      new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // A value not in the list gives -1, which leaves the spinner at position 0.
    int selected = labels.indexOf(listingValues.get(key));
    if (selected >= 0) spinner.setSelection(selected);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> view, View item, int position, long id) {
        listingValues.put(key, labels.get(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> view) {}
    });
    LinearLayout frame = column();
    frame.setBackground(fieldOutline(0xffd9e0e5));
    frame.setPadding(dp(6), 0, dp(6), 0);
    frame.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
    parent.addView(frame, new LinearLayout.LayoutParams(-1, -2));
    return spinner;
  }

  /**
   * Offers a pickup point among storefronts the user manages. With none the section is left out.
   * With exactly one and no stored choice, that point is stored. Position 0 is a placeholder that
   * maps to an empty id.
   */
  private void listingPointChoice(LinearLayout parent) {
    JSONArray stores = listingOptions.optJSONArray("storefronts");
    List<String> ids = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    ids.add("");
    titles.add("Выберите ПВЗ");
    for (int i = 0; stores != null && i < stores.length(); i++) {
      JSONObject store = stores.optJSONObject(i);
      if (store != null && store.optBoolean("manager")) {
        ids.add(store.optString("id"));
        titles.add(store.optString("title"));
      }
    }
    // ids always begins with the placeholder, so size 1 means no managed storefronts.
    if (ids.size() == 1) return;
    // A single managed point is preselected
    if (ids.size() == 2 && listingValues.getOrDefault("storefrontId", "").isBlank()) {
      listingValues.put("storefrontId", ids.get(1));
    }
    text(parent, "Пункт выдачи", 14, INK, true);
    Spinner spinner = new Spinner(this);
    spinner.setMinimumHeight(dp(48));
    spinner.setId(View.generateViewId());
    parent.getChildAt(parent.getChildCount() - 1).setLabelFor(spinner.getId());
    ArrayAdapter<String> adapter =
      new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // An unknown stored id gives indexOf -1, clamped to the placeholder.
    spinner.setSelection(Math.max(0, ids.indexOf(listingValues.getOrDefault("storefrontId", ""))));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> view, View item, int position, long id) {
        listingValues.put("storefrontId", ids.get(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> view) {}
    });
    parent.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
    text(parent,
      "Вещь появится в каталоге выбранного пункта. Существующие аренды сохраняют свой ПВЗ.",
      13, MUTED, false);
  }

    /**
     * Draws the listing form in sections. While a request runs only a wait message shows; without
     * options only a retry button. Submission checks, in order: photos still preparing, at least
     * one new or retained photo, rules accepted and both spinners holding an item. The spinner
     * values are then copied into the draft before submitListing.
     */
    private void showListingForm() {
        text(content, editingListing == null ? "Сдать в прокат" : "Редактировать объявление", 28, INK, true);
        if (listingBusy) {
            text(content, "Подождите…", 16, INK, false);
            return;
        }
        action(content, workspaceReturn == null ? "← В профиль" : "← В ПВЗ", this::exitListingEditor);
        if (listingError != null) text(content, listingError, 15, INK, false);
        if (listingNote != null && !listingNote.isEmpty()) {
            LinearLayout note = listingSection();
            note.setBackground(surface(16, 0xFFFFF4D6));
            text(note, "Замечание модератора", 15, INK, true);
            text(note, listingNote, 15, INK, false);
        }
        // listingOptions is null after a failed load, and the spinners and pickup choice below
        // need it.
        if (listingOptions == null) { action(content, "Повторить", this::openListingForm); return; }

        LinearLayout basic = listingSection();
        listingPointChoice(basic);
        listingField(basic, "title", "Название", InputType.TYPE_CLASS_TEXT);
        listingField(basic, "description", "Описание от 20 символов", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text(basic, "Не указывайте в тексте телефоны, email, сторонние сайты и контакты мессенджеров. Для общения используйте переписку на Арендика.", 14, MUTED, false);
        listingField(basic, "kit", "Что входит в комплект", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Spinner category = listingChoice(basic, "category", "Категория", "categories");
        Spinner condition = listingChoice(basic, "condition", "Состояние", "conditions");

        LinearLayout terms = listingSection();
        listingField(terms, "city", "Город", InputType.TYPE_CLASS_TEXT);
        listingField(terms, "district", "Публичное место выдачи", InputType.TYPE_CLASS_TEXT);
        listingField(terms, "privateAddress", "Точный адрес для оформления аренды", InputType.TYPE_CLASS_TEXT);
        listingField(terms, "price", "Цена за сутки, ₽", InputType.TYPE_CLASS_NUMBER);
        listingField(terms, "minDays", "Минимальный срок, суток", InputType.TYPE_CLASS_NUMBER);

        // Kept in a field so photo callbacks can rebuild just this section.
        listingPhotoControls = listingSection();
        showListingPhotoControls();

        LinearLayout confirmation = listingSection();
        if (editingListing != null) text(confirmation, "После отправки объявление снова пройдёт проверку.", 14, MUTED, false);
        action(confirmation, "Правила размещения", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://rentals.example/pravila-razmeshcheniya"))));
        CheckBox accepted = new CheckBox(this);
        accepted.setText("Согласен с правилами размещения");
        accepted.setTextColor(INK);
        accepted.setTextSize(15);
        accepted.setMinHeight(dp(48));
        accepted.setChecked(listingRulesConfirmed);
        accepted.setOnCheckedChangeListener((button, checked) -> listingRulesConfirmed = checked);
        confirmation.addView(accepted, new LinearLayout.LayoutParams(-1, -2));
        action(confirmation, "Отправить на проверку", true, () -> {
            if (listingPhotoPreparing) {
                Toast.makeText(this, "Подождите, пока появится фото.", Toast.LENGTH_SHORT).show();
                return;
            } else if (listingPhotos.isEmpty() && retainedPhotos.length() == 0) {
                Toast.makeText(this, "Выберите фото объявления.", Toast.LENGTH_LONG).show();
                scroller.smoothScrollTo(0, listingPhotoControls.getTop());
                return;
            }
            // getSelectedItem() is null when the option list for that spinner was empty.
            if (!accepted.isChecked() || category.getSelectedItem() == null
                || condition.getSelectedItem() == null) {
                Toast.makeText(this, "Выберите категорию и подтвердите правила.", Toast.LENGTH_LONG).show();
                return;
            }
            listingValues.put("category", category.getSelectedItem().toString());
            listingValues.put("condition", condition.getSelectedItem().toString());
            submitListing();
        });
    }

    /**
     * Rebuilds only the photo section. While photos are being prepared only a progress line shows.
     * Otherwise it shows any error, the gallery and, below 12 photos, the pick buttons; the system
     * photo picker button appears on API 33 and later. After a preparation finishes, the section
     * scrolls into view once.
     */
    private void showListingPhotoControls() {
        LinearLayout box = listingPhotoControls;
        box.removeAllViews();
        text(box, "Фото объявления", 18, INK, true);
        text(box, "На фото тоже не должно быть телефонов, email, ссылок, контактов мессенджеров и QR-кодов для связи вне площадки. Выберите фото без этих данных или закройте их перед загрузкой.", 14, MUTED, false);
        if (listingPhotoPreparing) {
            text(box, "Готовим фото…", 14, BLUE, true);
            return;
        } else {
            if (listingPhotoError != null) text(box, listingPhotoError, 14, INK, false);
            int count = listingPhotoCount();
            if (count > 0) showListingPhotoGallery(box, count);
            if (count < MAX_LISTING_PHOTOS) {
                action(box, count == 0 ? "Выбрать фото" : "Добавить ещё фото",
                    this::pickListingPhotoFromFiles);
                if (Build.VERSION.SDK_INT >= 33) {
                    action(box, "Выбрать из галереи", this::pickListingPhoto);
                }
            }
        }
        if (revealListingPhoto) {
            revealListingPhoto = false;
            ScrollView target = scroller;
            box.post(() -> {
                // The scroll is skipped if a render replaced this section before the post ran.
                if (box == listingPhotoControls) target.smoothScrollTo(0, box.getTop());
            });
        }
    }

    /**
     * Server photos kept for the listing plus new local ones; this total is compared with the
     * 12-photo limit.
     */
    private int listingPhotoCount() { return retainedPhotos.length() + listingPhotos.size(); }

    /**
     * Builds the display and upload order. Retained photos come first, keyed and ordered by server
     * id; new photos follow, keyed by URI string with their index among new uploads as the order
     * entry. A cover found after position 0 moves to the front. Retained a, b and new u1 chosen as
     * cover give u1, a, b, with order entries 0, "a", "b".
     */
    private List<ListingPhotoRef> orderedListingPhotos() {
        List<ListingPhotoRef> photos = new ArrayList<>();
        for (int index = 0; index < retainedPhotos.length(); index++) {
            String key = retainedPhotos.optString(index);
            photos.add(new ListingPhotoRef(key, key, null));
        }
        int position = 0;
        for (Uri uri : listingPhotos.keySet()) {
            photos.add(new ListingPhotoRef(uri.toString(), position, uri));
            position++;
        }
        for (int index = 1; index < photos.size(); index++) {
            if (photos.get(index).key().equals(listingCoverKey)) { photos.add(0, photos.remove(index)); break; }
        }
        return photos;
    }

    /**
     * Removes a retained id or a new photo, releasing the new photo's URI grant. Removing the
     * cover clears it, so the first remaining photo becomes the cover. Only the photo section is
     * redrawn.
     */
    private void removeListingPhoto(ListingPhotoRef photo) {
        if (photo.localUri() == null) {
            for (int index = 0; index < retainedPhotos.length(); index++) {
                if (photo.key().equals(retainedPhotos.optString(index))) { retainedPhotos.remove(index); break; }
            }
        } else {
            listingPhotos.remove(photo.localUri());
            releaseListingPhotoPermission(photo.localUri());
        }
        if (photo.key().equals(listingCoverKey)) listingCoverKey = null;
        listingPhotoError = null;
        showListingPhotoControls();
    }

    /**
     * Draws thumbnails in cover-first order. Two or more scroll horizontally in 144 dp tiles; one
     * takes the full width. New photos show their prepared preview; retained ones download at half
     * size with the current session. The first tile is marked as cover, the others get a button
     * that makes them cover.
     */
    private void showListingPhotoGallery(LinearLayout box, int count) {
        text(box, "Прикреплено фото: " + count + " из 12", 14, BLUE, true);
        LinearLayout gallery = box;
        if (count > 1) {
            HorizontalScrollView scroller = new HorizontalScrollView(this);
            box.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
            gallery = new LinearLayout(this);
            FrameLayout.LayoutParams galleryParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
            scroller.addView(gallery, galleryParams);
        }
        List<ListingPhotoRef> photos = orderedListingPhotos();
        for (int index = 0; index < photos.size(); index++) {
            ListingPhotoRef photo = photos.get(index);
            LinearLayout tileBox = column();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                count > 1 ? dp(144) : -1, -2);
            if (index > 0) params.setMarginStart(dp(8));
            gallery.addView(tileBox, params);
            String description = "Фото " + (index + 1);
            Uri localUri = photo.localUri();
            // get(null) returns null, so retained photos have no local entry.
            ListingUpload.Photo cachedPhoto = listingPhotos.get(localUri);
            String retainedKey = localUri == null ? photo.key() : null;
            ImageView preview = addListingPhotoTile(tileBox, description,
                () -> showListingPhotoViewer(cachedPhoto, retainedKey), () -> removeListingPhoto(photo));
            if (cachedPhoto != null) {
                preview.setImageBitmap(cachedPhoto.preview());
            } else {
                // The session is read now, so the download uses the cookie current when the tile
                // was drawn.
                String token = session;
                photoNetwork.execute(() -> {
                    Bitmap thumbnail = loadSavedListingPhoto(retainedKey, token, 2);
                    runOnUiThread(() -> {
                        if (!isDestroyed() && preview.isAttachedToWindow() && thumbnail != null) {
                            preview.setImageBitmap(thumbnail);
                        }
                    });
                });
            }
            if (index == 0) text(tileBox, "Обложка", 14, DARK_BLUE, true);
            else action(tileBox, "На обложку", () -> {
                listingCoverKey = photo.key();
                showListingPhotoControls();
            }).setContentDescription("Сделать обложкой: " + description);
        }
    }

    /**
     * Builds a 144 dp rounded tile with the preview and a 48 dp remove button in the top corner,
     * and returns the ImageView for the caller to fill.
     */
    private ImageView addListingPhotoTile(LinearLayout tileBox, String description, Runnable open, Runnable remove) {
        FrameLayout tile = new FrameLayout(this);
        tile.setBackground(surface(12, 0xFFE9EEF5));
        tile.setClipToOutline(true);
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(-1, dp(144));
        tileParams.bottomMargin = dp(8);
        tileBox.addView(tile, tileParams);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Открыть: " + description);
        image.setFocusable(true);
        image.setOnClickListener(v -> open.run());
        tile.addView(image, new FrameLayout.LayoutParams(-1, -1));

        Button removeButton = new Button(this, null, android.R.attr.borderlessButtonStyle);
        removeButton.setText("×");
        removeButton.setTextSize(23);
        removeButton.setTextColor(INK);
        removeButton.setMinWidth(0);
        removeButton.setMinimumWidth(0);
        removeButton.setMinHeight(0);
        removeButton.setMinimumHeight(0);
        removeButton.setPadding(0, 0, 0, 0);
        removeButton.setGravity(Gravity.CENTER);
        removeButton.setContentDescription("Удалить: " + description);
        removeButton.setBackground(pressable(surface(24, 0xFFFFFFFF), 0x241457FF, 24));
        removeButton.setOnClickListener(v -> remove.run());
        FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(dp(48), dp(48),
            Gravity.TOP | Gravity.END);
        removeParams.topMargin = dp(6);
        removeParams.setMarginEnd(dp(6));
        tile.addView(removeButton, removeParams);
        return image;
    }

    /**
     * Opens the viewer for one listing photo: a new photo shows its preview first and decodes its
     * full prepared bytes; a retained one downloads at full size with the current session.
     */
    private void showListingPhotoViewer(ListingUpload.Photo local, String retainedKey) {
        String token = session;
        showPhotoViewer(local == null ? null : local.preview(), () -> local == null
            ? loadSavedListingPhoto(retainedKey, token, 1)
            : BitmapFactory.decodeByteArray(local.data(), 0, local.data().length));
    }

    /**
     * Shows a dialog with the thumbnail at once, then the full image from the supplier run on the
     * photo executor. The image area is 60% of the screen height in dp, at least 180: 800 dp gives
     * 480. The result is ignored once the dialog closes, and an error shows only when neither
     * image exists.
     */
    private void showPhotoViewer(Bitmap thumbnail, Supplier<Bitmap> download) {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(PAPER);
        frame.setMinimumHeight(dp(220));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Увеличенное фото объявления");
        int height = Math.round(getResources().getConfiguration().screenHeightDp * 0.6f);
        frame.addView(image, new FrameLayout.LayoutParams(-1, dp(Math.max(180, height))));
        TextView status = new TextView(this);
        status.setText("Загружаем фото…");
        status.setTextColor(MUTED);
        frame.addView(status, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Фото объявления").setView(frame).setPositiveButton("Закрыть", null).show();
        if (thumbnail != null) image.setImageBitmap(thumbnail);
        photoNetwork.execute(() -> {
            Bitmap full = download.get();
            runOnUiThread(() -> {
                if (isDestroyed() || !dialog.isShowing()) return;
                if (full == null && thumbnail == null) status.setText("Не удалось открыть фото.");
                else {
                    if (full != null) image.setImageBitmap(full);
                    status.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Downloads a stored listing photo by id with the session cookie. A null cookie, non-200
     * status or IO error gives null; sampleSize 2 decodes at half width and height.
     */
    private Bitmap loadSavedListingPhoto(
            String id, String cookie, int sampleSize
    ) {
        if (cookie == null) return null;
        HttpURLConnection connection = null;
        try {
            connection = mobileConnection(
                    "/api/listing-photos/" + Uri.encode(id)
            );
            connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != 200) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Request code 42: listing photos, at most 12 per listing.
    private void pickListingPhoto() {
        // remaining counts free slots under the limit; nothing opens when full or while a batch is
        // still being prepared.
        int remaining = MAX_LISTING_PHOTOS - listingPhotoCount();
        if (remaining <= 0 || listingPhotoPreparing) return;
        // On API 33 and later the system photo picker is used. EXTRA_PICK_IMAGES_MAX is set only
        // for a limit above 1, which the picker requires; with one slot left it picks a single
        // image. If no picker activity exists, the document picker below is used.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                Intent picker =
                        new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
                int limit =
                        Math.min(remaining, MediaStore.getPickImagesMaxLimit());
                if (limit > 1) {
                    picker.putExtra(
                            MediaStore.EXTRA_PICK_IMAGES_MAX, limit
                    );
                }
                startActivityForResult(picker, PICK_LISTING_PHOTO);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        pickListingPhotoFromFiles();
    }

    /**
     * Opens the document picker for images, allowing multiple selection when more than one slot is
     * free. The persistable flag lets onActivityResult keep read access across restarts.
     */
    private void pickListingPhotoFromFiles() {
        int remaining = MAX_LISTING_PHOTOS - listingPhotoCount();
        if (remaining <= 0 || listingPhotoPreparing) return;
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, remaining > 1)
                .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                );
        try {
            startActivityForResult(open, PICK_LISTING_PHOTO);
        } catch (ActivityNotFoundException e) {
            listingPhotoError = "Не удалось открыть выбор фото.";
            showListingPhotoControls();
        }
    }

    // Request code 46 is the storefront QR export.
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 46) {
            String fileName = pendingQrExportFile;
            pendingQrExportFile = null;
            // The pending name must match the random save-<uuid>.bin name that exportStorefrontQr
            // made, so only that cache file is read here.
            if (fileName == null
                    || !fileName.matches("save-[0-9a-f-]{36}\\.bin")) {
                return;
            }
            File source = new File(
                    new File(getCacheDir(), "storefront-qr"), fileName
            );
            // Cancelling the save deletes the prepared cache file.
            if (result != RESULT_OK || data == null || data.getData() == null) {
                source.delete();
                return;
            }
            Uri destination = data.getData();
            // The copy runs on the network executor; "wt" opens the chosen document for writing
            // and truncates old content, and the cache file is deleted whether the copy succeeds
            // or not.
            network.execute(() -> {
                boolean saved = false;
                try (
                        InputStream input = new FileInputStream(source);
                        OutputStream output =
                                getContentResolver().openOutputStream(destination, "wt")
                ) {
                    if (output == null) throw new IOException("No document output");
                    byte[] buffer = new byte[8192];
                    for (int read;
                         (read = input.read(buffer)) != -1;
                    ) {
                        output.write(buffer, 0, read);
                    }
                    saved = true;
                } catch (Exception ignored) {
                } finally {
                    source.delete();
                }
                boolean wasSaved = saved;
                runOnUiThread(() -> { if (!isDestroyed()) Toast.makeText(
                        this,
                        wasSaved
                                ? "QR-код сохранён"
                                : "Не удалось сохранить QR-код. Попробуйте ещё раз.",
                        Toast.LENGTH_LONG
                ).show(); });
            });
            return;
        }
        // Photo results go to the first pending target: a support draft, then a rental act, then a
        // plain callback. Support and act picks keep only content URIs, accept 1 to 5 and 1 to 6
        // photos, keep read access through ActPhotoAccess and store the URIs in the marker, which
        // state saving keeps, before delivery.
        if (request == PICK_WORKFLOW_PHOTOS) {
            Consumer<List<Uri>> callback = workflowPhotos;
            workflowPhotos = null;
            if (supportPhotoPicker != null) {
                if (result != RESULT_OK) {
                    supportPhotoPicker = null;
                    return;
                }
                ArrayList<Uri> uris = new ArrayList<>(photoUris(data));
                uris.removeIf(uri -> !"content".equals(uri.getScheme()));
                if (uris.isEmpty() || uris.size() > 5) {
                    supportPhotoPicker = null;
                    Toast.makeText(
                            this,
                            "Выберите от 1 до 5 фотографий.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                ActPhotoAccess.retain(
                        this, uris, data == null ? 0 : data.getFlags()
                );
                JSONArray files = new JSONArray();
                for (Uri uri : uris) {
                    if ("content".equals(uri.getScheme())) files.put(uri.toString());
                }
                try { supportPhotoPicker.put("files", files); }
                catch (Exception ignored) { }
                // If the support screen is not ready, the stored files wait in the marker until
                // loadSession delivers them.
                deliverSupportPhotos();
                return;
            }
            if (actPhotoPicker != null) {
                if (result != RESULT_OK) {
                    actPhotoPicker = null;
                    return;
                }
                ArrayList<Uri> uris = new ArrayList<>(photoUris(data));
                uris.removeIf(uri -> !"content".equals(uri.getScheme()));
                if (uris.isEmpty() || uris.size() > 6) {
                    actPhotoPicker = null;
                    Toast.makeText(
                            this,
                            "Выберите от 1 до 6 фотографий.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                ActPhotoAccess.retain(
                        this, uris, data == null ? 0 : data.getFlags()
                );
                JSONArray files = new JSONArray();
                for (Uri uri : uris) {
                    if ("content".equals(uri.getScheme())) files.put(uri.toString());
                }
                try { actPhotoPicker.put("files", files); }
                catch (Exception ignored) { }
                deliverActPhotos();
                return;
            }
            // Plain callbacks get every URI the picker returned, and nothing on cancel.
            if (callback != null && result == RESULT_OK) {
                callback.accept(new ArrayList<>(photoUris(data)));
            }
            return;
        }
        // The waiting handler receives a destination only for a successful result with a URI.
        if (request == PICK_WORKFLOW_DOCUMENT) {
            Consumer<Uri> callback = workflowDocument;
            workflowDocument = null;
            if (callback != null && result == RESULT_OK
                    && data != null && data.getData() != null) {
                callback.accept(data.getData());
            }
            return;
        }
        // Listing photos are accepted only while the form is open; a cancelled pick changes
        // nothing.
        if (request != PICK_LISTING_PHOTO || !listingForm) return;
        if (result != RESULT_OK) return;
        LinkedHashSet<Uri> picked = photoUris(data);
        // An OK result without any URI shows an error in the photo section.
        if (picked.isEmpty()) {
            listingPhotoError = "Источник не передал фото. Попробуйте выбрать другой снимок.";
            if (listingPhotoControls != null) showListingPhotoControls();
            return;
        }
        // New URIs are added after any still being prepared, skipping duplicates, and the loop
        // stops at the limit: with 10 attached and 4 picked, two are added and the limit message
        // is kept. Persistable read access is taken for each added URI; a provider without a
        // persistable grant throws SecurityException, which is ignored.
        ArrayList<Uri> selected = new ArrayList<>(pendingListingPhotoUris);
        String rejection = null;
        for (Uri uri : picked) {
            if (listingPhotos.containsKey(uri) || selected.contains(uri)) continue;
            if (listingPhotoCount() + selected.size() >= MAX_LISTING_PHOTOS) {
                rejection = "Можно прикрепить не больше 12 фото.";
                break;
            }
            try {
                getContentResolver().takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            } catch (SecurityException ignored) { }
            selected.add(uri);
        }
        // If anything was added, the whole list, including URIs already in progress, goes to
        // prepareListingPhotos, whose new request number supersedes the running one.
        if (selected.size() > pendingListingPhotoUris.size()) {
            prepareListingPhotos(selected, rejection);
            return;
        }
        // Nothing new was added: show the limit message or that the photos are already attached,
        // unless a preparation is running and will redraw the section itself.
        if (!listingPhotoPreparing) {
            listingPhotoError = rejection == null
                    ? "Эти фото уже прикреплены."
                    : rejection;
            if (listingPhotoControls != null) showListingPhotoControls();
        }
    }

    /**
     * Prepares a storefront QR image for sharing or saving. The data must be 1 byte to 2 MiB, the
     * name must match vprocat-<slug>-qr.png or .svg, and the MIME type must be PNG or SVG. Sharing
     * writes the file under its own name and sends a FileProvider URI with read permission. Saving
     * writes it under a random name, remembers that name, and asks for a destination with request
     * 46, where onActivityResult copies it.
     */
    void exportStorefrontQr(
            byte[] bytes, String fileName, String mime, boolean share
    ) throws Exception {
        if (bytes.length == 0 || bytes.length > 2 * 1024 * 1024
                || !fileName.matches("vprocat-[a-z0-9-]+-qr\\.(png|svg)")
                || !mime.equals("image/png") && !mime.equals("image/svg+xml")) {
            throw new IOException("Не удалось подготовить QR-код.");
        }
        File directory = new File(getCacheDir(), "storefront-qr");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Не удалось открыть папку QR-кодов.");
        }
        String name = share ? fileName : "save-" + UUID.randomUUID() + ".bin";
        File file = new File(directory, name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
        if (share) {
            // The authority must match the provider declared for this package with the ".updates"
            // suffix.
            Uri exported = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".updates",
                    file
            );
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, exported)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the URI so the read grant also reaches the app chosen in the
            // chooser.
            send.setClipData(ClipData.newRawUri("QR-код ПВЗ", exported));
            startActivity(Intent.createChooser(
                    send, "Поделиться QR-кодом"
            ));
            return;
        }
        pendingQrExportFile = name;
        try {
            startActivityForResult(
                    new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(mime)
                            .putExtra(Intent.EXTRA_TITLE, fileName),
                    46
            );
        } catch (Exception e) {
            // If no activity can create the document, the pending name and cache file are removed
            // and the error reaches the caller.
            pendingQrExportFile = null;
            file.delete();
            throw e;
        }
    }

    /**
     * Collects picked URIs from ClipData for multiple selection, falling back to getData for a
     * single one. LinkedHashSet keeps pick order and drops duplicates; null data gives an empty
     * set.
     */
    private LinkedHashSet<Uri> photoUris(Intent data) {
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        if (data != null && data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                Uri uri = data.getClipData().getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        if (uris.isEmpty() && data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * Starts a photo pick for a rental act step. The marker records order, stage and account and
     * is saved with the instance state, so the result can still be delivered after recreation. Any
     * support pick and plain callback are cancelled so the result has one target.
     */
    void pickActPhotos(String orderId, String stageKey) {
        supportPhotoPicker = null;
        try {
            actPhotoPicker = new JSONObject()
                    .put("order", orderId)
                    .put("stage", stageKey)
                    .put("user", accountId);
            workflowPhotos = null;
            launchWorkflowPhotoPicker(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts a photo pick for a support draft; the marker carries the draft id and account, and
     * any act pick or plain callback is cancelled.
     */
    void pickSupportPhotos(String draftId) {
        actPhotoPicker = null;
        try {
            supportPhotoPicker = new JSONObject()
                    .put("user", accountId)
                    .put("draftId", draftId);
            workflowPhotos = null;
            launchWorkflowPhotoPicker(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels a pending support pick only if it belongs to the given draft, so closing another
     * draft leaves it in place.
     */
    void cancelSupportPhotoPick(String draftId) {
        if (supportPhotoPicker != null
                && Objects.equals(
                draftId, supportPhotoPicker.optString("draftId")
        )) {
            supportPhotoPicker = null;
        }
    }

    /**
     * Hands picked photos to the active support screen once files, a session and an account exist.
     * A marker saved for another account is discarded and its grants released. URIs are
     * deduplicated and must be content URIs. If no support screen is active or it refuses the
     * draft id, the marker stays for a later call.
     */
    void deliverSupportPhotos() {
        if (supportPhotoPicker == null || supportPhotoPicker.optJSONArray("files") == null
                || session == null || accountId == null) return;
        if (!accountId.equals(supportPhotoPicker.optString("user"))) {
            supportPhotoPicker = null;
            pruneActPhotoAccess();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        JSONArray files = supportPhotoPicker.optJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            Uri uri = Uri.parse(files.optString(i));
            if ("content".equals(uri.getScheme()) && !uris.contains(uri)) {
                uris.add(uri);
            }
        }
        MobileSupport target = activeSupport;
        if (target == null
                || !target.acceptPhotos(
                supportPhotoPicker.optString("draftId"), uris
        )) {
            return;
        }
        supportPhotoPicker = null;
        pruneActPhotoAccess();
    }

    /**
     * Same flow as deliverSupportPhotos for rental act photos: the marker must belong to the
     * signed-in account, and the active workflow must accept the order and stage before the marker
     * is cleared and unused grants released.
     */
    void deliverActPhotos() {
        if (actPhotoPicker == null || actPhotoPicker.optJSONArray("files") == null
                || session == null || accountId == null) return;
        if (!accountId.equals(actPhotoPicker.optString("user"))) {
            actPhotoPicker = null;
            pruneActPhotoAccess();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        JSONArray files = actPhotoPicker.optJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            Uri uri = Uri.parse(files.optString(i));
            if ("content".equals(uri.getScheme()) && !uris.contains(uri)) {
                uris.add(uri);
            }
        }
        RentalWorkflow target = activeRentalWorkflow;
        if (target == null || !target.acceptActPhotos(
                actPhotoPicker.optString("order"),
                actPhotoPicker.optString("stage"), uris
        )) {
            return;
        }
        actPhotoPicker = null;
        pruneActPhotoAccess();
    }

    /**
     * Collects every photo URI still in use and lets ActPhotoAccess release the rest. Kept: the
     * workflow draft's selected photos, live or from a restored snapshot; a pending act pick; the
     * support draft's files, live or restored; a pending support pick; and listing photos both
     * prepared and pending. The two try blocks are separate so a parse error in one snapshot does
     * not skip the other.
     */
    void pruneActPhotoAccess() {
        Set<String> protectedUris = new HashSet<>();
        try {
            JSONObject workflow = activeRentalWorkflow == null
                    ? null : activeRentalWorkflow.savedState();
            if (workflow == null && restoredRentalScreens != null) {
                JSONObject screens = new JSONObject(restoredRentalScreens);
                workflow = screens.optJSONObject("workflow");
            }
            JSONArray protectedAct = workflow != null
                    && workflow.optJSONObject("draft") != null
                    ? workflow.optJSONObject("draft")
                    .optJSONArray("selectedPhotos") : null;
            if (protectedAct != null) {
                for (int i = 0; i < protectedAct.length(); i++) {
                    protectedUris.add(protectedAct.optString(i));
                }
            }
            if (actPhotoPicker != null && actPhotoPicker.optJSONArray("files") != null) {
                JSONArray pending = actPhotoPicker.optJSONArray("files");
                for (int i = 0; i < pending.length(); i++) {
                    protectedUris.add(pending.optString(i));
                }
            }
        } catch (Exception ignored) { }
        try {
            JSONObject support = activeSupport == null
                    ? null : activeSupport.savedState();
            if (support == null && restoredSupportState != null) {
                support = new JSONObject(restoredSupportState);
            }
            JSONArray protectedEvidence = support != null
                    && support.optJSONObject("draft") != null
                    ? support.optJSONObject("draft")
                    .optJSONArray("files") : null;
            if (protectedEvidence != null) {
                for (int i = 0; i < protectedEvidence.length(); i++) {
                    protectedUris.add(protectedEvidence.optString(i));
                }
            }
            if (supportPhotoPicker != null
                    && supportPhotoPicker.optJSONArray("files") != null) {
                JSONArray pending = supportPhotoPicker.optJSONArray("files");
                for (int i = 0; i < pending.length(); i++) {
                    protectedUris.add(pending.optString(i));
                }
            }
        } catch (Exception ignored) { }
        for (Uri uri : pendingListingPhotoUris) {
            protectedUris.add(uri.toString());
        }
        for (Uri uri : listingPhotos.keySet()) protectedUris.add(uri.toString());
        ActPhotoAccess.prune(this, protectedUris);
    }

    /**
     * Starts a pick whose result goes straight to the callback; clearing both markers makes
     * onActivityResult reach the callback branch.
     */
    void pickWorkflowPhotos(
            boolean multiple,
            Consumer<List<Uri>> callback
    ) {
        actPhotoPicker = null;
        supportPhotoPicker = null;
        workflowPhotos = callback;
        launchWorkflowPhotoPicker(multiple);
    }

    /**
     * Launches the document picker for images with persistable read access; if none exists, every
     * pending photo target is cleared and a toast shows.
     */
    private void launchWorkflowPhotoPicker(boolean multiple) {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                );
        try {
            startActivityForResult(picker, PICK_WORKFLOW_PHOTOS);
        } catch (ActivityNotFoundException e) {
            workflowPhotos = null;
            actPhotoPicker = null;
            supportPhotoPicker = null;
            Toast.makeText(
                    this,
                    "Не удалось открыть фотографии.",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Asks where to create a document of the given type and name; the handler receives the URI in
     * onActivityResult and is cleared if no activity can handle the request.
     */
    void chooseDocumentDestination(String fileName, String type, Consumer<Uri> handler) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type)
            .putExtra(Intent.EXTRA_TITLE, fileName);
        workflowDocument = handler;
        try {
            startActivityForResult(intent, PICK_WORKFLOW_DOCUMENT);
        } catch (ActivityNotFoundException error) {
            workflowDocument = null;
            Toast.makeText(this, "Не удалось открыть сохранение файла.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns persisted read access for a URI; a URI without a persisted grant throws
     * SecurityException, which is ignored.
     */
    private void releaseListingPhotoPermission(Uri uri) {
        if (uri == null) return;
        try {
            getContentResolver().releasePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {}
    }

    /**
     * Prepares picked photos for upload one after another on the photo executor. The byte budget
     * is 30 MB minus photos already prepared. A photo that no longer fits, cannot be read or
     * throws is skipped and the first error message kept. The result applies only if no newer
     * request or reset happened. With 25 MB used and two 3 MB photos, the first fits leaving 2 MB
     * and the second is skipped.
     */
    private void prepareListingPhotos(List<Uri> uris, String initialError) {
        final int request = ++listingPhotoRequest;
        final List<Uri> pending = new ArrayList<>(uris);
        int usedBytes = 0;
        for (ListingUpload.Photo photo : listingPhotos.values())
            usedBytes += photo.data().length;
        // All listing photos together may take at most 30 MB.
        final int availableBytes = MAX_LISTING_PHOTO_BYTES - usedBytes;
        listingPhotoPreparing = true;
        // The batch stays in pendingListingPhotoUris until it finishes, so state saving and
        // pruneActPhotoAccess still see these URIs.
        pendingListingPhotoUris = pending;
        listingPhotoError = null;
        if (listingPhotoControls != null) showListingPhotoControls();
        photoNetwork.execute(() -> {
            String failed = initialError;
            int remainingBytes = availableBytes;
            LinkedHashMap<Uri, ListingUpload.Photo> prepared =
                    new LinkedHashMap<>();
            for (Uri uri : pending) {
                try {
                    ListingUpload.Photo photo =
                            ListingUpload.preparePhoto(this, uri);
                    if (photo.data().length > remainingBytes)
                        throw new IOException("Общий размер фото — до 30 МБ.");
                    prepared.put(uri, photo);
                    remainingBytes -= photo.data().length;
                } catch (IOException error) {
                    if (failed == null) failed = error.getMessage();
                } catch (RuntimeException unreadable) {
                    if (failed == null)
                        failed = "Одно из фото недоступно. Выберите другое.";
                }
            }
            final String finalFailed = failed;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || request != listingPhotoRequest)
                    return;
                listingPhotoPreparing = false;
                pendingListingPhotoUris = new ArrayList<>();
                revealListingPhoto = true;
                listingPhotoError = finalFailed;
                listingPhotos.putAll(prepared);
                // Photos that were not prepared lose their read grant, and if one had been chosen
                // as cover the cover is cleared.
                for (Uri uri : pending) {
                    if (prepared.containsKey(uri)) continue;
                    releaseListingPhotoPermission(uri);
                    if (uri.toString().equals(listingCoverKey))
                        listingCoverKey = null;
                }
                // Redrawn only when the section exists and no listing request runs, since render()
                // shows the wait screen during a request.
                if (listingPhotoControls != null && !listingBusy)
                    showListingPhotoControls();
            });
        });
    }

    /**
     * Sends the draft as a new listing or an edit. The request key is made on the first submit and
     * kept until the draft resets, so a retry after a failed or unconfirmed send reuses it.
     * minDays defaults to 1, photoOrder lists entries cover-first, and edits add the version and
     * retained ids. Success clears the draft and returns to the storefront workspace or the
     * listing list; failure redraws the form with the error.
     */
    private void submitListing() {
        if (listingBusy || session == null) return;
        final String authToken = session;
        final List<ListingUpload.Photo> images = new ArrayList<>(listingPhotos.values());
        final String listingPublicId = editingListing;
        if (listingRequestKey == null) listingRequestKey = UUID.randomUUID().toString();
        var request = new LinkedHashMap<>(listingValues);
        request.put("action", "submit");
        request.put("requestKey", listingRequestKey);
        request.put("confirmed", "true");
        request.putIfAbsent("minDays", "1");
        var order = new JSONArray();
        for (ListingPhotoRef photo : orderedListingPhotos()) order.put(photo.orderEntry());
        request.put("photoOrder", order.toString());
        if (listingPublicId != null) {
            request.put("version", String.valueOf(listingVersion));
            request.put("retainedPhotos", retainedPhotos.toString());
        }
        listingBusy = true; listingError = null; render();
        network.execute(() -> {
            // This text remains when a non-IO exception is thrown, since that catch keeps the
            // default.
            String failed = "Не удалось подтвердить отправку объявления.";
            try {
                var connection = mobileConnection("/api/obyavleniya" + (listingPublicId == null
                        ? "" : "/" + Uri.encode(listingPublicId)));
                try {
                    ListingUpload.submit(connection, authToken, request, images,
                            listingPublicId != null);
                    failed = null;
                } finally { connection.disconnect(); }
            } catch (IOException error) {
                failed = error.getMessage() == null
                        ? "Не удалось отправить объявление." : error.getMessage();
            } catch (Exception ignored) {}
            final String error = failed;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                listingBusy = false; listingError = error;
                if (error == null) {
                    listingForm = false; resetListingForm();
                    Toast.makeText(this, "Объявление отправлено на проверку.",
                            Toast.LENGTH_LONG).show();
                    if (resumeWorkspaceReturn()) return;
                    loadAccountTab();
                } else render();
            });
        });
    }

    /**
     * Maps server statuses to labels; an unknown status gets a neutral label.
     */
    private String listingStatus(String state) {
        return switch (state) {
            case "published" -> "Опубликовано";
            case "moderation" -> "На проверке";
            case "rejected" -> "Нужны исправления";
            case "paused" -> "Приостановлено";
            case "archived" -> "В архиве";
            case "draft" -> "Черновик";
            default -> "Статус уточняется";
        };
    }

    /**
     * Draft, published, paused and rejected listings can be edited; moderation and archived ones
     * cannot.
     */
    private boolean listingEditable(String state) {
        return "published".equals(state) || "rejected".equals(state)
                || "paused".equals(state) || "draft".equals(state);
    }

    /**
     * Confirms and sends a pause action for one listing. The dialog callback checks the session is
     * still the one captured when it opened. The listing's version and a new random request key go
     * with the action, and no photos. Afterwards a toast reports the outcome, and the listing list
     * reloads if it is still the visible screen.
     */
    private void confirmPauseListing(JSONObject listing) {
        if (listingBusy || session == null) return;
        final String authToken = session;
        new AlertDialog.Builder(this)
                .setTitle("Приостановить объявление?")
                .setMessage("Объявление исчезнет из поиска. Текущие заявки "
                        + "и аренды останутся в профиле.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Приостановить", (dialog, option) -> {
                    if (listingBusy || !authToken.equals(session)) return;
                    final String publicId =
                            listing.optString("publicId");
                    // Map.of builds an immutable map, passed to ListingUpload.submit as the
                    // request fields.
                    final var action = Map.of("action", "pause",
                            "requestKey", UUID.randomUUID().toString(),
                            "version", listing.optString("version"));
                    listingBusy = true;
                    network.execute(() -> {
                        String failed = null;
                        try {
                            var connection = mobileConnection("/api/obyavleniya/"
                                    + Uri.encode(publicId));
                            try {
                                ListingUpload.submit(connection, authToken,
                                        action, List.of(), true);
                            } finally { connection.disconnect(); }
                        } catch (Exception error) {
                            failed = error instanceof IOException
                                    && error.getMessage() != null
                                    ? error.getMessage()
                                    : "Не удалось приостановить объявление.";
                        }
                        final String error = failed;
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            listingBusy = false;
                            if (!authToken.equals(session)) return;
                            Toast.makeText(this, error == null
                                    ? "Объявление приостановлено." : error,
                                    Toast.LENGTH_LONG).show();
                            if (tab == 3 && !rentalsOpen
                                    && !rentalNotificationsOpen
                                    && !listingForm) loadAccountTab();
                        });
                    });
                }).show();
    }

    /**
     * Draws the search screen: a full-width gradient bar with the search box and filter button,
     * the category rail, optional recommendations and the catalog. Negative margins cancel the
     * content padding so the bar reaches the screen edges. The filter button counts active
     * filters, and the catalog heading is remembered so a search can scroll to it.
     */
    private void showSearch() {
        content.setClipToPadding(false);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(dp(12), dp(12), dp(12), dp(12));
        searchRow.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { DARK_BLUE, BLUE, 0xFF4076FF }));
        LinearLayout.LayoutParams searchRowParams = new LinearLayout.LayoutParams(-1, -2);
        searchRowParams.setMargins(-dp(12), -dp(8), -dp(12), 0);
        content.addView(searchRow, searchRowParams);

        LinearLayout searchBox = new LinearLayout(this);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setBackground(surface(11, 0xFFFFFFFF));
        searchRow.addView(searchBox, new LinearLayout.LayoutParams(0, dp(46), 1));

        ImageButton searchButton = new ImageButton(this);
        searchButton.setImageResource(R.drawable.nav_search);
        searchButton.setColorFilter(BLUE);
        searchButton.setContentDescription("Найти");
        searchButton.setBackground(pressable(surface(11, 0xFFFFFFFF), SECONDARY_RIPPLE, 11));
        searchBox.addView(searchButton, new LinearLayout.LayoutParams(dp(42), -1));

        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setTextSize(15);
        field.setTextColor(INK);
        field.setHintTextColor(MUTED);
        field.setPadding(0, 0, dp(8), 0);
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setHint("Найти оборудование");
        field.setText(searchDraft);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                searchDraft = text.toString();
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        searchBox.addView(field, new LinearLayout.LayoutParams(0, -1, 1));
        searchButton.setOnClickListener(view -> submitSearch(field));
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            submitSearch(field);
            return true;
        });

        Button filters = new Button(this, null, android.R.attr.borderlessButtonStyle);
        filters.setAllCaps(false);
        filters.setTextSize(13);
        filters.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        filters.setPadding(dp(10), 0, dp(10), 0);
        // Each non-empty filter and a non-default sort count one, so a category plus a minimum
        // price shows "Фильтры · 2".
        int activeFilters = (category.isEmpty() ? 0 : 1)
                + (searchCity.isEmpty() ? 0 : 1)
                + (minPrice.isEmpty() ? 0 : 1)
                + (maxPrice.isEmpty() ? 0 : 1)
                + (priceSort == 0 ? 0 : 1);
        filters.setText(activeFilters == 0 ? "Фильтры"
                : "Фильтры · " + activeFilters);
        filters.setTextColor(DARK_BLUE);
        filters.setBackground(pressable(surface(11, 0xFFFFFFFF), SECONDARY_RIPPLE, 11));
        LinearLayout.LayoutParams filterParams =
                new LinearLayout.LayoutParams(-2, dp(46));
        filterParams.setMarginStart(dp(7));
        searchRow.addView(filters, filterParams);
        filters.setOnClickListener(view -> showFilters());

        showCategoryTiles();
        // Recommendations appear only for an empty query with no filters; they come from the last
        // opened listing.
        if (search.isEmpty() && activeFilters == 0)
            showRecommendations("Похожие объявления");
        text(content, "Объявления", 22, INK, true);
        resultsHeading = content.getChildAt(content.getChildCount() - 1);
        showCatalog(false);
    }

    /**
     * Hides the keyboard, commits the trimmed draft as the query and reloads; jumpToResults
     * scrolls to the results after the redraw.
     */
    private void submitSearch(View field) {
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(field.getWindowToken(), 0);

        search = searchDraft.trim(); jumpToResults = true;
        refresh();
    }

    /**
     * Clears the query, draft, every filter, the sort and the rail position, then reloads.
     */
    private void resetSearch() {
        search = ""; searchDraft = ""; category = "";
        searchCity = ""; minPrice = ""; maxPrice = "";
        priceSort = 0; railPosition = 0;
        jumpToResults = true;
        refresh();
    }

    /**
     * Draws the category rail with tiles in columns of two, each column 34% of the screen width
     * clamped to 112 to 163 dp, so 360 dp gives 122 dp. The selected tile is outlined, or filled
     * with the brand gradient for the "all" tile. A category tap keeps the typed draft as the
     * query; the "all" tap resets everything. The rail's scroll position survives rebuilds.
     */
    private void showCategoryTiles() {
        HorizontalScrollView rail = new HorizontalScrollView(this);
        categoryRail = rail;
        rail.setHorizontalScrollBarEnabled(false);
        rail.setContentDescription("Категории");
        LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(-1, -2);
        railParams.topMargin = dp(14); railParams.bottomMargin = dp(10);
        content.addView(rail, railParams);

        LinearLayout row = new LinearLayout(this);
        rail.addView(row, new FrameLayout.LayoutParams(-2, -2));

        float screenWidth = getResources().getConfiguration().screenWidthDp;
        int columnWidth = Math.max(112, Math.min(163, Math.round(screenWidth * 0.34f)));

        // Tiles are laid out in columns of two.
        for (int columnStart = 0; columnStart < CATEGORY_TILES.length; columnStart += 2) {
            LinearLayout column = column();
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
                    dp(columnWidth), -2);
            if (columnStart > 0) columnParams.setMarginStart(dp(8));
            row.addView(column, columnParams);

            for (int itemIndex = columnStart; itemIndex < columnStart + 2; itemIndex++) {
                Category item = CATEGORY_TILES[itemIndex];
                boolean active = category.equals(item.slug());
                boolean allTile = item.slug().isEmpty();
                FrameLayout tile = new FrameLayout(this);
                GradientDrawable surface = active && allTile
                        ? surface(13, DARK_BLUE, BLUE)
                        : surface(13, item.top(), item.bottom());
                if (active && !allTile)
                    surface.setStroke(dp(2), BLUE);
                tile.setBackground(pressable(surface, 0x241457FF, 13));
                tile.setSelected(active); tile.setFocusable(true);

                if (item.art() != 0) {
                    ImageView art = new ImageView(this);
                    art.setImageResource(item.art());
                    art.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(
                            dp(92), dp(79), Gravity.END | Gravity.BOTTOM);
                    artParams.setMarginEnd(dp(5)); artParams.bottomMargin = dp(4);
                    tile.addView(art, artParams);
                }

                TextView label = new TextView(this);
                label.setText(item.label()); label.setTextSize(14);
                label.setTextColor(active && allTile ? 0xFFFFFFFF
                        : active ? DARK_BLUE : INK);
                label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                        -1, -2, Gravity.TOP);
                labelParams.setMargins(dp(9), dp(7), dp(9), 0);
                tile.addView(label, labelParams);

                tile.setOnClickListener(view -> {
                    if (allTile) {
                        resetSearch();
                        return;
                    }
                    // The scroll is saved before refresh() redraws the rail, so the new rail opens
                    // at the same place.
                    railPosition = rail.getScrollX();
                    category = item.slug();
                    search = searchDraft.trim();
                    jumpToResults = true;
                    refresh();
                });

                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                        -1, dp(126));
                if (itemIndex > columnStart) tileParams.topMargin = dp(8);
                column.addView(tile, tileParams);
            }
        }

        // Posted because the rail has no width until it is laid out.
        if (railPosition > 0) rail.post(() -> rail.scrollTo(railPosition, 0));
        rail.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            // Only the newest rail writes the position; an old rail still scrolling after a
            // rebuild is ignored.
            if (categoryRail == rail) railPosition = x;
        });
    }

    /**
     * Adds a labelled spinner: the label is added after the spinner is created, linked as its
     * accessibility label, and the spinner follows it.
     */
    private Spinner filterChoice(LinearLayout parent, String label,
            List<String> choices, int selected) {
        Spinner control = new Spinner(this);
        control.setId(View.generateViewId());
        control.setMinimumHeight(dp(44));
        control.setPrompt(label);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        control.setAdapter(adapter); control.setSelection(selected);
        text(parent, label, 14, MUTED, true);
        parent.getChildAt(parent.getChildCount() - 1).setLabelFor(control.getId());
        parent.addView(control);
        return control;
    }

    /**
     * Holds a boolean once the user answers; absence means no choice yet, which addCatalogBanner
     * shows as a consent prompt.
     */
    private static final String PREF_CATALOG_AD_CONSENT = "catalog_ad_consent_v1";

    /**
     * Numeric field limited to 8 digits, so Integer.parseInt in showFilters cannot overflow; the
     * largest input, 99999999, still fails the 10 000 000 check.
     */
    private EditText priceField(LinearLayout root, String hint, String value) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        field.setTextSize(15);
        field.setHint(hint);
        field.setText(value);
        root.addView(field, new LinearLayout.LayoutParams(0, dp(50), 1));
        return field;
    }

    /**
     * Shows the filter dialog. Categories come from the last catalog answer, with built-in tiles
     * added when missing, after an empty "all" slug. Cities suggest from every city seen in
     * results. The positive button's listener is replaced after show so validation can keep the
     * dialog open: prices up to 10 000 000 and minimum not above maximum. Valid values are
     * committed together and the catalog reloads.
     */
    private void showFilters() {
        LinkedHashMap<String, String> cats = new LinkedHashMap<>();
        cats.put("", "Все категории");
        for (int index = 0; index < catalogCategories.length(); index++) {
            JSONObject cat = catalogCategories.optJSONObject(index);
            if (cat != null) cats.put(cat.optString("slug"), cat.optString("name"));
        }
        for (Category cat : CATEGORY_TILES) {
            if (!cat.slug().isEmpty()) cats.putIfAbsent(cat.slug(), cat.label());
        }
        final ArrayList<String> slugs = new ArrayList<>(cats.keySet());
        LinearLayout body = column();
        body.setPadding(dp(20), 0, dp(20), dp(8));
        Spinner categorySpinner = filterChoice(body, "Категория", new ArrayList<>(cats.values()), Math.max(0, slugs.indexOf(category)));
        AutoCompleteTextView city = new AutoCompleteTextView(this);
        city.setId(View.generateViewId());
        city.setTextSize(15);
        city.setSingleLine(true);
        city.setThreshold(1);
        city.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        city.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(catalogCities)));
        city.setHint("Любой город");
        city.setText(searchCity, false);
        text(body, "Город", 14, MUTED, true);
        body.getChildAt(body.getChildCount() - 1).setLabelFor(city.getId());
        body.addView(city, new LinearLayout.LayoutParams(-1, dp(48)));
        text(body, "Цена, ₽ / сутки", 14, MUTED, true);
        LinearLayout priceRow = new LinearLayout(this);
        body.addView(priceRow);
        final EditText min = priceField(priceRow, "От", minPrice);
        final EditText max = priceField(priceRow, "До", maxPrice);
        Spinner sorting = filterChoice(body, "Сортировка", Arrays.asList(SORT_LABELS), priceSort);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Фильтры").setView(scroll)
            .setNeutralButton("Сбросить", (d, which) -> resetSearch())
            .setNegativeButton("Закрыть", null).setPositiveButton("Показать", null).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String minValue = min.getText().toString();
            String maxValue = max.getText().toString();
            int parsedMin = minValue.isEmpty() ? 0 : Integer.parseInt(minValue);
            // An empty maximum counts as 10 000 000 for the comparison but is stored as an empty
            // string.
            int parsedMax = maxValue.isEmpty() ? 10_000_000 : Integer.parseInt(maxValue);
            if (parsedMin > 10_000_000) {
                min.setError("Цена должна быть не больше 10 000 000 ₽");
                return;
            }
            if (parsedMax > 10_000_000) {
                max.setError("Цена должна быть не больше 10 000 000 ₽");
                return;
            }
            // From 500 and to 300 marks the "to" field and keeps the dialog open.
            if (parsedMin > parsedMax) {
                max.setError("Цена «до» должна быть не ниже цены «от»");
                return;
            }
            category = slugs.get(categorySpinner.getSelectedItemPosition());
            searchCity = city.getText().toString().trim();
            minPrice = minValue;
            maxPrice = maxValue;
            priceSort = sorting.getSelectedItemPosition();
            search = searchDraft.trim();
            dialog.dismiss();
            jumpToResults = true;
            refresh();
        }));
        dialog.show();
    }

    /**
     * Draws listings two per row. saved selects the favorites catalog and skips listings no longer
     * in the favorites set; the catalog adds loading and failure states and an ad slot before the
     * row holding the fifth card. An odd count gets an invisible spacer so the last card keeps
     * half width.
     */
    private void showCatalog(boolean saved) {
        if (loading && !saved) {
            text(content, "Загружаем объявления…", 16, INK, false);
            return;
        }
        if (failed && !saved) {
            text(content, "Каталог временно недоступен.", 16, INK, false);
            action(content, "Повторить", this::refresh);
            return;
        }
        final int advertsPerCatalogAd = 4;
        JSONArray source = saved ? favoriteCatalog : listings;
        LinearLayout row = null;
        int shown = 0;
        for (int index = 0; index < source.length(); index++) {
            JSONObject listing = source.optJSONObject(index);
            if (listing == null) continue;
            if (saved && !favorites.contains(listing.optString("publicId"))) continue;
            if (shown % 2 == 0) {
                // shown is 4 at the start of the third row, so the slot follows the first two
                // rows; four or fewer listings get no slot.
                if (!saved && shown == advertsPerCatalogAd) addCatalogBanner();
                row = new LinearLayout(this);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.bottomMargin = dp(9);
                content.addView(row, rowParams);
            }
            showCard(row, listing, shown % 2 == 1, saved);
            shown++;
        }
        if (shown % 2 == 1) {
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 0, 1);
            spacerParams.setMarginStart(dp(9));
            row.addView(new View(this), spacerParams);
        }
        if (shown == 0) {
            text(content, saved ? "Сохранённые объявления сейчас недоступны." : "Объявления не найдены.", 16, INK, false);
        }
    }

    /**
     * Builds a catalog card with a square cover, an optional favorite button, price, two-line
     * title and city; tapping the card opens the listing.
     */
    private void showCard(LinearLayout row, JSONObject listing, boolean second, boolean saved) {
        LinearLayout card = column();
        card.setBackground(surface(13, 0xffffffff));
        card.setClipToOutline(true);
        card.setForeground(new RippleDrawable(ColorStateList.valueOf(0x161457ff), null, surface(13, 0xffffffff)));
        card.setFocusable(true);
        card.setContentDescription("Открыть объявление: " + listing.optString("title"));
        card.setOnClickListener(view -> openListing(listing));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1);
        if (second) cardParams.setMarginStart(dp(9));
        row.addView(card, cardParams);

        // Square media area: height follows the measured width
        FrameLayout media = new FrameLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int width = MeasureSpec.getSize(widthSpec);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
            }
        };
        media.setBackgroundColor(0xffe9eef5);
        card.addView(media, new LinearLayout.LayoutParams(-1, -2));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        media.addView(image, new FrameLayout.LayoutParams(-1, -1));
        loadCover(image, listing);

        String id = listing.optString("publicId");
        if (!id.isEmpty()) {
            ImageButton heart = new ImageButton(this);
            heart.setElevation(dp(2));
            heart.setBackground(pressable(surface(24, 0xffffffff), SECONDARY_RIPPLE, 24));
            updateFavoriteButton(heart, id);
            FrameLayout.LayoutParams favParams = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END);
            favParams.setMargins(0, dp(4), dp(4), 0);
            media.addView(heart, favParams);
            // In the favorites view un-saving re-renders so the card disappears; elsewhere only
            // the heart changes.
            heart.setOnClickListener(view -> {
                toggleFavorite(id);
                if (saved) render();
                else updateFavoriteButton(heart, id);
            });
        }

        LinearLayout content = column();
        content.setPadding(dp(9), dp(7), dp(9), dp(10));
        card.addView(content);
        cardLabel(content, price(listing), 17, INK, true, 1);
        TextView title = cardLabel(content, listing.optString("title"), 15, INK, false, 2);
        title.setMinLines(2);
        cardLabel(content, listing.optString("city"), 13, MUTED, false, 1);
    }

    private TextView cardLabel(LinearLayout parent, String value, int sp, int color, boolean bold, int maxLines) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setMaxLines(maxLines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(view);
        return view;
    }

    /**
     * Reflects the favorites set on a heart button: filled red icon and a remove label when saved.
     */
    private void updateFavoriteButton(ImageButton button, String id) {
        boolean saved = favorites.contains(id);
        button.setImageResource(saved ? R.drawable.favorite_filled : R.drawable.nav_saved);
        button.setColorFilter(saved ? 0xffd51e2d : INK);
        button.setContentDescription(saved ? "Убрать из избранного" : "В избранное");
        button.setSelected(saved);
    }

    /**
     * Set.remove returns false when the id was absent, which then adds it, so one call toggles. A
     * copy is written because the preference set must not be modified in place.
     */
    private void toggleFavorite(String id) {
        if (!favorites.remove(id)) favorites.add(id);
        getPreferences(MODE_PRIVATE).edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
    }

    /**
     * The generation bump invalidates any posted or pending banner load before the current banner
     * is destroyed.
     */
    private void clearCatalogBanner() {
        catalogAdGeneration++;
        if (catalogBanner == null) return;
        catalogBanner.destroy();
        catalogBanner = null;
    }

    /**
     * Fills an ad slot in the catalog. No slot appears for an empty unit id or one starting with
     * "demo-". Without a stored choice the slot asks for consent; a stored refusal shows only a
     * settings button. With consent, loading waits for layout so the slot's width is known, and
     * stops if the slot was replaced or the generation changed.
     */
    private void addCatalogBanner() {
        String unitId = getString(R.string.catalog_ad_unit);
        if (unitId.isEmpty() || unitId.startsWith("demo-")) return;
        LinearLayout adSlot = column();
        content.addView(adSlot);
        if (!getPreferences(MODE_PRIVATE).contains(PREF_CATALOG_AD_CONSENT)) {
            text(adSlot, "Реклама в каталоге", 16, INK, true);
            text(adSlot, "Реклама Яндекса помогает поддерживать Впрокат. Разрешить обработку сведений об устройстве и показ рекламы? Выбор можно изменить в настройках рекламы.", 14, MUTED, false);
            action(adSlot, "Разрешить рекламу", () -> setAdvertisingAllowed(true));
            action(adSlot, "Не сейчас", () -> setAdvertisingAllowed(false));
            action(adSlot, "О рекламных технологиях", () -> openWebsite("/politika-cookie"));
            return;
        }
        if (!getPreferences(MODE_PRIVATE).getBoolean(PREF_CATALOG_AD_CONSENT, false)) {
            action(adSlot, "Настройки рекламы", this::showAdvertisingSettings);
            return;
        }
        int generation = catalogAdGeneration;
        adSlot.post(() -> {
            if (!catalogAdAllowed(adSlot, generation) || adSlot.getWidth() == 0) return;
            loadCatalogBanner(adSlot, unitId, generation);
        });
    }

    /**
     * Stores the ad choice, drops the current banner and rebuilds the screen; on refusal the ad
     * SDK is told consent is withdrawn.
     */
    void setAdvertisingAllowed(boolean allowed) {
        getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_CATALOG_AD_CONSENT, allowed).apply();
        clearCatalogBanner();
        if (!allowed) YandexAds.setUserConsent(false);
        render();
    }

    private void showAdvertisingSettings() {
        new AlertDialog.Builder(this).setTitle("Реклама в каталоге")
            .setMessage("После разрешения Яндекс получает сведения об устройстве и рекламных показах. Данные профиля и документов в параметры баннера не передаются. Можно пользоваться приложением без рекламы.")
            .setPositiveButton("Разрешить", (dialog, which) -> setAdvertisingAllowed(true))
            .setNegativeButton("Отключить", (dialog, which) -> setAdvertisingAllowed(false))
            .setNeutralButton("Политика cookie", (dialog, which) -> openWebsite("/politika-cookie"))
            .show();
    }

    /**
     * A banner step may continue only while the activity lives, the slot is attached, no newer
     * render started and consent is still stored.
     */
    boolean catalogAdAllowed(View adSlot, int generation) {
        return !isDestroyed() && adSlot.isAttachedToWindow() && generation == catalogAdGeneration
            && getPreferences(MODE_PRIVATE).getBoolean(PREF_CATALOG_AD_CONSENT, false);
    }

    /**
     * Sets consent and turns off location tracking before initializing the ad SDK, then checks
     * again in the callback. The banner is added hidden and shown only when loaded and still
     * allowed; a failed load keeps it hidden. Its size is an inline banner as wide as the slot and
     * up to 180 dp high.
     */
    void loadCatalogBanner(LinearLayout adSlot, String unitId, int generation) {
        YandexAds.setUserConsent(true);
        YandexAds.setLocationTracking(false);
        YandexAds.initialize(getApplicationContext(), () -> {
            if (!catalogAdAllowed(adSlot, generation)) return;
            // Slot pixels divided by density give dp: 1080 px at density 3 gives 360.
            int widthDp = (int) (adSlot.getWidth() / getResources().getDisplayMetrics().density);
            BannerAdView banner = new BannerAdView(this);
            catalogBanner = banner;
            text(adSlot, "Реклама", 12, MUTED, false);
            adSlot.addView(banner);
            adSlot.setVisibility(View.GONE);
            banner.setBannerAdEventListener(new BannerAdEventListener() {
                @Override public void onAdLoaded() {
                    if (catalogBanner == banner && catalogAdAllowed(adSlot, generation)) adSlot.setVisibility(View.VISIBLE);
                }
                @Override public void onAdFailedToLoad(AdRequestError error) {
                    if (catalogBanner == banner) adSlot.setVisibility(View.GONE);
                }
                @Override public void onAdClicked() {}
                @Override public void onImpression(ImpressionData data) {}
            });
            banner.setAdSize(BannerAdSize.inline(this, widthDp, 180));
            banner.loadAd(new AdRequest.Builder(unitId).build());
        });
    }

    /**
     * Draws the listing page: gallery, title, price, city, rent and message buttons, favorite
     * toggle, description and recommendations. The gallery is three quarters of the width less 24
     * dp, capped at 290: a 360 dp screen gives 336 × 0.75 = 252 dp. Renting is offered when the
     * minimum rental is at most 30 days, the dialog's upper limit; messaging needs a signed-in
     * user.
     */
    private void showListing() {
        action(content, tab == 1 ? "← В избранное" : "← К поиску", () -> {
            selected = null;
            render();
        });
        LinearLayout gallery = column();
        gallery.setBackground(surface(18, 0xffffffff));
        gallery.setClipToOutline(true);
        LinearLayout.LayoutParams galleryParams = new LinearLayout.LayoutParams(-1, -2);
        galleryParams.topMargin = dp(8);
        galleryParams.bottomMargin = dp(12);
        content.addView(gallery, galleryParams);

        int screenWidth = getResources().getConfiguration().screenWidthDp;
        int availableWidth = screenWidth - 24;
        publicGallery = column();
        publicGalleryHeight = Math.max(1, Math.min(290, Math.round(availableWidth * 3f / 4f)));
        gallery.addView(publicGallery, new LinearLayout.LayoutParams(-1, -2));
        renderPublicGallery();

        LinearLayout actions = column();
        actions.setPadding(dp(14), dp(10), dp(14), dp(12));
        gallery.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        text(actions, selected.optString("title"), 26, INK, true);
        text(actions, price(selected), 22, BLUE, true);
        String city = selected.optString("city", "");
        if (!city.trim().isEmpty()) text(actions, city, 15, MUTED, false);
        String slug = selected.optString("slug");
        if (!slug.isEmpty()) {
            // A missing or smaller value becomes 1 day.
            int minimumDays = Math.max(1, selected.optInt("minRentalDays", 1));
            if (minimumDays <= 30) action(actions, "Арендовать", true, () -> new RentalDatesDialog(slug, minimumDays).show());
            action(actions, "Написать владельцу", () -> {
                if (session == null) {
                    tab = 3; selected = null; render(); return;
                }
                openChat(selected.optString("slug"), selected.optString("title"), false);
            });
        }
        String publicId = selected.optString("publicId");
        if (!publicId.isEmpty()) action(actions, favorites.contains(publicId) ? "Убрать из избранного" : "В избранное", () -> { toggleFavorite(publicId); render(); });
        String description = selected.optString("description", "");
        if (!description.trim().isEmpty()) text(actions, description, 16, INK, false);
        // Recommendations appear only when the loaded set belongs to this listing's slug.
        if (viewedSlug.equals(selected.optString("slug"))) showRecommendations("Похожее оборудование");
    }

    /**
     * Redraws the gallery at publicPhotoIndex: the photo at half size, a tap to open the full
     * viewer, and for several photos swipe handling, arrows and a counter. No paths shows a
     * placeholder. The viewer callback moves the gallery to the photo last viewed, but only if the
     * same listing and path list are still current.
     */
    private void renderPublicGallery() {
        if (publicGallery == null) return;
        publicGallery.removeAllViews();
        FrameLayout surface = new FrameLayout(this);
        surface.setBackgroundColor(0xffe9eef5);
        publicGallery.addView(surface, new LinearLayout.LayoutParams(-1, dp(publicGalleryHeight)));
        if (publicPhotoPaths.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Фото недоступны");
            empty.setTextColor(MUTED);
            surface.addView(empty, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            return;
        }
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // publicPhotoIndex is reset to 0 whenever the path list is replaced, so it stays inside
        // the list.
        String imagePath = publicPhotoPaths.get(publicPhotoIndex);
        image.setContentDescription("Открыть фото " + (publicPhotoIndex + 1) + " из " + publicPhotoPaths.size());
        image.setFocusable(true);
        surface.addView(image, new FrameLayout.LayoutParams(-1, -1));
        drawPublicPhoto(image, imagePath, 2);
        image.setOnClickListener((view) -> {
            Bitmap preview = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
            // Capture the listing and list identities now so the callback below can tell if either
            // was replaced while the viewer was open.
            JSONObject photoListing = selected;
            List<String> photoPaths = publicPhotoPaths;
            PhotoGalleryViewer viewer = new PhotoGalleryViewer(this, photoPaths, photoNetwork, (path) -> readPublicPhoto(path, 1), (index) -> {
                if (isDestroyed() || selected != photoListing || publicPhotoPaths != photoPaths || publicPhotoIndex == index) return;
                publicPhotoIndex = index;
                renderPublicGallery();
            });
            viewer.show(publicPhotoIndex, preview);
        });
        // A fling counts only when the horizontal move is at least 48 dp and larger than the
        // vertical one; a leftward swipe, negative dx, goes to the next photo.
        if (publicPhotoPaths.size() != 1) {
            GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) { return true; }
                @Override
                public boolean onSingleTapUp(MotionEvent event) { return image.performClick(); }
                @Override
                public boolean onFling(MotionEvent first, MotionEvent last, float velocityX, float velocityY) {
                    if (first == null) return false;
                    float dx = last.getX() - first.getX();
                    float dy = last.getY() - first.getY();
                    if (Math.abs(dx) < dp(48) || Math.abs(dx) <= Math.abs(dy)) return false;
                    changePublicPhoto(dx < 0 ? 1 : -1);
                    return true;
                }
            });
            image.setOnTouchListener((view, event) -> detector.onTouchEvent(event));
            LinearLayout arrows = new LinearLayout(this);
            arrows.setGravity(Gravity.CENTER_VERTICAL);
            arrows.setPadding(dp(8), 0, dp(8), 0);
            publicGallery.addView(arrows, new LinearLayout.LayoutParams(-1, -2));
            addGalleryArrow(arrows, "‹", "Предыдущее фото", -1, publicPhotoIndex > 0);
            TextView counter = new TextView(this);
            counter.setText((publicPhotoIndex + 1) + " / " + publicPhotoPaths.size());
            counter.setTextColor(MUTED);
            counter.setGravity(Gravity.CENTER);
            arrows.addView(counter, new LinearLayout.LayoutParams(0, dp(48), 1));
            addGalleryArrow(arrows, "›", "Следующее фото", 1, publicPhotoIndex + 1 < publicPhotoPaths.size());
        }
    }

    /**
     * Adds a previous or next arrow; a disabled arrow is greyed and ignores taps.
     */
    private void addGalleryArrow(LinearLayout controls, String label, String description, int direction, boolean enabled) {
        Button arrow = new Button(this, null, android.R.attr.borderlessButtonStyle);
        arrow.setText(label);
        arrow.setTextSize(28);
        arrow.setTextColor(enabled ? DARK_BLUE : 0xff9aa5b0);
        arrow.setPadding(0, 0, 0, 0);
        arrow.setContentDescription(description);
        arrow.setEnabled(enabled);
        arrow.setOnClickListener((view) -> changePublicPhoto(direction));
        controls.addView(arrow, new LinearLayout.LayoutParams(dp(52), dp(48)));
    }

    /**
     * Moves past either end are ignored, so index 0 with direction -1 does nothing.
     */
    private void changePublicPhoto(int direction) {
        int next = publicPhotoIndex + direction;
        if (next < 0 || next >= publicPhotoPaths.size()) return;
        publicPhotoIndex = next;
        renderPublicGallery();
    }

    /**
     * Draws a listing's cover when its URL is an accepted public path. Listing photo paths get
     * w=480 and decode at full size; other media paths decode at half size.
     */
    private void loadCover(ImageView cover, JSONObject listing) {
        String coverUrl = listing.optString("coverUrl", "");
        if (!isPublicPhotoPath(coverUrl)) return;
        // Listing photos can be resized by the server; other media is downsampled locally.
        boolean resizable = coverUrl.startsWith("/api/listing-photos/");
        drawPublicPhoto(cover,
                resizable ? Uri.parse(coverUrl).buildUpon().appendQueryParameter("w", "480").build().toString() : coverUrl,
                resizable ? 1 : 2);
    }

    /**
     * Only these two prefixes are fetched; any other coverUrl or src is ignored.
     */
    private boolean isPublicPhotoPath(String path) {
        return path.startsWith("/api/listing-photos/") || path.startsWith("/media/");
    }

    /**
     * Shows a cached bitmap at once, otherwise loads it on the photo executor and caches it under
     * the exact path, including any w query. It is set only if the view is still attached.
     */
    private void drawPublicPhoto(ImageView view, String path, int sampleSize) {
        Bitmap cached = covers.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        photoNetwork.execute(() -> {
            Bitmap bitmap = readPublicPhoto(path, sampleSize);
            if (bitmap == null) return;
            covers.put(path, bitmap);
            runOnUiThread(() -> {
                if (!isDestroyed() && view.isAttachedToWindow()) view.setImageBitmap(bitmap);
            });
        });
    }

    /**
     * Fetches a public image from the API host without a cookie; non-200 status, IO and runtime
     * errors give null.
     */
    private Bitmap readPublicPhoto(String path, int sampleSize) {
        HttpURLConnection connection = null;
        try {
            connection = mobileConnection(path);
            if (connection.getResponseCode() != 200) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException | RuntimeException error) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Opens a listing page. The cover is the only gallery photo until the full list arrives. The
     * slug is saved as the most recent listing, which onCreate uses for recommendations on the
     * next start. The request number lets the photo answer be ignored if another listing opened
     * meanwhile.
     */
    private void openListing(JSONObject listing) {
        selected = listing;
        publicPhotoPaths = new ArrayList<>();
        publicPhotoIndex = 0;
        int request = ++publicPhotoRequest;
        String coverUrl = listing.optString("coverUrl", "");
        if (isPublicPhotoPath(coverUrl)) publicPhotoPaths.add(coverUrl);
        String slug = listing.optString("slug");
        getPreferences(MODE_PRIVATE).edit().putString("recent:https://velvatra.ru", slug).apply();
        if (!slug.isEmpty()) loadPublicPhotoPaths(listing, slug, request);
        loadRecommendations(slug);
        render();
    }

    /**
     * Loads the listing's photo sources, keeping accepted public paths without duplicates; on any
     * error the cover-only gallery stays.
     */
    private void loadPublicPhotoPaths(JSONObject listing, String slug, int request) {
        photoNetwork.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = mobileConnection("/api/obyavleniya/" + Uri.encode(slug) + "/photos");
                if (connection.getResponseCode() != 200) return;
                List<String> paths = new ArrayList<>();
                JSONArray photos = readJsonResponse(connection).getJSONArray("photos");
                for (int index = 0; index < photos.length(); index++) {
                    JSONObject photo = photos.optJSONObject(index);
                    String path = photo == null ? "" : photo.optString("src");
                    if (isPublicPhotoPath(path) && !paths.contains(path)) paths.add(path);
                }
                runOnUiThread(() -> {
                    // Ignore answers for a listing that is no longer open.
                    if (isDestroyed() || selected != listing || publicPhotoRequest != request) return;
                    publicPhotoPaths = paths;
                    publicPhotoIndex = 0;
                    renderPublicGallery();
                });
            } catch (IOException | JSONException ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Adds a heading and a horizontal strip of recommendation cards, nothing when none are loaded;
     * the heading is marked as an accessibility heading on API 28 and later.
     */
    private void showRecommendations(String heading) {
        if (recommendations.length() == 0) return;
        text(content, heading, 17, INK, true);
        if (Build.VERSION.SDK_INT >= 28) content.getChildAt(content.getChildCount() - 1).setAccessibilityHeading(true);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
        scrollParams.topMargin = dp(3); scrollParams.bottomMargin = dp(10);
        content.addView(scroll, scrollParams);
        LinearLayout strip = new LinearLayout(this);
        scroll.addView(strip, new FrameLayout.LayoutParams(-2, -2));
        for (int index = 0; index < recommendations.length(); index++) {
            JSONObject item = recommendations.optJSONObject(index);
            if (item == null) continue;
            LinearLayout card = new LinearLayout(this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(7), dp(7), dp(9), dp(7));
            card.setBackground(pressable(surface(12, 0xffffffff), SECONDARY_RIPPLE, 12));
            card.setFocusable(true);
            card.setContentDescription("Открыть объявление: " + item.optString("title") + ", " + price(item));
            card.setOnClickListener((view) -> openListing(item));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(224), -2);
            if (strip.getChildCount() > 0) cardParams.setMarginStart(dp(8));
            strip.addView(card, cardParams);
            ImageView cover = new ImageView(this);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackground(surface(8, 0xffe9eef5));
            cover.setClipToOutline(true);
            cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(cover, new LinearLayout.LayoutParams(dp(62), dp(58)));
            loadCover(cover, item);
            LinearLayout labels = column();
            LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(0, -2, 1);
            labelsParams.setMarginStart(dp(9));
            card.addView(labels, labelsParams);
            cardLabel(labels, item.optString("title"), 13, INK, false, 2).setMinLines(2);
            cardLabel(labels, price(item), 13, INK, true, 1);
        }
    }

    /**
     * Loads recommendations for a slug. viewedSlug records which slug was asked for, so an answer
     * for an older one is dropped. The list is cleared at once and an empty slug loads nothing.
     * The screen redraws only where they would show: a listing page, or the unfiltered search tab
     * after the catalog loaded.
     */
    private void loadRecommendations(String slug) {
        viewedSlug = slug;
        recommendations = new JSONArray();
        if (slug.isEmpty()) return;
        network.execute(() -> {
            try {
                HttpURLConnection connection = mobileConnection("/api/obyavleniya/recommendations?slug=" + Uri.encode(slug));
                JSONArray result;
                try {
                    result = readCatalog(connection);
                } finally { connection.disconnect(); }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !slug.equals(viewedSlug)) {
                        return;
                    }
                    recommendations = result;
                    boolean searchOpen = tab == 0 && !loading && searchDraft.isEmpty() && category.isEmpty() && searchCity.isEmpty()
                            && minPrice.isEmpty() && maxPrice.isEmpty() && priceSort == 0;
                    if (chatKey == null && !listingForm && (selected != null || searchOpen)) render();
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Listing chat by default; order chats call the longer form with true.
     */
    private void openChat(String slug, String title, boolean load) { openChat(slug, title, load, false); }

    /**
     * Opens a conversation: the version bump invalidates requests for the previous chat, and
     * draft, error and messages start empty.
     */
    private void openChat(String slug, String title, boolean load, boolean order) {
        if (slug.isEmpty()) return;
        chatVersion++;
        chatKey = slug; chatTitle = title; orderChat = order; chatDraft = ""; chatError = null; chatBusy = false;
        chatMessages = new JSONArray();
        // With load, the chat is loaded through updateChat with no message text. Otherwise it is
        // only rendered.
        if (load) updateChat(null); else render();
    }

    /**
     * Draws the chat: a back label matching where it was opened from, bubbles aligned by whether
     * sender_id equals the account id, any error, and the input with a send button. While busy
     * only a progress line follows the messages. Order chats and keys starting with "D-" also get
     * a reload button. After drawing, the view scrolls to the end unless the chat closed or the
     * screen was replaced.
     */
    private void showChat() {
        String back = rentalNotificationsOpen ? "← К уведомлениям" : rentalsOpen ? "← К арендам" : (selected == null ? "← К сообщениям" : "← К объявлению");
        action(content, back, this::closeChat);
        text(content, chatTitle, 24, INK, true);
        if (orderChat) text(content, "Заказ № " + chatKey, 14, MUTED, false);
        for (int index = 0; index < chatMessages.length(); index++) {
            JSONObject message = chatMessages.optJSONObject(index);
            if (message == null) continue;
            boolean mine = message.optString("sender_id").equals(accountId);
            LinearLayout bubble = column();
            bubble.setBackground(surface(14, mine ? 0xffe8efff : 0xffffffff));
            bubble.setPadding(dp(12), dp(4), dp(12), dp(4));
            LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(-2, -2);
            bubbleParams.gravity = mine ? Gravity.END : Gravity.START;
            bubbleParams.setMarginStart(mine ? dp(44) : 0); bubbleParams.setMarginEnd(mine ? 0 : dp(44));
            bubbleParams.topMargin = dp(6); content.addView(bubble, bubbleParams);
            text(bubble, mine ? "Вы" : "Собеседник", 13, mine ? DARK_BLUE : MUTED, true);
            text(bubble, message.optString("body"), 16, INK, false);
        }
        if (chatError != null) text(content, chatError, 15, INK, false);
        if (chatBusy) {
            text(content, "Обновляем переписку…", 15, INK, false);
            return;
        }
        EditText input = new EditText(this);
        input.setHint("Сообщение");
        input.setText(chatDraft); input.setTextColor(INK); input.setHintTextColor(MUTED);
        input.setTextSize(16);
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setMinHeight(dp(48));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setBackground(fieldBackground());
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, -2);
        inputParams.topMargin = dp(12); content.addView(input, inputParams);
        action(content, "Отправить", true, () -> {
            chatDraft = input.getText().toString();
            if (!chatDraft.trim().isEmpty()) updateChat(chatDraft.trim());
        });
        // The reload button copies the typed text into chatDraft first, so the redraw after
        // reloading does not lose it.
        if (orderChat || chatKey.startsWith("D-")) action(content, "Обновить", () -> { chatDraft = input.getText().toString(); updateChat(null); });
        if (chatMessages.length() > 0) {
            ScrollView chatScroller = scroller;
            LinearLayout chatContent = content;
            scroller.post(() -> {
                if (chatScroller == scroller && chatKey != null) chatScroller.scrollTo(0, chatContent.getHeight());
            });
        }
    }

    /**
     * Leaves the chat. An order page that opened it is shown again if it belongs to the current
     * session; otherwise a chat from the account list reloads that list, and a chat from a listing
     * returns to it.
     */
    private void closeChat() {
        chatKey = null;
        // Any send/reload that returns after closing is stale and must not
        // update the closed chat view.
        chatVersion++;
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

    /**
     * Back order: top overlay page, chat, rental screens, listings list, listing form, listing
     * page, storefront return, then the search tab; only from the search tab does system back run.
     */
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
        if (tab != 0) { tab = 0; pendingBooking = null; publishAfterLogin = false; render(); return; }
        super.onBackPressed();
    }

    /**
     * Sends a message when body is not null, then reloads the full thread; chatBusy allows one
     * request at a time. The answer is dropped if the session or chat version changed. A 401 signs
     * out and goes to the login tab. A listing chat may take the returned thread key. If sending
     * worked but reloading failed, the sent message is appended and an error shown.
     */
    private void updateChat(String body) {
        String expectedSession = session;
        String expectedKey = chatKey;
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
                    if (!expectedOrderChat) nextKey = response.getString("threadKey");
                    sent = response.getJSONObject("message");
                }
                // Reload the full message list.
                messages = accountRequest(chatPath(nextKey, expectedOrderChat), expectedSession, false)
                        .getJSONArray("messages");
            } catch (SessionExpired error) { expired = true; }
            catch (Exception error) { /* Reported on the UI thread through the missing results. */ }
            boolean expiredFinal = expired; String keyFinal = nextKey; JSONArray messagesFinal = messages; JSONObject sentFinal = sent; runOnUiThread(() -> {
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
                    if (sentFinal != null) chatMessages.put(sentFinal);
                    // A failed send keeps the draft and reports that sending could not be
                    // confirmed; a send that worked followed by a failed reload reports that the
                    // thread could not be refreshed.
                    chatError = body != null && sentFinal == null
                            ? "Не удалось подтвердить отправку. Проверьте переписку." : "Не удалось обновить переписку.";
                }
                render();
            });
        });
    }

    /**
     * Order chats use the order message endpoint and listing chats the listing message endpoint;
     * the key is URL-encoded in both.
     */
    private String chatPath(String threadKey, boolean order) {
        String id = Uri.encode(threadKey);
        return order ? "/api/orders/" + id + "/messages" : "/api/listing-messages/" + id;
    }

    /**
     * A missing price shows a dash before the per-day suffix.
     */
    private String price(JSONObject listing) {
        return listing.optString("pricePerDay", "—") + " ₽ / сутки";
    }

    /**
     * Reloads the catalog with the current query, filters and sort, up to 100 listings; empty
     * filters are still sent as empty parameters. The version drops answers from older searches,
     * and any failure reports null to finishLoading.
     */
    private void refresh() {
        int version = ++searchVersion;
        String url = new Uri.Builder().path("/api/obyavleniya").appendQueryParameter("limit", "100").appendQueryParameter("q", search)
                .appendQueryParameter("city", searchCity).appendQueryParameter("category", category)
                .appendQueryParameter("min", minPrice).appendQueryParameter("max", maxPrice).appendQueryParameter("order", SORT_VALUES[priceSort]).build().toString();
        loading = true; failed = false; render();
        network.execute(() -> { HttpURLConnection connection = null; try { connection = mobileConnection(url); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); JSONObject json = readJsonResponse(connection);
                JSONArray result = json.getJSONArray("listings"); JSONArray categoryResult = json.optJSONArray("categories"); runOnUiThread(() -> finishLoading(version, result, categoryResult)); } catch (Exception error) { runOnUiThread(() -> finishLoading(version, null, null)); } finally { if (connection != null) connection.disconnect(); } });
    }

    /**
     * Applies a catalog answer if it is the newest. Cities from results accumulate in a sorted set
     * used for filter suggestions. The screen redraws only when the search tab is visible without
     * a listing, chat or form on top.
     */
    private void finishLoading(int version, JSONArray result, JSONArray categories) {
        if (isFinishing() || isDestroyed() || version != searchVersion) return;
        failed = result == null; loading = false;
        if (result != null) { listings = result;
            for (int i = 0; i < result.length(); i++) { JSONObject item = result.optJSONObject(i); if (item != null && !item.optString("city").isEmpty()) catalogCities.add(item.optString("city")); } }
        if (categories != null) catalogCategories = categories;
        if (tab == 0 && selected == null && chatKey == null && !listingForm) render();
    }

    /**
     * Returns the "listings" array; a response without it throws.
     */
    private JSONArray readCatalog(HttpURLConnection connection) throws Exception { return readJsonResponse(connection).getJSONArray("listings"); }

    private JSONObject readJsonResponse(HttpURLConnection connection) throws IOException, JSONException { try (InputStream input = connection.getInputStream()) { return readJson(input); } }

    /**
     * Reads the stream fully and parses one JSON object decoded as UTF-8.
     */
    JSONObject readJson(InputStream stream) throws IOException, JSONException { try (ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count); return new JSONObject(out.toString("UTF-8")); } }

    /**
     * Loads saved listings in sorted batches of 50 ids, combining results in order; 120 ids make
     * requests of 50, 50 and 20. Any failed batch fails the whole load. The answer applies only if
     * no newer load started and redraws only on the favorites tab.
     */
    private void loadFavorites() {
        int version = ++favoritesVersion;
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

    /**
     * Overlay page for one rental order. It captures the session and account when created, and
     * every action and refresh checks that session is still current. Decision buttons follow the
     * order's canDecide and canCancel flags, and all buttons are disabled while a decision is
     * being sent.
     */
    private final class RentalOrderPage {
        private final String publicId;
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

        /**
         * Registers itself as the active order page for state saving and refreshRentalParents; the
         * back action closes the page unless a decision is being sent.
         */
        void show() {
            activeRentalOrder = this;
            page = new NativePage(MainActivity.this, "Заявка № " + publicId, () -> {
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
            // The chat opens on the base screen, so the page closes first and chatReturnOrder lets
            // closeChat show it again.
            chat = action(body, "Переписка по заказу", () -> {
                page.close();
                chatReturnOrder = this;
                openChat(publicId, order.optString("title"), true, true);
            });
            boolean canDecide = order.optBoolean("canDecide");
            boolean canCancel = order.optBoolean("canCancel");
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
            // Added to orderActions so setBusy disables the workflow button too.
            orderActions.add(action(body, "Оформление аренды", true, this::openRentalWorkflow));
        }

        /**
         * Opens the rental workflow for this order; when it reports a change, the order refreshes
         * if the same session is still signed in.
         */
        private void openRentalWorkflow() {
            if (busy || cookie == null || !cookie.equals(session)) return;
            BooleanSupplier stillSignedIn = () -> cookie.equals(session);
            new RentalWorkflow(MainActivity.this, publicId, cookie, network, photoNetwork,
                    stillSignedIn, () -> {
                        if (cookie.equals(session)) refreshOrder();
                    }).show();
        }

        /**
         * Reloads the order from the full order list. If it is no longer listed, the page closes
         * and the account list reloads; otherwise the page redraws with fresh data. A failure only
         * shows a toast while the page is open.
         */
        private void refreshOrder() {
            if (!page.isOpen() || !cookie.equals(session)) return;
            network.execute(() -> {
                try {
                    JSONArray orders = accountRequest("/api/orders", cookie, false).getJSONArray("orders");
                    JSONObject match = null;
                    for (int index = 0; index < orders.length(); index++) {
                        if (publicId.equals(orders.getJSONObject(index).optString("publicId"))) {
                            match = orders.getJSONObject(index);
                        }
                    }
                    JSONObject found = match;
                    runOnUiThread(() -> {
                        if (!page.isOpen() || !cookie.equals(session)) return;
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
            if (busy || cookie == null || actor == null || !cookie.equals(session)) return;
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(rentalAction.label + "?")
                    .setMessage(rentalAction.confirmation)
                    .setNegativeButton("Назад", null)
                    .setPositiveButton(rentalAction.confirmLabel, (dialog, which) -> send(rentalAction))
                    .show();
        }

        /**
         * Sends accept, reject or cancel to the order's transitions endpoint. 200, 409 and 401
         * close the page and reload the list, a 409 also showing the server's message; other
         * answers keep the page open with the error, which defaults to a no-answer text.
         */
        private void send(RentalAction rentalAction) {
            if (busy) return;
            busy = true;
            setBusy(true);
            feedback.setTextColor(MUTED);
            feedback.setText("Сохраняем решение…");
            feedback.setVisibility(View.VISIBLE);
            String code = rentalAction.code;
            // Same actor, order and decision always give the same key, so a repeated request is not applied twice
            String idempotencyKey = UUID.nameUUIDFromBytes(("velvatra:order-decision:"
                    + actor + ":" + publicId + ":" + code).getBytes(StandardCharsets.UTF_8)).toString();
            network.execute(() -> {
                int status = 0;
                String message = "Не удалось получить ответ. Попробуйте ещё раз.";
                HttpURLConnection connection = null;
                try {
                    connection = mobileConnection("/api/orders/" + Uri.encode(publicId) + "/transitions");
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Origin", BuildConfig.API_ORIGIN);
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
                    // Answers arriving after the page closed or the session changed leave busy
                    // set, since the page is gone.
                    if (isDestroyed() || !cookie.equals(session) || !page.isOpen()) return;
                    busy = false;
                    setBusy(false);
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

        /**
         * Locks the chat, workflow and decision buttons and tells the page it is busy.
         */
        private void setBusy(boolean value) {
            chat.setEnabled(!value);
            for (Button button : orderActions) button.setEnabled(!value);
            page.busy(value);
        }
    }

    /**
     * Dialog for choosing a rental start date and length, checking availability and sending a
     * booking request. Each check gets a request number, and clearResult bumps it whenever the
     * inputs change, so an old answer is ignored. A successful check shows the booking form to
     * signed-in users and a sign-in button otherwise.
     */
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

        /**
         * start may be null for a fresh dialog; days fills the duration field.
         */
        RentalDatesDialog(String slug, int minimumDays, LocalDate start, int days) {
            this.slug = slug;
            this.minimumDays = minimumDays;
            this.start = start;
            initialDays = days;
        }

        /**
         * A fresh dialog starts with no date and the minimum number of days.
         */
        RentalDatesDialog(String slug, int minimumDays) {
            this(slug, minimumDays, null, minimumDays);
        }

        /**
         * Builds the dialog content and shows it. When a start date was given, as for a resumed
         * booking, availability is checked at once if the inputs are valid.
         */
        void show() {
            LinearLayout content = column();
            content.setPadding(dp(20), dp(8), dp(20), dp(12));
            ScrollView scroll = new ScrollView(MainActivity.this);
            scroll.addView(content);

            text(content, "Дата получения", 14, INK, true);
            pickDate = action(content, "Выбрать дату", () -> chooseDate());
            if (start != null) showStartDate();
            text(content, "Количество суток", 14, INK, true);
            duration = new EditText(MainActivity.this);
            duration.setId(View.generateViewId());
            View durationLabel = content.getChildAt(content.getChildCount() - 1);
            durationLabel.setLabelFor(duration.getId());
            duration.setInputType(InputType.TYPE_CLASS_NUMBER);
            duration.setSingleLine(true);
            // Two digits allow up to 99; canCheck enforces the 30-day limit.
            duration.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
            duration.setText(String.valueOf(initialDays));
            duration.setPadding(dp(12), 0, dp(12), 0);
            duration.setBackground(fieldBackground());
            content.addView(duration, new LinearLayout.LayoutParams(-1, dp(48)));
            text(content, "От " + minimumDays + " до 30 суток. Расчёт времени по Москве.", 13,
                    MUTED, false);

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
                    MUTED, false);
            action(bookingForm, "Правила сервиса",
                    () -> openWebsite("/pravila"));
            bookingConsent = new CheckBox(MainActivity.this);
            bookingConsent.setText("Принимаю правила сервиса и подтверждаю условия заявки");
            bookingConsent.setTextColor(INK);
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
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.show();
            if (start != null && canCheck()) requestAvailability();
        }

        /**
         * Saves the checked booking in pendingBooking, which state saving keeps, then closes the
         * dialog and shows the login tab. After an interactive login resumeAccountAction reopens
         * the dialog with these values.
         */
        private void signInForBooking() {
            if (!datesAvailable || !canCheck()) return;
            try {
                pendingBooking = new JSONObject()
                        .put("slug", slug)
                        .put("minimum", minimumDays)
                        .put("start", start.toString())
                        .put("days", days());
            } catch (JSONException error) {
                // The keys are literals and the values plain, so this exception is not expected;
                // it is rethrown unchecked.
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
            // At 09:59 Moscow time today is still allowed; from 10:00 the earliest date is
            // tomorrow.
            ZonedDateTime nowMoscow = ZonedDateTime.now(moscow);
            boolean beforeTodayCutoff = nowMoscow.toLocalTime().isBefore(LocalTime.of(10, 0));
            LocalDate today = nowMoscow.toLocalDate();
            return beforeTodayCutoff ? today : today.plusDays(1);
        }

        /**
         * Opens a date picker at the chosen date or the earliest allowed one. The minimum is the
         * start of that date in the device's own time zone. Picking a date updates the button
         * label and clears any previous check.
         */
        private void chooseDate() {
            LocalDate earliest = earliestDate();
            LocalDate initial = start != null && !start.isBefore(earliest) ? start : earliest;
            DatePickerDialog picker = new DatePickerDialog(MainActivity.this,
                    (view, year, month, day) -> {
                        // DatePicker months are 0-based, so 0 means January. The initial month below
                        // subtracts one for the same reason.
                        start = LocalDate.of(year, month + 1, day);
                        showStartDate();
                        clearResult();
                    },
                    initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
            picker.getDatePicker().setMinDate(earliest.atStartOfDay(ZoneId.systemDefault())
                    .toInstant().toEpochMilli());
            picker.show();
        }

        private void showStartDate() {
            String value = dateLabel.format(start);
            pickDate.setText(value);
            pickDate.setContentDescription("Дата получения, " + value);
        }

        /**
         * Empty or non-numeric input gives 0, which fails canCheck.
         */
        private int days() {
            try {
                return Integer.parseInt(duration.getText().toString());
            } catch (NumberFormatException error) {
                return 0;
            }
        }

        /**
         * Valid when a date is chosen, not earlier than the earliest date, and days are between
         * the listing minimum and 30.
         */
        private boolean canCheck() {
            int value = days();
            return start != null && !start.isBefore(earliestDate())
                    && value >= minimumDays && value <= 30;
        }

        private void setCheckEnabled(boolean value) {
            check.setEnabled(value);
            check.setAlpha(value ? 1 : 0.55f);
        }

        /**
         * Hides the result and booking controls after any input change. requestId++ makes running
         * checks stale, and dropping bookingKey gives different dates a new key.
         */
        private void clearResult() {
            requestId++;
            bookingKey = null;
            result.setVisibility(View.GONE);
            hideCheckout();
            check.setText("Проверить даты");
            setCheckEnabled(canCheck());
        }

        /**
         * Resets booking controls, including the consent box, and brings back the check button.
         */
        private void hideCheckout() {
            datesAvailable = false;
            loginToBook.setVisibility(View.GONE);
            bookingForm.setVisibility(View.GONE);
            bookingConsent.setChecked(false);
            submitFeedback.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
        }

        private void updateSubmit() {
            boolean canSubmit = bookingConsent.isChecked() && !submitting;
            submit.setEnabled(canSubmit);
            submit.setAlpha(canSubmit ? 1F : 0.55f);
        }

    
        /**
         * Sends the booking request. The key is made once per checked set of dates, so a retry
         * after a failed or unanswered send reuses it. 200 or 201 with an order id closes the
         * dialog and offers the rentals list. A 401 closes it and opens rentals. A
         * profile_required code offers the profile editor. Other outcomes show the server error or
         * a default message in the dialog.
         */
        private void submitBooking() {
            if (submitting || !datesAvailable || !bookingConsent.isChecked() || !canCheck()) return;
            String sessionCookie = session;
            if (sessionCookie == null) return;
            LocalDate requestedStart = start;
            int requestedDays = days();
            if (bookingKey == null) bookingKey = UUID.randomUUID().toString();
            String requestKey = bookingKey;
            setSubmitting(true);
            showSubmitFeedback("Отправляем заявку…", MUTED);
            network.execute(() -> {
                String orderId = null;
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
                            // A blank order id counts as no order, so the message path is taken.
                            String received = readJsonResponse(connection).getString("order");
                            if (!received.isBlank()) orderId = received;
                        } else {
                            try (InputStream errorStream = connection.getErrorStream()) {
                                if (errorStream != null) {
                                    JSONObject error = readJson(errorStream);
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
                    // The answer is ignored if the dialog closed or the session changed.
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
                    if (finalStatus == 401) {
                        dialog.dismiss();
                        openRentals();
                        return;
                    }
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

        /**
         * While sending, the dialog cannot be cancelled, and the inputs and close button are
         * disabled.
         */
        private void setSubmitting(boolean value) {
            submitting = value;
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

        /**
         * Checks availability for the chosen dates on the network thread. Invalid inputs only
         * clear the result. A free period shows pickup and return times in Moscow time and the
         * rental price; a busy one asks for other dates. Non-200 status, parse or date errors show
         * a retry message.
         */
        private void requestAvailability() {
            if (!canCheck()) {
                clearResult();
                return;
            }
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
                        if (connection.getResponseCode() != 200) throw new IOException();
                        JSONObject response = readJsonResponse(connection);
                        boolean free = response.getBoolean("available");
                        String bookedStart = timeLabel.format(Instant.parse(response.getString("start")));
                        String bookedEnd = timeLabel.format(Instant.parse(response.getString("end")));
                        if (free) {
                            message = "Даты свободны на момент проверки\n"
                                    + "Получение: " + bookedStart + " МСК\n"
                                    + "Возврат: " + bookedEnd + " МСК\n"
                                    + "Аренда за этот срок: "
                                    + NumberFormat.getIntegerInstance(russian).format(response.getLong("rental")) + " ₽";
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
                    // The success color is compared by value to choose the result background.
                    result.setBackground(surface(12, finalColor == -15310266 ? -1180685 : -4113));
                    result.setVisibility(View.VISIBLE);
                    check.setText("Проверить даты");
                    setCheckEnabled(canCheck());
                    datesAvailable = finalAvailable;
                    // canCheck is evaluated again because the earliest allowed date depends on the
                    // current Moscow time.
                    if (finalAvailable && canCheck()) {
                        check.setVisibility(View.GONE);
                        if (session == null) loginToBook.setVisibility(View.VISIBLE);
                        else bookingForm.setVisibility(View.VISIBLE);
                    }
                });
            });
        }
    }

    /**
     * code is sent to the server; label titles the button and dialog; confirmLabel is the dialog's
     * confirm button; confirmation is its message.
     */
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

    /**
     * Overlay page for platform admin tools. It captures the session when created; each request
     * reaches its callback only while the page is open and that session is current. load() pairs
     * with a code if one is given, then shows the overview, the pairing form, or the moderation
     * queue when startWithModeration is set.
     */
    private final class MobileAdminDialog {
        private static final String OPERATIONS = "/api/mobile/admin/operations";
        private static final String MODERATION = "/api/mobile/admin/moderation";
        private final String cookie = session;
        private NativePage page;
        private LinearLayout panel;
        private boolean startWithModeration;

        /**
         * Does nothing when created without a session.
         */
        void show(String code) {
            if (cookie == null) return;
            page = new NativePage(MainActivity.this, "Управление площадкой", () -> page.close());
            panel = page.body;
            load(code);
        }

        /**
         * With a code, the pairing request goes first; an unapproved code leads to the pairing
         * form with a rejection note. The overview is then fetched, and a missing overview also
         * leads to the pairing form. Any exception shows a retry button.
         */
        private void load(String code) {
            panel.removeAllViews(); text(panel, "Загружаем сводку…", 15, MUTED, false);
            network.execute(() -> {
                JSONObject data; boolean pairingRequired = false; boolean failed = false;
                try {
                    if (code != null) {
                        JSONObject approval = accountRequest("/api/mobile/admin", cookie, true, new JSONObject().put("code", code));
                        pairingRequired = !approval.optBoolean("approved");
                    }
                    data = pairingRequired ? null : accountRequest("/api/mobile/admin", cookie, false).optJSONObject("overview");
                } catch (Exception error) { data = null; failed = true; }
                boolean loadFailed = failed; JSONObject finalData = data; boolean needsCode = pairingRequired;
                runOnUiThread(() -> { if (!isDestroyed() && page.isOpen() && cookie.equals(session)) { panel.removeAllViews();
                    if (loadFailed) { text(panel, "Не удалось открыть сводку.", 15, INK, false); action(panel, "Повторить", () -> load(null)); }
                    else if (finalData == null) showPairing(needsCode);
                    else if (startWithModeration && finalData.optBoolean("can_moderate")) { startWithModeration = false; loadQueue(0, null); }
                    else showOverview(finalData);
                }});
            });
        }
    
        /**
         * Prefixes the moderation endpoint to the given query or empty path.
         */
        private void requestModeration(String path, JSONObject body, BiConsumer<JSONObject, String> callback) {
            requestAdmin(MODERATION + path, body, callback);
        }

        // Results reach the callback only while the page is open and the session has not changed.
        private void requestAdmin(String path, JSONObject body, BiConsumer<JSONObject, String> callback) {
            // A request with a body is POST, otherwise GET. The error text starts as the
            // session-expired message, which stays when SessionExpired is thrown; other
            // IOExceptions pass their message and any other failure gets a generic text. Success
            // leaves error null.
            network.execute(() -> {
                JSONObject data = null;
                String error = "Сессия истекла. Войдите заново.";
                try {
                    data = accountRequest(path, cookie, body != null, body);
                    error = null;
                } catch (SessionExpired ignored) {
                } catch (Exception exception) {
                    error = exception instanceof IOException && exception.getMessage() != null
                            ? exception.getMessage() : "Не удалось загрузить раздел управления.";
                }
                JSONObject result = data;
                String message = error;
                runOnUiThread(() -> {
                    if (!isDestroyed() && page.isOpen() && cookie.equals(session)) callback.accept(result, message);
                });
            });
        }

        /**
         * Shows a page of rentals or clients, stepping 25 per page. With clientId it shows that
         * client's card and rentals. The search box and attention checkbox reload from offset 0;
         * entries open a client or a rental, and the rental's back action returns to this same
         * page.
         */
        private void operationsList(String section, int offset, String query, boolean attentionOnly, String clientId) {
            panel.removeAllViews();
            text(panel, "Загружаем…", 15, MUTED, false);
            // Only the rentals list shows the attention checkbox, but the mode parameter is sent
            // whenever attentionOnly is true.
            String modeFilter = attentionOnly ? "&mode=attention" : "";
            String idFilter = clientId == null ? "" : "&id=" + Uri.encode(clientId);
            requestAdmin(OPERATIONS + "?section=" + section + "&offset=" + offset + "&q="
                    + Uri.encode(query) + modeFilter + idFilter, null, (data, error) -> {
                panel.removeAllViews();
                Runnable back = clientId == null ? () -> load(null) : () -> operationsList("clients", 0, query, false, null);
                action(panel, clientId == null ? "← Сводка" : "← К клиентам", back);
                if (error != null) {
                    text(panel, error, 15, INK, false);
                    action(panel, "Повторить", () -> operationsList(section, offset, query, attentionOnly, clientId));
                    return;
                }
                boolean clients = "clients".equals(section);
                if (clientId == null) {
                    text(panel, clients ? "Клиенты" : "Аренды", 22, INK, true);
                    EditText search = new EditText(MainActivity.this);
                    search.setSingleLine();
                    search.setText(query);
                    search.setHint(clients ? "Имя или город" : "Номер, вещь или участник");
                    search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    panel.addView(search, new LinearLayout.LayoutParams(-1, -2));
                    if (!clients) {
                        CheckBox attention = new CheckBox(MainActivity.this);
                        attention.setText("Требуют внимания");
                        attention.setChecked(attentionOnly);
                        attention.setOnCheckedChangeListener((button, checked) -> operationsList(section, 0,
                                search.getText().toString(), checked, null));
                        panel.addView(attention);
                    }
                    action(panel, "Найти", true, () -> operationsList(section, 0, search.getText().toString(), attentionOnly, null));
                } else {
                    JSONObject client = data.optJSONObject("client");
                    if (client != null) {
                        text(panel, client.optString("name"), 22, INK, true);
                        if (!client.isNull("city")) text(panel, client.optString("city"), 15, MUTED, false);
                        text(panel, client.optBoolean("registered") ? "Профиль заполнен" : "Профиль требует заполнения", 15, INK, false);
                        text(panel, "Аренды клиента", 18, INK, true);
                    }
                }
                JSONArray items = data.optJSONArray("items");
                if (items == null || items.length() == 0) text(panel, "По этим условиям ничего не найдено.", 15, MUTED, false);
                for (int count = 0; items != null && count < items.length(); count++) {
                    JSONObject item = items.optJSONObject(count);
                    if (item == null) continue;
                    String identifier = item.optString("id");
                    if (clients && clientId == null) {
                        action(panel, item.optString("name") + (item.isNull("city") ? "" : " · " + item.optString("city")),
                                () -> operationsList("clients", 0, query, false, identifier));
                    } else {
                        action(panel, item.optString("title") + "\n" + item.optString("label") + " · " + identifier,
                                () -> showOperationsRental(identifier, () -> operationsList(section, offset, query, attentionOnly, clientId)));
                    }
                }
                if (offset > 0) action(panel, "Предыдущая страница",
                        () -> operationsList(section, Math.max(0, offset - 25), query, attentionOnly, clientId));
                if (data.optBoolean("more")) action(panel, "Следующая страница",
                        () -> operationsList(section, offset + 25, query, attentionOnly, clientId));
            });
        }

        /**
         * Shows one rental with dates in Moscow time; a missing rental object leaves only the back
         * button.
         */
        private void showOperationsRental(String identifier, Runnable back) {
            panel.removeAllViews();
            text(panel, "Загружаем аренду…", 15, MUTED, false);
            requestAdmin(OPERATIONS + "?section=rentals&id=" + Uri.encode(identifier), null, (data, error) -> {
                panel.removeAllViews();
                action(panel, "← К списку", back);
                if (error != null) {
                    text(panel, error, 15, INK, false);
                    return;
                }
                JSONObject rental = data.optJSONObject("rental");
                if (rental == null) return;
                text(panel, rental.optString("title"), 22, INK, true);
                text(panel, "№ " + identifier + " · " + rental.optString("label"), 15, INK, false);
                text(panel, "Владелец: " + rental.optString("owner"), 15, INK, false);
                text(panel, "Арендатор: " + rental.optString("renter"), 15, INK, false);
                text(panel, "Город: " + rental.optString("city"), 15, INK, false);
                text(panel, "Начало: " + operationDate(rental.optString("startsAt")), 15, INK, false);
                text(panel, "Возврат: " + operationDate(rental.optString("endsAt")), 15, INK, false);
                text(panel, "Срок: " + rental.optInt("days") + " сут.", 15, INK, false);
                text(panel, "Итого: " + rental.optInt("total") + " ₽", 15, INK, false);
            });
        }

        /**
         * Draws the manual pairing form. The code must be 12 hex characters; a valid one goes
         * through load(). Tapping the field requests focus and shows the keyboard after a post.
         */
        private void showPairing(boolean rejectedCode) {
            text(panel, "Подключить телефон", 20, INK, true);
            text(panel, "На компьютере откройте админку «Впрокат» → «Подключить телефон к админке». Наведите камеру телефона на QR-код и откройте приложение по ссылке. Или введите код ниже.", 15, MUTED, false);
            text(panel, "Код доступа", 14, INK, true);
            EditText manualCode = new EditText(MainActivity.this);
            manualCode.setId(View.generateViewId());
            panel.getChildAt(panel.getChildCount() - 1).setLabelFor(manualCode.getId());
            manualCode.setSingleLine(true);
            manualCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            manualCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            manualCode.setPadding(dp(12), dp(10), dp(12), dp(10));
            manualCode.setBackground(fieldBackground());
            panel.addView(manualCode, new LinearLayout.LayoutParams(-1, -2));
            manualCode.setFocusableInTouchMode(true);
            manualCode.setOnClickListener(focused -> {
                manualCode.requestFocus();
                manualCode.post(() -> getSystemService(InputMethodManager.class).showSoftInput(manualCode,
                        InputMethodManager.SHOW_IMPLICIT));
            });
            if (rejectedCode) text(panel, "Код не подошёл. Получите новый в админке.", 14, 0xff922c31, false);
            action(panel, "Подключить", true, () -> {
                String code = manualCode.getText().toString().trim();
                if (!code.matches("[a-fA-F0-9]{12}")) { manualCode.setError("Нужен код из 12 символов"); return; }
                getSystemService(InputMethodManager.class).hideSoftInputFromWindow(manualCode.getWindowToken(), 0);
                load(code);
            });
        }

        /**
         * Draws the overview: the moderation queue or an offer to pair moderation, management
         * sections or an offer to pair them, then the platform counters. It also refreshes the
         * in-app notice counts.
         */
        private void showOverview(final JSONObject data) {
            page.title("Управление площадкой");
            page.backAction(() -> page.close());
            refreshInAppNotices();
            final int moderation = data.optInt("moderation");
            if (data.optBoolean("can_moderate")) action(panel, "Очередь модерации · " + moderation,
                    true, () -> loadQueue(0, null));
            else action(panel, "Подключить модерацию", true, () -> { panel.removeAllViews();
                action(panel, "← Сводка", () -> load(null));
                text(panel, "При получении кода отметьте «Разрешить проверять и модерировать объявления».", 15, INK, false);
                showPairing(false); });
            if (data.optBoolean("can_manage")) {
                action(panel, "Поддержка · " + data.optInt("support"), () -> new MobileSupport(MainActivity.this, cookie, true, null,
                        network, photoNetwork, () -> cookie.equals(session)).show());
                action(panel, "Аренды", () -> operationsList("rentals", 0, "", true, null));
                action(panel, "Клиенты", () -> operationsList("clients", 0, "", false, null));
                action(panel, "ПВЗ и витрины", () -> new AdminStorefronts(MainActivity.this, cookie, network,
                        () -> cookie.equals(session)).show());
                action(panel, "Регистрации и заявки", () -> showOperationsAnalytics(7));
            } else {
                action(panel, "Подключить работу с клиентами", () -> { panel.removeAllViews();
                    action(panel, "← Сводка", () -> load(null));
                    text(panel, "При получении кода отметьте «Разрешить работу с клиентами, арендой и поддержкой».", 15, INK, false);
                    showPairing(false); });
            }
            text(panel, "Сводка площадки", 20, INK, true);
            text(panel, "Сегодня и за последние 7 дней по Москве", 14, MUTED, false);
            // Each pair is a response key and its label; a missing key shows 0.
            final String[][] metrics = {{"today", "Новые аккаунты сегодня"}, {"week", "Новые аккаунты за 7 дней"},
                    {"active", "Активные аккаунты с заполненным профилем"}, {"requests", "Заявки на аренду сегодня"},
                    {"moderation", "Объявления на модерации"}, {"support", "Открытые обращения в поддержку"}};
            for (String[] metric : metrics) text(panel, metric[1] + " · " + data.optInt(metric[0]), 16, INK, false);
            action(panel, "Обновить", () -> load(null));
        }

                /**
                 * Formats an ISO instant as day.month.year hours:minutes in Moscow time; an empty
                 * or malformed value gives a fixed "not specified" text.
                 */
                private String operationDate(String value) {
                        try {
                                return Instant.parse(value).atZone(ZoneId.of("Europe/Moscow"))
                                        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", new Locale("ru")))
                                        + " МСК";
                        } catch (Exception e) {
                                return "Не указано";
                        }
                }

                /**
                 * Reloads the panel with counts for the last {@code days} days. Any period chosen from the
                 * dialog reruns this method.
                 */
                private void showOperationsAnalytics(int days) {
                        // Counts cover the last 7, 30 or 90 days; the period button is drawn
                        // before the error check, so it stays usable after a failed load.
                        panel.removeAllViews();
                        text(panel, "Загружаем показатели…", 15, MUTED, false);
                        requestAdmin(OPERATIONS + "?section=analytics&period=" + days, null, (json, failure) -> {
                                panel.removeAllViews();
                                action(panel, "← Сводка", () -> load(null));
                                text(panel, "Регистрации и заявки", 22, INK, true);
                                String[] labels = {"7 дней", "30 дней", "90 дней"};
                                int[] values = {7, 30, 90};
                                action(panel, "Период · " + days + " дней", () -> new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Период")
                                        .setItems(labels, (dialog, which) -> showOperationsAnalytics(values[which]))
                                        .show());
                                if (failure != null) { text(panel, failure, 15, INK, false); return; }
                                JSONObject metrics = json.optJSONObject("metrics");
                                JSONObject period = json.optJSONObject("period");
                                if (period != null) text(panel, period.optString("from") + " — " + period.optString("to") + " · МСК", 14, MUTED, false);
                                if (metrics != null) {
                                        String[][] rows = {{"accounts", "Новые аккаунты"}, {"registrations", "Завершили регистрацию"}, {"submissions", "Отправлено на модерацию"}, {"publications", "Опубликовано"}, {"rental_requests", "Заявки на аренду"}, {"rental_acceptances", "Заявки приняты"}, {"handovers", "Выдача подтверждена"}, {"returns", "Возврат подтверждён"}};
                                        for (String[] row : rows) text(panel, row[1] + " · " + metrics.optInt(row[0]), 16, INK, false);
                                }
                        });
                }

                /**
                 * Shows a page of the moderation queue, stepping 20 per page. An optional banner
                 * reports the last decision. Each item opens its detail, and buttons page back and
                 * forth or reload from the start.
                 */
                private void loadQueue(int offset, String banner) {
                        page.title("Очередь модерации"); page.backAction(() -> page.close());
                        refreshInAppNotices(); panel.removeAllViews();
                        TextView loading = new TextView(MainActivity.this); loading.setText("Загружаем очередь…"); panel.addView(loading);
                        requestModeration("?offset=" + offset, null, (json, failure) -> {
                                panel.removeAllViews(); action(panel, "← Сводка", () -> load(null));
                                text(panel, "Очередь модерации", 22, INK, true);
                                if (banner != null) text(panel, banner, 15, -15310266, false);
                                if (failure != null) {
                                        text(panel, failure, 15, INK, false);
                                        action(panel, "Повторить", () -> loadQueue(offset, null));
                                        return;
                                }
                                JSONArray items = json.optJSONArray("items");
                                if (items == null || items.length() == 0) text(panel, "На проверке пока нет объявлений.", 15, MUTED, false);
                                else for (int i = 0; i < items.length(); i++) {
                                        JSONObject item = items.optJSONObject(i);
                                        if (item != null) showQueueItem(item, offset);
                                }
                                if (offset > 0) action(panel, "Предыдущие объявления", () -> loadQueue(Math.max(0, offset - 20), null));
                                if (json.optBoolean("more")) action(panel, "Следующие объявления", () -> loadQueue(offset + 20, null));
                                action(panel, "Обновить очередь", () -> loadQueue(0, null));
                        });
                }

                /**
                 * Adds one queue row with an optional cover thumbnail, title, city and price;
                 * tapping opens the item.
                 */
                private void showQueueItem(JSONObject item, int offset) {
                        String id = item.optString("publicId");
                        LinearLayout row = new LinearLayout(MainActivity.this);
                        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(8), dp(8), dp(8));
                        row.setBackground(pressable(surface(12, PAPER), SECONDARY_RIPPLE, 12));
                        row.setFocusable(true);
                        row.setContentDescription("Проверить объявление: " + item.optString("title"));
                        row.setOnClickListener(v -> openModerationItem(id, offset));
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); rowParams.bottomMargin = dp(7);
                        panel.addView(row, rowParams);
                        if (!item.isNull("coverId")) addModerationThumbnail(row, new ImageView(MainActivity.this), Uri.encode(id), item.optString("coverId"), 54);
                        LinearLayout body = column(); body.setPadding(dp(8), 0, 0, 0);
                        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1.0F));
                        cardLabel(body, item.optString("title"), 16, INK, true, 2);
                        cardLabel(body, item.optString("city") + " · " + item.optInt("price") + " ₽ / сутки", 14, MUTED, false, 1);
                }

                /**
                 * publicId must already be URL-encoded by the caller; only the photo id is encoded
                 * here.
                 */
                private String moderationPhoto(String publicId, String photoId) { return MODERATION + "?id=" + publicId + "&photo=" + Uri.encode(photoId); }

                /**
                 * Adds a square thumbnail and loads the moderation photo at quarter size with the
                 * admin cookie; it is set only while attached and with the session unchanged.
                 */
                private void addModerationThumbnail(LinearLayout row, ImageView image, String publicId, String photoId, int size) {
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(surface(8, -1511425)); image.setClipToOutline(true);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(size), dp(size)); params.setMarginEnd(dp(6));
                        row.addView(image, params);
                        String path = moderationPhoto(publicId, photoId);
                        photoNetwork.execute(() -> { Bitmap bitmap = readAccountImage(BuildConfig.API_ORIGIN + path, cookie, 4); runOnUiThread(() -> { if (bitmap != null && image.isAttachedToWindow() && cookie.equals(MainActivity.this.session)) image.setImageBitmap(bitmap); }); });
                }

                /**
                 * Loads one queued listing; the page back action now returns to the same queue
                 * page.
                 */
                private void openModerationItem(String publicId, int offset) {
                        page.backAction(() -> loadQueue(offset, null));
                        panel.removeAllViews(); text(panel, "Загружаем объявление…", 15, MUTED, false);
                        requestModeration("?id=" + Uri.encode(publicId), null, (json, failure) -> {
                                panel.removeAllViews(); action(panel, "← К очереди", () -> loadQueue(offset, null));
                                if (failure != null) {
                                        text(panel, failure, 15, INK, false); action(panel, "Повторить", () -> openModerationItem(publicId, offset)); return;
                                }
                                JSONObject item = json.optJSONObject("listing"); if (item != null) showModerationItem(item);
                        });
                }

                /**
                 * Shows a queued listing for checking. Photos marked unavailable are skipped, and
                 * the set counts as complete only when there is at least one photo and every
                 * listed photo is available. Publishing is offered only when the owner is active
                 * and ready and the photos are complete; both return actions are always added, one
                 * with a preset text about contact details.
                 */
                private void showModerationItem(JSONObject item) {
                        String id = Uri.encode(item.optString("publicId"));
                        text(panel, item.optString("title"), 22, INK, true);
                        String place = item.optString("city");
                        if (!item.isNull("district")) place += " · " + item.optString("district");
                        text(panel, place + " · " + item.optInt("price") + " ₽ / сутки", 15, INK, false);
                        text(panel, item.optString("category") + " · " + item.optString("condition") + " · от " + item.optInt("minimumDays") + " суток", 14, MUTED, false);
                        text(panel, "Владелец: " + item.optString("ownerName"), 15, INK, false);
                        JSONArray photos = item.optJSONArray("photos"); boolean complete = photos != null && photos.length() > 0; ArrayList<String> originals = new ArrayList<>();
                        if (complete) {
                                text(panel, "Фотографии", 18, INK, true);
                                HorizontalScrollView scroller = new HorizontalScrollView(MainActivity.this); panel.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
                                LinearLayout row = new LinearLayout(MainActivity.this); scroller.addView(row);
                                for (int i = 0; i < photos.length(); i++) {
                                        JSONObject photo = photos.optJSONObject(i); if (photo == null || !photo.optBoolean("available")) continue;
                                        String photoId = photo.optString("id"); int index = originals.size(); originals.add(moderationPhoto(id, photoId));
                                        ImageView image = new ImageView(MainActivity.this); image.setContentDescription("Открыть фото " + (i + 1));
                                        // The viewer gets the shared originals list, which holds
                                        // every available photo by the time it is tapped.
                                        image.setOnClickListener(v -> new PhotoGalleryViewer(MainActivity.this, originals, photoNetwork, path -> readAccountImage(BuildConfig.API_ORIGIN + path, cookie, 1), position -> {}).show(index, null));
                                        addModerationThumbnail(row, image, id, photoId, 78);
                                }
                        }
                        // Three photos with one unavailable give 2 originals, not 3, so publishing
                        // is not offered.
                        complete = complete && !originals.isEmpty() && originals.size() == photos.length();
                        if (!complete) text(panel, "Часть фотографий недоступна или отсутствует. Проверьте объявление в веб-админке или верните на исправление.", 14, MUTED, false);
                        text(panel, "Описание", 18, INK, true);
                        text(panel, item.optString("description", "Описание отсутствует"), 15, INK, false);
                        String kit = item.optString("kit", "");
                        if (!kit.isBlank() && !item.isNull("kit")) { text(panel, "Комплект", 18, INK, true); text(panel, kit, 15, INK, false); }
                        boolean ready = item.optBoolean("ownerActive") && item.optBoolean("ownerReady");
                        if (!ready) text(panel, "Владелец должен иметь активный и заполненный профиль.", 14, MUTED, false);
                        else if (complete) {
                                text(panel, "Перед публикацией проверьте текст и фото: уберите телефоны, email, сторонние сайты, контакты мессенджеров и QR-коды для связи вне площадки.", 14, MUTED, false);
                                action(panel, "Опубликовать", true, () -> confirmModerationPublication(item));
                        }
                        action(panel, "Вернуть на исправление", () -> explainModerationReturn(item));
                        action(panel, "Вернуть: указаны контакты", () -> explainModerationReturn(item, "Уберите из текста и фотографий телефоны, email, сторонние сайты, контакты мессенджеров и QR-коды для связи вне площадки. Общайтесь через переписку на Арендо и отправьте объявление на повторную проверку."));
                }

        /**
         * Asks whether text and photos contain personal data: none publishes with no fields,
         * author data asks where it is, and other people's data leads to returning the listing.
         */
        private void confirmModerationPublication(JSONObject item) {
            String[] options = {
                "Персональных данных нет",
                "Есть данные автора",
                "Есть данные других людей"
            };
            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Проверка текста и фотографий")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) publishModerationItem(item, false, new JSONArray(), false);
                    else if (which == 1) checkAuthorPermission(item);
                    else new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Попросите владельца убрать чужие данные или изображения.")
                        .setNegativeButton("Назад", null)
                        .setPositiveButton("Вернуть на исправление", (d, w) -> explainModerationReturn(item))
                        .show();
                })
                .setNegativeButton("Отмена", null)
                .show();
        }

        /**
         * Needs at least one choice. Both photo choices map to listingPhotos, and the third also
         * sets requiresImage.
         */
        private void checkAuthorPermission(JSONObject item) {
            boolean[] fields = new boolean[3];
            AlertDialog check = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Где находятся данные автора?")
                .setMultiChoiceItems(
                    new String[]{"В тексте", "На фотографиях", "На фото виден автор"},
                    fields,
                    (d, which, checked) -> fields[which] = checked
                )
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Продолжить", null)
                .show();
            check.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                JSONArray values = new JSONArray();
                if (fields[0]) values.put("listingText");
                if (fields[1] || fields[2]) values.put("listingPhotos");
                if (values.length() == 0) {
                    Toast.makeText(MainActivity.this, "Выберите, где находятся данные.", Toast.LENGTH_SHORT).show();
                    return;
                }
                check.dismiss();
                publishModerationItem(item, true, values, fields[2]);
            });
        }

        /**
         * Confirms and sends a publish decision with an object giving the consent mode, the fields
         * and the image flag.
         */
        private void publishModerationItem(JSONObject item, boolean ownerConsent, JSONArray fields, boolean confirmSelfie) {
            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Опубликовать объявление?")
                .setMessage(item.optString("title"))
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Опубликовать", (dialog, which) -> {
                    try {
                        JSONObject review = new JSONObject()
                            .put("mode", ownerConsent ? "owner_personal_data" : "no_personal_data")
                            .put("fields", fields)
                            .put("requiresImage", confirmSelfie);
                        sendModerationDecision(item, "published", "", review);
                    } catch (JSONException exception) {
                        throw new IllegalStateException(exception);
                    }
                })
                .show();
        }

        private void explainModerationReturn(JSONObject item) {
            explainModerationReturn(item, "");
        }

        /**
         * Asks for a return reason of at least 10 characters after trimming; the positive listener
         * is replaced after show so a short reason keeps the dialog open.
         */
        private void explainModerationReturn(JSONObject item, String initialReason) {
            EditText reason = new EditText(MainActivity.this);
            reason.setText(initialReason);
            reason.setHint("Что нужно исправить");
            reason.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
            reason.setMinLines(3);
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Вернуть на исправление")
                .setView(reason)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Вернуть", null)
                .show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String value = reason.getText().toString().trim();
                if (value.length() < 10) {
                    reason.setError("Напишите причину, минимум 10 символов");
                    return;
                }
                dialog.dismiss();
                sendModerationDecision(item, "rejected", value, null);
            });
        }

        /**
         * Sends the decision with the listing's id and version. A failure or a response without
         * ok=true shows the error with options to go back or reopen the item; success reloads the
         * queue from the start with a banner.
         */
        private void sendModerationDecision(JSONObject item, String decision, String returnReason, JSONObject review) {
            JSONObject payload;
            try {
                payload = new JSONObject()
                    .put("id", item.optString("publicId"))
                    .put("version", item.optInt("version"))
                    .put("decision", decision)
                    .put("note", returnReason)
                    .put("publicationReview", review);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
            panel.removeAllViews();
            MainActivity.this.text(panel, "Сохраняем решение…", 15, MUTED, false);
            requestModeration("", payload, (data, error) -> {
                if (error != null || !data.optBoolean("ok")) {
                    panel.removeAllViews();
                    MainActivity.this.action(panel, "← К очереди", () -> loadQueue(0, null));
                    MainActivity.this.text(panel, error == null ? "Не удалось сохранить решение." : error, 14, 0xff922c31, false);
                    MainActivity.this.action(panel, "Открыть объявление заново",
                        () -> openModerationItem(item.optString("publicId"), 0));
                    return;
                }
                loadQueue(0, decision.equals("published")
                    ? "Объявление опубликовано." : "Объявление возвращено на исправление.");
            });
        }
    }

    /** One photo of a listing: its key, order entry and local URI. */
    private record ListingPhotoRef(String key, Object orderEntry, Uri localUri) {
    }

    /**
     * Category tile data: slug sent as the category filter, label, drawable resource (0 for none)
     * and the gradient's top and bottom colors.
     */
    private record Category(String slug, String label, int art, int top, int bottom) {
    }
}
