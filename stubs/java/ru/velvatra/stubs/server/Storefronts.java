// Replacement server: pickup points (ПВЗ), kept by id, and the people who run them: the point's
// page settings, its inventory (listings placed at it), new points of a company and the point's QR card.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the pickup-point routes from an in-memory map of points, which reset rebuilds from the
 * seed's storefronts, giving each copy version 1. Every route that works on one point first goes
 * through point(), which answers 404 unless the caller directs or manages that point. Settings and
 * listing moves compare the version sent with the stored one, answer 409 on a mismatch, and add
 * one to it on success. A move reads Catalog listings and Orders to refuse a listing whose orders
 * are unfinished. The QR route draws the same module grid into both a PNG and an SVG path.
 */
public final class Storefronts {
    /**
     * Points by id: id, slug, title, company, companyInn, city, public_address, pickup_hours,
     * summary, description, status (published, paused, draft), version, pilot, director (user id),
     * managers (user ids); held and reason when an administrator hid its page.
     */
    static final Map<String, JSONObject> points = new LinkedHashMap<>();
    /** Answered POST /api/storefronts: user id + "/" + requestKey → the new point's id. */
    private static final Map<String, String> created = new HashMap<>();
    static final List<String> PLACEMENTS = List.of("sign", "counter", "equipment");

    private Storefronts() {}

