// Replacement server: the admin side — a phone paired with the web admin panel (WebAdmin, its
// stand-in, issues the codes) gets the overview, rentals, clients and analytics, listing moderation
// and the pickup points' storefront pages (Storefronts' points, with what the admins decided about
// them: held, reason, history).
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Admin {
    /** Rights by admin's user id, from the seed's admins: moderate (listings), manage (clients, rentals, support). */
    static final Map<String, JSONObject> admins = new LinkedHashMap<>();
    /** Paired phones by session token: user, moderate, manage, expires (24 hours after pairing). */
    private static final Map<String, JSONObject> phones = new HashMap<>();
    private static final List<String> HANDED_OVER = List.of("active", "returning", "completed");

    private Admin() {}

    static void reset(JSONObject seed) throws Exception {
        admins.clear();
        phones.clear();
        for (JSONObject admin : Backend.list(seed.optJSONArray("admins"))) admins.put(admin.getString("user"), admin);
        WebAdmin.reset();
    }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/mobile/admin")) {
            JSONObject phone = phone(c);
            if (phone == null && admins.containsKey(c.userId())) WebAdmin.offer(c.userId());
            c.ok(obj("overview", phone == null ? null : overview(phone)));
        } else if (c.is("POST", "/api/mobile/admin")) pair(c);
        else if (c.is("GET", "/api/mobile/admin/operations")) {
            allowed(c, "manage");
            if (c.q("section").equals("analytics")) analytics(c);
            else if (c.q("section").equals("rentals") && c.has("id")) rental(c);
            else operations(c);
        } else if (c.path.equals("/api/mobile/admin/moderation") && (c.method.equals("GET") || c.method.equals("POST"))) {
            allowed(c, "moderate");
            if (c.method.equals("POST")) decide(c);
            else if (c.has("photo")) {
                Catalog.Photo photo = Catalog.photos.get(c.q("photo"));
                if (photo == null || !photo.listing().equals(waiting(c.q("id")).getString("publicId"))) throw new Call.Fail(404, "Фото не найдено.");
                c.bytes(200, photo.type(), Catalog.bytes(photo, 800));
            } else if (c.has("id")) moderationItem(c, waiting(c.q("id")));
            else {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject listing : Catalog.listings.values())
                    if (listing.optString("status").equals("moderation")) {
                        JSONArray ids = listing.getJSONArray("photos");
                        rows.add(obj("publicId", listing.getString("publicId"), "title", listing.getString("title"), "coverId", ids.length() == 0 ? null : ids.getString(0),
                                "city", listing.optString("city"), "price", listing.optInt("pricePerDay")));
                    }
                c.ok(page(c, rows, 20));
            }
        } else if (c.is("GET", "/api/mobile/admin/storefronts")) {
            JSONObject phone = allowed(c, "manage");
            if (c.has("id")) storefront(c, store(c.q("id")), phone.optBoolean("moderate"));
            else storefronts(c);
        } else if (c.is("POST", "/api/mobile/admin/storefronts")) hideOrRestore(c);
        else return false;
        return true;
    }

    /** The session's paired phone while its pairing lasts, or null. */
    static JSONObject phone(Call c) {
        JSONObject user = c.user(), phone = phones.get(c.session());
        return phone != null && phone.optString("user").equals(user.optString("id")) && phone.optLong("expires") > System.currentTimeMillis() ? phone : null;
    }

    /** The paired phone if it has RIGHT (moderate or manage); otherwise answered 403. */
    static JSONObject allowed(Call c, String right) {
        JSONObject phone = phone(c);
        if (phone == null || !phone.optBoolean(right)) throw new Call.Fail(403, "Подключите телефон к админке с правами на этот раздел.");
        return phone;
    }

    /** Pairs the phone with a code the panel issued to this admin; any other code is not approved. */
    private static void pair(Call c) throws Exception {
        String user = c.userId(), code = text(c.json(), "code");
        String owner = code.matches("[a-fA-F0-9]{12}") ? WebAdmin.use(code) : null;
        boolean approved = user.equals(owner) && admins.containsKey(user);
        if (owner != null) WebAdmin.offer(owner);
        if (approved) phones.put(c.session(), obj("user", user, "moderate", admins.get(user).optBoolean("moderate"),
                "manage", admins.get(user).optBoolean("manage"), "expires", System.currentTimeMillis() + 24 * 3_600_000L));
        c.ok(obj("approved", approved));
    }

    private static JSONObject overview(JSONObject phone) {
        int moderation = 0, today = 0, week = 0, active = 0, requests = 0;
        for (JSONObject listing : Catalog.listings.values()) if (listing.optString("status").equals("moderation")) moderation++;
        for (JSONObject user : Accounts.users.values()) {
            if (after(user.opt("created_at"), since(1))) today++;
            if (after(user.opt("created_at"), since(7))) week++;
            if (filled(user)) active++;
        }
        for (JSONObject order : Orders.orders.values()) if (after(order.opt("createdAt"), since(1))) requests++;
        return obj("can_moderate", phone.optBoolean("moderate"), "can_manage", phone.optBoolean("manage"), "moderation", moderation,
                "support", Support.waiting(), "today", today, "week", week, "active", active, "requests", requests);
    }

    /** The start of the Moscow day DAYS - 1 days ago: since(1) is today's midnight. */
    private static Instant since(int days) {
        return LocalDate.now(Backend.MOSCOW).minusDays(days - 1).atStartOfDay(Backend.MOSCOW).toInstant();
    }

    private static boolean after(Object instant, Instant from) {
        try {
            return !Instant.parse(String.valueOf(instant)).isBefore(from);
        } catch (RuntimeException notAnInstant) {
            return false;
        }
    }

    /** An account with the profile a rental needs: name, city and phone. */
    private static boolean filled(JSONObject user) {
        for (String field : List.of("first_name", "last_name", "city", "phone")) if (text(user, field).isEmpty()) return false;
        return true;
    }

    /** Whether every word of QUERY is in one of VALUES, ignoring case and ё. */
    static boolean matches(String query, String... values) {
        String all = String.join(" ", values).toLowerCase(Locale.ROOT).replace('ё', 'е');
        for (String word : query.toLowerCase(Locale.ROOT).replace('ё', 'е').trim().split("\\s+")) if (!all.contains(word)) return false;
        return true;
    }

    /** The page of ROWS at the request's offset: items and more. */
    static JSONObject page(Call c, List<JSONObject> rows, int size) {
        int offset = c.q("offset").matches("[0-9]{1,6}") ? Math.min(Integer.parseInt(c.q("offset")), rows.size()) : 0;
        return obj("items", Backend.arr(rows.subList(offset, Math.min(rows.size(), offset + size))), "more", offset + size < rows.size());
    }

    private static String label(JSONObject order) {
        Orders.Status status = Orders.status(order);
        return status == null ? order.optString("status") : status.label();
    }

    private static String name(String userId) {
        JSONObject user = Accounts.users.get(userId);
        return user == null ? "" : Accounts.name(user);
    }

    /** Disputed, a request nobody answered for a day or starting within two days, or a return overdue. */
    private static boolean attention(JSONObject order) {
        String status = order.optString("status");
        Instant now = Instant.now();
        return status.equals("disputed") || status.equals("requested") && (!after(order.opt("createdAt"), now.minusSeconds(86_400))
                || Orders.startsAt(order).isBefore(now.plusSeconds(2 * 86_400))) || List.of("active", "returning").contains(status) && Orders.endsAt(order).isBefore(now);
    }

    /** Rentals (newest first, optionally only those needing attention), clients, or one client's rentals. */
    private static void operations(Call c) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String section = c.q("section"), query = c.q("q"), client = c.q("id");
        if (!section.equals("rentals") && !section.equals("clients")) throw new Call.Fail(400, "Неизвестный раздел.");
        if (section.equals("clients") && client.isEmpty()) {
            for (JSONObject user : Accounts.users.values())
                if (matches(query, Accounts.name(user), text(user, "city")))
                    rows.add(obj("id", user.getString("id"), "name", Accounts.name(user), "city", text(user, "city").isEmpty() ? null : text(user, "city")));
            c.ok(page(c, rows, 25));
            return;
        }
        for (JSONObject order : Orders.orders.values()) {
            boolean wanted = section.equals("clients") ? Orders.role(order, client) != null
                    : matches(query, order.optString("publicId"), order.optString("title"), name(order.optString("renterId")), name(order.optString("ownerId")))
                    && (!c.q("mode").equals("attention") || attention(order));
            if (wanted) rows.add(0, obj("id", order.optString("publicId"), "title", order.optString("title"), "label", label(order)));
        }
        JSONObject answer = page(c, rows, 25);
        if (section.equals("clients")) {
            JSONObject user = Accounts.user(client);
            answer.put("client", obj("name", Accounts.name(user), "city", text(user, "city").isEmpty() ? null : text(user, "city"), "registered", filled(user)));
        }
        c.ok(answer);
    }

    private static void rental(Call c) throws Exception {
        JSONObject order = Orders.orders.get(c.q("id"));
        if (order == null) throw new Call.Fail(404, "Аренда не найдена.");
        JSONObject listing = Catalog.listings.get(order.optString("listing"));
        c.ok(obj("rental", obj("title", order.optString("title"), "label", label(order), "owner", name(order.optString("ownerId")),
                "renter", name(order.optString("renterId")), "city", listing == null ? "" : listing.optString("city"),
                "startsAt", Orders.startsAt(order).toString(), "endsAt", Orders.endsAt(order).toString(),
                "days", order.optInt("days"), "total", order.optLong("total"))));
    }

    /** What happened in the last 7, 30 or 90 Moscow days, counted from the accounts, listings and orders. */
    private static void analytics(Call c) throws Exception {
        if (!List.of("7", "30", "90").contains(c.q("period"))) throw new Call.Fail(400, "Выберите период: 7, 30 или 90 дней.");
        int days = Integer.parseInt(c.q("period"));
        Instant from = since(days);
        int[] counts = new int[8];
        for (JSONObject user : Accounts.users.values())
            if (after(user.opt("created_at"), from)) {
                counts[0]++;
                if (filled(user)) counts[1]++;
            }
        for (JSONObject listing : Catalog.listings.values()) {
            if (after(listing.opt("createdAt"), from)) counts[2]++;
            if (Catalog.published(listing) && after(listing.has("publishedAt") ? listing.opt("publishedAt") : listing.opt("createdAt"), from)) counts[3]++;
        }
        for (JSONObject order : Orders.orders.values()) {
            if (!after(order.opt("createdAt"), from)) continue;
            String status = order.optString("status");
            counts[4]++;
            if (!List.of("requested", "rejected", "cancelled").contains(status)) counts[5]++;
            if (HANDED_OVER.contains(status)) counts[6]++;
            if (status.equals("completed")) counts[7]++;
        }
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(Backend.MOSCOW);
        String[] names = {"accounts", "registrations", "submissions", "publications", "rental_requests", "rental_acceptances", "handovers", "returns"};
        JSONObject metrics = new JSONObject();
        for (int i = 0; i < names.length; i++) metrics.put(names[i], counts[i]);
        c.ok(obj("period", obj("from", day.format(from), "to", day.format(Instant.now())), "metrics", metrics));
    }

    /** A listing waiting for moderation, by publicId. */
    private static JSONObject waiting(String publicId) {
        JSONObject listing = Catalog.listings.get(publicId);
        if (listing == null || !listing.optString("status").equals("moderation")) throw new Call.Fail(404, "Объявление уже проверено или снято.");
        return listing;
    }

    private static void moderationItem(Call c, JSONObject listing) throws Exception {
        JSONArray photos = new JSONArray(), ids = listing.getJSONArray("photos");
        for (int i = 0; i < ids.length(); i++) photos.put(obj("id", ids.getString(i), "available", Catalog.photos.containsKey(ids.getString(i))));
        JSONObject owner = Accounts.users.get(listing.optString("ownerId"));
        c.ok(obj("listing", obj("publicId", listing.getString("publicId"), "version", listing.getInt("version"), "title", listing.getString("title"),
                "city", listing.optString("city"), "district", text(listing, "district").isEmpty() ? null : text(listing, "district"),
                "price", listing.optInt("pricePerDay"), "category", Catalog.categoryName(listing.optString("category")),
                "condition", listing.optString("condition"), "minimumDays", listing.optInt("minRentalDays", 1),
                "ownerName", owner == null ? "" : Accounts.name(owner), "photos", photos, "description", text(listing, "description"),
                "kit", text(listing, "kit").isEmpty() ? null : text(listing, "kit"), "ownerActive", owner != null, "ownerReady", owner != null && filled(owner))));
    }

    /** Publishes a listing (with its publication review) or returns it to its owner with a note. */
    private static void decide(Call c) throws Exception {
        JSONObject body = c.json(), listing = waiting(text(body, "id")), review = body.optJSONObject("publicationReview");
        if (body.optInt("version", -1) != listing.getInt("version")) throw new Call.Fail(409, "Объявление изменилось. Откройте его заново.");
        String decision = text(body, "decision"), note = text(body, "note"), owner = listing.getString("ownerId");
        if (decision.equals("published")) {
            String mode = review == null ? "" : text(review, "mode");
            JSONArray fields = review == null ? null : review.optJSONArray("fields");
            if (!mode.equals("no_personal_data") && !(mode.equals("owner_personal_data") && fields != null && fields.length() > 0))
                throw new Call.Fail(400, "Отметьте, есть ли в объявлении персональные данные.");
            if (!filled(Accounts.user(owner))) throw new Call.Fail(400, "Владелец должен заполнить профиль.");
            listing.put("status", "published").put("note", JSONObject.NULL).put("publishedAt", Instant.now().toString()).put("publicationReview", review);
            Notices.add(owner, "Объявление опубликовано", "«" + listing.getString("title") + "» прошло проверку и видно в каталоге.", "");
        } else if (decision.equals("rejected")) {
            if (note.length() < 10 || note.length() > 2000) throw new Call.Fail(400, "Напишите причину, минимум 10 символов.");
            listing.put("status", "rejected").put("note", note);
            Notices.add(owner, "Объявление возвращено на исправление", "«" + listing.getString("title") + "»: " + note, "");
        } else throw new Call.Fail(400, "Неизвестное решение.");
        listing.put("version", listing.getInt("version") + 1);
        c.ok(obj("ok", true));
    }

    private static JSONObject store(String id) {
        JSONObject store = Storefronts.points.get(id);
        if (store == null) throw new Call.Fail(404, "ПВЗ не найден.");
        return store;
    }

    private static JSONArray history(JSONObject store) {
        return store.optJSONArray("history") == null ? new JSONArray() : store.optJSONArray("history");
    }

    private static boolean visible(JSONObject store) {
        return store.optString("status").equals("published") && !store.optBoolean("held");
    }

    private static String managers(JSONObject store) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < store.optJSONArray("managers").length(); i++) names.add(name(store.optJSONArray("managers").optString(i)));
        return String.join(", ", names);
    }

    private static void storefronts(Call c) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String filter = c.q("filter");
        for (JSONObject store : Storefronts.points.values())
            if ((filter.equals("visible") ? visible(store) : !filter.equals("held") || store.optBoolean("held"))
                    && matches(c.q("q"), store.optString("title"), store.optString("city"), store.optString("company"), store.optString("companyInn")))
                rows.add(obj("id", store.getString("id"), "title", store.getString("title"), "city", store.optString("city"),
                        "company_name", store.optString("company"), "manager", managers(store), "director", name(store.optString("director")),
                        "held", store.optBoolean("held"), "visible", visible(store)));
        c.ok(page(c, rows, 25));
    }

    /** A page with its listings' traffic over 30 days, its orders and the decisions about it. */
    private static void storefront(Call c, JSONObject store, boolean canModerate) throws Exception {
        String id = store.getString("id");
        LocalDate today = LocalDate.now(Backend.MOSCOW);
        JSONObject traffic = Insights.tally(Set.of(id), null, today.minusDays(29), today);
        int total = 0, completed = 0;
        Map<String, Integer> reviews = new LinkedHashMap<>();
        for (JSONObject order : Orders.orders.values()) {
            if (!id.equals(Insights.pointOf(order))) continue;
            total++;
            if (order.optString("status").equals("completed")) completed++;
            JSONObject given = order.optJSONObject("reviews");
            if (given != null) for (String role : given.keySet()) reviews.merge(given.getJSONObject(role).optString("status"), 1, Integer::sum);
        }
        JSONArray counts = new JSONArray();
        reviews.forEach((status, count) -> counts.put(obj("status", status, "count", count)));
        c.ok(obj("store", obj("id", id, "title", store.getString("title"), "company_name", store.optString("company"),
                        "company_inn", store.optString("companyInn"), "city", store.optString("city"), "held", store.optBoolean("held"),
                        "visible", visible(store), "reason", store.isNull("reason") ? null : store.opt("reason"), "manager", managers(store), "director", name(store.optString("director")),
                        "public_address", store.optString("public_address"), "pickup_hours", store.optString("pickup_hours"),
                        "summary", store.optString("summary"), "description", store.optString("description"),
                        "version", store.optInt("version", 1), "slug", store.optString("slug")),
                "traffic", obj("impressions", traffic.optInt("impressions"), "views", traffic.optInt("views"), "visitors", traffic.optInt("visitors")),
                "orders", obj("total", total, "completed", completed), "reviews", counts,
                "canModerate", canModerate, "history", history(store)));
    }

    /** Hides a page or restores it after a new check, with a reason; its director is told. */
    private static void hideOrRestore(Call c) throws Exception {
        if (!allowed(c, "manage").optBoolean("moderate")) throw new Call.Fail(403, "Для решений подключите одновременно работу с клиентами и модерацию.");
        JSONObject body = c.json(), store = store(text(body, "id"));
        String action = text(body, "action"), reason = text(body, "reason");
        if (body.optInt("version", -1) != store.optInt("version", 1)) throw new Call.Fail(409, "Страницу ПВЗ уже изменили. Обновите её.");
        if (reason.length() < 10 || reason.length() > 1000) throw new Call.Fail(400, "Причина — от 10 до 1000 символов.");
        boolean hide = action.equals("hide");
        if (!hide && !action.equals("restore") || hide == store.optBoolean("held")) throw new Call.Fail(409, "Это решение уже не применимо к странице.");
        if (!hide && !body.optBoolean("reviewed")) throw new Call.Fail(400, "Подтвердите повторную проверку.");
        store.put("held", hide).put("reason", hide ? reason : JSONObject.NULL).put("version", store.optInt("version", 1) + 1);
        String when = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(Backend.MOSCOW).format(Instant.now()) + " МСК";
        JSONArray history = new JSONArray().put(obj("created_at", when, "action", hide ? "hidden" : "restored", "reason", reason));
        for (int i = 0; i < history(store).length(); i++) history.put(history(store).get(i));
        store.put("history", history);
        Notices.add(store.optString("director"), hide ? "Страница ПВЗ скрыта" : "Страница ПВЗ снова видна", "«" + store.getString("title") + "»: " + reason, "");
        c.ok(obj("ok", true, "version", store.getInt("version")));
    }
}
