// Replacement server: what visitors do with the listings (cards shown by the catalog, listings
// opened, catalog searches in a city) and the pickup-point statistics computed from that, the
// listings and the orders: the network summary and one point's analytics.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Insights {
    /** A listing's card shown by the catalog (opened false), or the listing opened, by a visitor on a Moscow day. */
    record Seen(String listing, LocalDate day, String visitor, boolean opened) {}

    /** A catalog search naming a city: its theme (the words, or else the category) and whether it found nothing. */
    record Search(LocalDate day, String city, String label, boolean empty) {}

    /** The areas whose searches are reported, by the keys the app knows them by. */
    static final Map<String, String> AREAS = new LinkedHashMap<>(Map.of("moskva", "Москва", "pudost", "Пудость", "chelyabinsk", "Челябинск"));
    static final List<Seen> seen = new ArrayList<>();
    static final List<Search> searches = new ArrayList<>();
    /** Order publicId → the point its listing was at; pinned before the listing moves, so the order stays there. */
    private static final Map<String, String> orderPoints = new HashMap<>();

    private Insights() {}

    static void reset() {
        seen.clear();
        searches.clear();
        orderPoints.clear();
    }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/storefront/network")) network(c);
        else if (c.is("GET", "/api/storefront/analytics")) analytics(c);
        else return false;
        return true;
    }

    static LocalDate today() { return LocalDate.now(Backend.MOSCOW); }

    /** The client: the signed-in user, otherwise its address and browser. */
    private static String visitor(Call c) {
        JSONObject user = c.userOrNull();
        return user != null ? user.optString("id") : c.http.getRemoteAddress().getAddress().getHostAddress() + " " + c.header("User-Agent");
    }

    /** Notes a listing opened (the app then fetches its photos); its owner's own views don't count. */
    static void watch(Call c) {
        if (!c.is("GET", "/api/obyavleniya/*/photos")) return;
        String visitor = visitor(c);
        for (JSONObject listing : Catalog.listings.values())
            if (listing.optString("slug").equals(c.arg(0)) && Catalog.published(listing) && !visitor.equals(listing.optString("ownerId")))
                seen.add(new Seen(listing.optString("publicId"), today(), visitor, true));
    }

    /** Told by the catalog search what it FOUND: those cards were shown, and a search naming a city is noted. */
    static void searched(Call c, List<JSONObject> found) throws Exception {
        String visitor = visitor(c), city = c.q("city").trim(), words = c.q("q").trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        for (JSONObject listing : found) seen.add(new Seen(listing.optString("publicId"), today(), visitor, false));
        String label = !words.isEmpty() ? words : c.q("category").isEmpty() ? "" : Catalog.categoryName(c.q("category"));
        if (!city.isEmpty() && !label.isEmpty()) searches.add(new Search(today(), city, label, found.isEmpty()));
    }

    /** Whether the order is over (in the history). */
    static boolean finished(JSONObject order) {
        Orders.Status status = Orders.status(order);
        return status != null && status.inHistory();
    }

    /** The point an order belongs to: its listing's point when the order was first counted or the listing moved. */
    static String pointOf(JSONObject order) {
        return orderPoints.computeIfAbsent(order.optString("publicId"), id -> {
            JSONObject listing = Catalog.listings.get(order.optString("listing"));
            return listing == null ? "" : text(listing, "storefrontId");
        });
    }

    /** Keeps the listing's orders at its present point before it moves. */
    static void pin(String listing) {
        for (JSONObject order : Orders.orders.values()) if (order.optString("listing").equals(listing)) pointOf(order);
    }

    private static boolean within(LocalDate day, LocalDate from, LocalDate last) { return !day.isBefore(from) && !day.isAfter(last); }

    private static boolean within(Instant at, LocalDate from, LocalDate last) { return within(at.atZone(Backend.MOSCOW).toLocalDate(), from, last); }

    /**
     * The counts for the listings now at POINTS (or the one LISTING among them) from FROM to LAST:
     * their stock now, the orders pinned to those points, and what visitors saw of them.
     */
    static JSONObject tally(Set<String> points, String listing, LocalDate from, LocalDate last) {
        Set<String> listings = new HashSet<>(), visitors = new HashSet<>();
        int published = 0, open = 0, requests = 0, completed = 0, views = 0, impressions = 0;
        for (String point : points)
            for (JSONObject item : Storefronts.stock(point))
                if (listing == null || listing.equals(item.optString("publicId"))) {
                    listings.add(item.optString("publicId"));
                    if (Catalog.published(item)) published++;
                }
        for (JSONObject order : Orders.orders.values()) {
            if (!points.contains(pointOf(order)) || listing != null && !listing.equals(order.optString("listing"))) continue;
            if (!finished(order)) open++;
            if (within(Instant.parse(order.optString("createdAt")), from, last)) requests++;
            if ("completed".equals(order.optString("status")) && within(Orders.endsAt(order), from, last)) completed++;
        }
        for (Seen event : seen)
            if (listings.contains(event.listing()) && within(event.day(), from, last)) {
                if (!event.opened()) impressions++;
                else {
                    views++;
                    visitors.add(event.visitor());
                }
            }
        return obj("published", published, "items", listings.size(), "openOrders", open, "requests", requests, "completed", completed,
                "views", views, "visitors", visitors.size(), "impressions", impressions);
    }

    /** The themes searched in CITY from FROM to LAST at least five times, the most searched first. */
    static List<JSONObject> demand(String city, LocalDate from, LocalDate last) {
        Map<String, int[]> themes = new LinkedHashMap<>();
        for (Search search : searches)
            if (search.city().equalsIgnoreCase(city) && within(search.day(), from, last)) {
                int[] counts = themes.computeIfAbsent(search.label(), label -> new int[2]);
                counts[0]++;
                if (search.empty()) counts[1]++;
            }
        List<JSONObject> found = new ArrayList<>();
        themes.forEach((label, counts) -> { if (counts[0] >= 5) found.add(obj("label", label, "searches", counts[0], "empty", counts[1])); });
        found.sort(Comparator.comparingInt(theme -> -theme.optInt("searches")));
        return found;
    }

    /** The first day of the period asked for (7, 30 or 90 days up to today). */
    private static LocalDate since(Call c) {
        if (!List.of("7", "30", "90").contains(c.q("period"))) throw new Call.Fail(400, "Выберите период: 7, 30 или 90 дней.");
        return today().minusDays(Integer.parseInt(c.q("period")) - 1);
    }

    private static void network(Call c) throws Exception {
        String user = c.userId();
        LocalDate from = since(c), last = today();
        Set<String> ids = new LinkedHashSet<>(), companies = new HashSet<>();
        JSONArray list = new JSONArray();
        int published = 0;
        for (JSONObject point : Storefronts.mine(user)) {
            String id = point.getString("id");
            boolean held = Storefronts.held(point);
            ids.add(id);
            companies.add(point.optString("company"));
            if ("published".equals(point.optString("status")) && !held) published++;
            list.put(tally(Set.of(id), null, from, last).put("id", id).put("title", point.getString("title"))
                    .put("company", point.optString("company")).put("director", Storefronts.directs(point, user)).put("blocked", held)
                    .put("status", point.optString("status")).put("city", point.optString("city")));
        }
        c.ok(obj("totals", tally(ids, null, from, last), "range", obj("from", from.toString(), "last", last.toString()),
                "points", list, "publishedPoints", published, "companies", companies.size()));
    }

    /** One point's period: totals, each listing, the demand in its city (where searches are reported) and each day. */
    private static void analytics(Call c) throws Exception {
        JSONObject point = Storefronts.point(c.q("point"), c.userId());
        LocalDate from = since(c), last = today();
        Set<String> here = Set.of(point.getString("id"));
        String city = point.getString("city");
        boolean supported = AREAS.containsValue(city);
        JSONArray items = new JSONArray(), daily = new JSONArray();
        for (JSONObject listing : Storefronts.stock(point.getString("id")))
            if (items.length() < 200) items.put(tally(here, listing.getString("publicId"), from, last).put("title", listing.getString("title")));
        for (LocalDate day = from; !day.isAfter(last); day = day.plusDays(1)) {
            JSONObject counts = tally(here, null, day, day);
            daily.put(obj("day", day.toString(), "views", counts.getInt("views"), "requests", counts.getInt("requests")));
        }
        c.ok(obj("range", obj("from", from.toString(), "last", last.toString()), "store", obj("title", point.getString("title"), "city", city),
                "totals", tally(here, null, from, last), "items", items, "supported", supported,
                "demand", Backend.arr(supported ? demand(city, from, last) : List.of()), "daily", daily));
    }
}