    static void reset(JSONObject seed) throws Exception {
        points.clear();
        created.clear();
        for (JSONObject point : Backend.list(seed.getJSONArray("storefronts")))
            points.put(point.getString("id"), new JSONObject(point.toString()).put("version", 1));
    }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/storefronts")) {
            String user = c.userId();
            JSONArray stores = new JSONArray();
            for (JSONObject point : mine(user))
                stores.put(obj("id", point.getString("id"), "title", point.getString("title"), "city", point.getString("city"),
                        "manager", manages(point.getString("id"), user), "director", directs(point, user)));
            c.ok(obj("stores", stores));
        } else if (c.is("POST", "/api/storefronts")) branch(c);
        else if (c.is("GET", "/api/storefront")) c.ok(obj("storefront", view(point(c.q("point"), c.userId()))));
        else if (c.is("PATCH", "/api/storefront")) settings(c);
        else if (c.is("GET", "/api/storefront/inventory")) inventory(c);
        else if (c.is("PATCH", "/api/storefront/inventory")) move(c);
        else if (c.is("GET", "/api/storefront/qr")) qr(c);
        else return false;
        return true;
    }

    /** Whether USER is one of the managers of the point ID. */
    static boolean manages(String id, String user) {
        JSONObject point = points.get(id);
        JSONArray managers = point == null ? null : point.optJSONArray("managers");
        for (int i = 0; managers != null && i < managers.length(); i++) if (user.equals(managers.optString(i))) return true;
        return false;
    }

    static boolean directs(JSONObject point, String user) { return user.equals(point.optString("director")); }

    /** The points USER directs or manages. */
    static List<JSONObject> mine(String user) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject point : points.values()) if (directs(point, user) || manages(point.optString("id"), user)) mine.add(point);
        return mine;
    }

    /** The point ID if USER runs it; otherwise answered 404. */
    static JSONObject point(String id, String user) {
        JSONObject point = points.get(id);
        if (point == null || !mine(user).contains(point)) throw new Call.Fail(404, "ПВЗ не найден.");
        return point;
    }

    /** Whether an administrator hid the point's public page. */
    static boolean held(JSONObject point) { return point.optBoolean("held"); }

    static JSONObject view(JSONObject point) {
        return obj("id", point.optString("id"), "title", point.optString("title"), "slug", point.optString("slug"),
                "version", point.optInt("version"), "company", point.optString("company"), "status", point.optString("status"),
                "moderationBlocked", held(point), "moderationReason", text(point, "reason"),
                "public_address", text(point, "public_address"), "pickup_hours", text(point, "pickup_hours"),
                "summary", text(point, "summary"), "description", text(point, "description"), "city", point.optString("city"),
                "pilot", point.optBoolean("pilot"));
    }

    /** The listings now placed at the point ID. */
    static List<JSONObject> stock(String id) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject listing : Catalog.listings.values()) if (id.equals(listing.optString("storefrontId"))) found.add(listing);
        return found;
    }

    /** The page's name, made from its city and address as the settings form says. */
    private static String title(String city, String address) {
        String title = "ПВЗ · " + (address.isEmpty() ? city : address);
        return title.length() > 120 ? title.substring(0, 120) : title;
    }

    private static String checked(JSONObject body, String name, int min, int max, String failure) {
        String value = text(body, name);
        if (value.length() < min || value.length() > max) throw new Call.Fail(400, failure);
        return value;
    }

    /** A director's new point of the same company in another city: a hidden draft with an empty catalog. */
    private static void branch(Call c) throws Exception {
        String user = c.userId();
        JSONObject body = c.json(), source = point(text(body, "sourceId"), user);
        String key = text(body, "requestKey");
        if (!key.matches("[0-9a-f-]{36}")) throw new Call.Fail(400, "Некорректный запрос.");
        if (created.containsKey(user + "/" + key)) {
            c.ok(obj("id", created.get(user + "/" + key)));
            return;
        }
        if (!directs(source, user)) throw new Call.Fail(403, "Создать пункт может только директор компании.");
        String city = checked(body, "city", 2, 120, "Укажите населённый пункт."), id = Backend.uuid();
        points.put(id, obj("id", id, "slug", "pvz-" + id.substring(0, 8), "title", title(city, ""), "company", source.opt("company"),
                "companyInn", source.opt("companyInn"), "city", city, "public_address", "", "pickup_hours", "", "summary", "",
                "description", "", "status", "draft", "version", 1, "director", user,
                "managers", new JSONArray(source.optJSONArray("managers").toString())));
        created.put(user + "/" + key, id);
        c.send(201, obj("id", id));
    }

    private static void settings(Call c) throws Exception {
        JSONObject body = c.json(), point = point(text(body, "storefrontId"), c.userId());
        if (body.optInt("version", -1) != point.optInt("version"))
            throw new Call.Fail(409, "Витрина уже изменилась. Загрузите актуальную версию.");
        String status = text(body, "status"), city = checked(body, "city", 2, 120, "Укажите город."),
                address = checked(body, "public_address", 0, 300, "Адрес — не длиннее 300 символов.");
        if (!List.of("published", "paused").contains(status)) throw new Call.Fail(400, "Некорректный статус витрины.");
        point.put("summary", checked(body, "summary", 0, 260, "Короткое описание — не длиннее 260 символов."))
                .put("description", checked(body, "description", 0, 2400, "Описание — не длиннее 2400 символов."))
                .put("pickup_hours", checked(body, "pickup_hours", 0, 200, "Время выдачи — не длиннее 200 символов."));
        if (!city.equals(point.optString("city")) || !address.equals(text(point, "public_address")))
            point.put("title", title(city, address)).put("city", city).put("public_address", address);
        point.put("status", status).put("version", point.getInt("version") + 1);
        c.ok(obj("storefront", view(point)));
    }

    /** Whether an order of the listing is not finished yet. */
    static boolean busy(String listing) {
        for (JSONObject order : Orders.orders.values())
            if (order.optString("listing").equals(listing) && !Insights.finished(order)) return true;
        return false;
    }

    /** The listings at all of the user's points, and the points of the chosen one's company to move them to. */
    private static void inventory(Call c) throws Exception {
        String user = c.userId();
        JSONObject chosen = point(c.q("point"), user);
        JSONArray items = new JSONArray(), stores = new JSONArray();
        for (JSONObject point : mine(user)) {
            for (JSONObject listing : stock(point.getString("id")))
                if (items.length() < 500) items.put(obj("id", listing.getString("publicId"), "pointId", point.getString("id"),
                        "title", listing.getString("title"), "status", listing.getString("status"),
                        "busy", busy(listing.getString("publicId")), "version", listing.getInt("version")));
            if (point.optString("company").equals(chosen.optString("company")))
                stores.put(obj("id", point.getString("id"), "title", point.getString("title")));
        }
        c.ok(obj("items", items, "stores", stores));
    }

    /** Moves a listing to another point of its company; a published one is paused to check its place. */
    private static void move(Call c) throws Exception {
        String user = c.userId();
        JSONObject body = c.json(), listing = Catalog.listings.get(text(body, "listingId")), target = point(text(body, "pointId"), user);
        if (listing == null || listing.isNull("storefrontId") || !points.containsKey(listing.optString("storefrontId")))
            throw new Call.Fail(404, "Объявление не найдено.");
        JSONObject from = point(listing.getString("storefrontId"), user);
        if (from == target) throw new Call.Fail(400, "Вещь уже в этом пункте.");
        if (!from.optString("company").equals(target.optString("company")))
            throw new Call.Fail(400, "Перенести вещь можно только в пункт той же компании.");
        if (body.optInt("version", -1) != listing.getInt("version"))
            throw new Call.Fail(409, "Объявление уже изменилось. Обновите список.");
        if (busy(listing.getString("publicId"))) throw new Call.Fail(409, "У вещи есть незавершённые заявки или аренды.");
        Insights.pin(listing.getString("publicId"));
        listing.put("storefrontId", target.getString("id")).put("version", listing.getInt("version") + 1);
        if (Catalog.published(listing)) listing.put("status", "paused");
        c.ok(obj("ok", true));
    }

    /** The point's QR card for one placement: its public address with UTM marks, as a PNG and an SVG. */
    private static void qr(Call c) throws Exception {
        JSONObject point = point(c.q("point"), c.userId());
        String placement = c.q("placement"), slug = point.getString("slug");
        if (!PLACEMENTS.contains(placement)) throw new Call.Fail(400, "Выберите носитель QR-кода.");
        String label = List.of("Вывеска", "Стойка выдачи", "Наклейка на оборудование").get(PLACEMENTS.indexOf(placement));
        String url = "https://arendum.example/prokaty/" + slug + "?utm_source=qr&utm_medium=" + placement + "&utm_campaign=pvz";
        ByteMatrix matrix = Encoder.encode(url, ErrorCorrectionLevel.M).getMatrix();
        int size = matrix.getWidth(), module = 840 / (size + 8), left = (1080 - size * module) / 2, top = 360, under = top + size * module + 120;
        BufferedImage image = new BufferedImage(1080, 1480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1080, 1480);
        g.setColor(new Color(0x1457FF));
        g.fillRoundRect(72, 72, 112, 112, 28, 28);
        String title = point.getString("title"), name = title.replace("&", "&amp;").replace("<", "&lt;");
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1080\" height=\"1480\" viewBox=\"0 0 1080 1480\">"
                + "<rect width=\"1080\" height=\"1480\" fill=\"#fff\"/><rect x=\"72\" y=\"72\" width=\"112\" height=\"112\" rx=\"14\" fill=\"#1457ff\"/>"
                + "<g font-family=\"sans-serif\" fill=\"#101820\"><text x=\"216\" y=\"150\" font-size=\"56\" font-weight=\"bold\">Арендум</text>"
                + "<text x=\"72\" y=\"280\" font-size=\"44\">" + name + "</text><text x=\"" + left + "\" y=\"" + under + "\" font-size=\"40\">" + label
                + "</text></g><path fill=\"#101820\" d=\"");
        g.setColor(new Color(0x101820));
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
            g.drawString("Арендум", 216, 150);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 44));
            g.drawString(title, 72, 280);
            g.drawString(label, left, under);
        } catch (Error noFonts) {
            // a JVM without fonts draws the card without its words; the SVG keeps them
        }
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if (matrix.get(x, y) == 1) {
                    g.fillRect(left + x * module, top + y * module, module, module);
                    svg.append('M').append(left + x * module).append(' ').append(top + y * module)
                            .append('h').append(module).append('v').append(module).append('h').append(-module).append('z');
                }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        c.ok(obj("slug", slug, "url", url, "title", title + " · " + label, "visible", "published".equals(point.optString("status")) && !held(point),
                "svg", svg.append("\"/></svg>").toString(), "png", Base64.getEncoder().encodeToString(png.toByteArray())));
    }
}
