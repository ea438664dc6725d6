// Replacement server: PRO for a pickup point (or a user's personal catalog): its status, the
// demand report, pausing listings in bulk and the catalog as CSV. PRO is paid through Billing's
// stand-in, so it is on only for a pilot point, a point being launched, or what a test paid.
// The report's external search statistics come from Yandex Wordstat, which isn't had here: its
// plain stand-in reports none.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Business {
    /**
     * Whose PRO a request is about: the point (null: the user's personal catalog) and its listings;
     * PRO is on for a pilot point, while the user's partner point is being launched, or paid.
     */
    private record Scope(JSONObject point, List<JSONObject> listings, boolean pilot, boolean launching, Instant until) {
        boolean active() { return pilot || launching || until != null; }
    }

    private Business() {}

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/mobile/business")) status(c);
        else if (c.is("POST", "/api/business/bulk-pause")) pause(c);
        else if (c.is("GET", "/api/business/export")) export(c);
        else return false;
        return true;
    }

    private static Scope scope(Call c, String point) {
        String user = c.userId();
        JSONObject chosen = point.isEmpty() ? null : Storefronts.point(point, user);
        List<JSONObject> listings = new ArrayList<>();
        if (chosen != null) listings.addAll(Storefronts.stock(point));
        else for (JSONObject listing : Catalog.listings.values()) if (listing.optString("ownerId").equals(user)) listings.add(listing);
        boolean launching = false;
        for (JSONObject application : Partners.applications)
            launching |= application.optString("user").equals(user) && application.optString("status").equals("launching");
        return new Scope(chosen, listings, chosen != null && chosen.optBoolean("pilot"), launching, Billing.paidUntil(chosen == null ? user : point));
    }

    private static Scope active(Call c, String point) {
        Scope scope = scope(c, point);
        if (!scope.active()) throw new Call.Fail(403, "Доступно с подключённым PRO.");
        return scope;
    }

    private static void status(Call c) throws Exception {
        Scope scope = scope(c, c.q("point"));
        JSONArray catalog = new JSONArray(), internal = new JSONArray();
        if (scope.active()) for (JSONObject listing : scope.listings())
            catalog.put(obj("public_id", listing.getString("publicId"), "status", listing.getString("status"), "title", listing.getString("title"),
                    "price_per_day", listing.getInt("pricePerDay"), "version", listing.getInt("version")));
        Insights.AREAS.forEach((area, city) -> {
            for (JSONObject theme : Insights.demand(city, Insights.today().minusDays(29), Insights.today()))
                internal.put(obj("area", area, "label", theme.opt("label"), "searches", theme.opt("searches")));
        });
        c.ok(obj("active", scope.active(), "pilot", scope.pilot(), "launching", scope.launching(),
                "expiresAt", scope.until() == null ? null : scope.until().toString(),
                "point", scope.point() == null ? null : obj("title", scope.point().getString("title")),
                "analytics", scope.active() ? obj("search", new JSONArray(), "internal", internal) : null, "catalog", catalog));
    }

    /** Pauses the chosen listings (published or awaiting moderation), all or none, each at the version the app showed. */
    private static void pause(Call c) throws Exception {
        JSONObject body = c.json();
        Scope scope = active(c, text(body, "pointId"));
        JSONArray items = body.optJSONArray("items");
        if (!body.optBoolean("confirmed") || items == null || items.length() == 0) throw new Call.Fail(400, "Выберите объявления и подтвердите действие.");
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject item : Backend.list(items)) {
            JSONObject listing = Catalog.listings.get(item == null ? "" : item.optString("id"));
            if (listing == null || !scope.listings().contains(listing)) throw new Call.Fail(404, "Объявление не найдено.");
            if (item.optInt("version", -1) != listing.getInt("version")) throw new Call.Fail(409, "«" + listing.getString("title") + "» уже изменилось. Обновите каталог.");
            if (!List.of("published", "moderation").contains(listing.getString("status")))
                throw new Call.Fail(409, "«" + listing.getString("title") + "» уже не опубликовано.");
            chosen.add(listing);
        }
        for (JSONObject listing : chosen) listing.put("status", "paused").put("version", listing.getInt("version") + 1);
        c.ok(obj("paused", chosen.size()));
    }

    private static void export(Call c) throws Exception {
        StringBuilder csv = new StringBuilder("public_id,title,status,price_per_day,city,category,version\r\n");
        for (JSONObject listing : active(c, c.q("point")).listings()) {
            for (String field : List.of("publicId", "title", "status", "pricePerDay", "city", "category", "version")) {
                String value = listing.optString(field);
                csv.append(value.matches("[^,\"\r\n]*") ? value : "\"" + value.replace("\"", "\"\"") + "\"").append(field.equals("version") ? "\r\n" : ",");
            }
        }
        c.bytes(200, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
    }
}
