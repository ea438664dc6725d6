// Replacement server: an order's rental workflow («Оформление аренды»): its summary and handover
// terms, the contract (drafts, consent, signing with a code sent by e-mail, the files), the photo
// acts of handover and return, reviews, and the contracts of a company's pickup points. The
// statuses and moves of the order are Orders'; the identity check is Identity's.
package ru.velvatra.stubs.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes the rental workflow endpoints, resolving the order first: Orders.forParty for party
 * routes, and contractOrder for contract routes, where side() also lets a company signer act as
 * "owner". The contract runs in order: saveDraft makes a hashed draft, consent records a side's
 * agreement to that draft's id, and signature sends an e-mailed six-digit code, then confirms it.
 * Confirming copies the draft into a final version, and once two sides have signed, the order
 * moves to payment_pending. Changing the terms marks the existing versions not current, so a new
 * draft must be made. Act photos live in a separate in-memory map.
 */
public final class Workflow {
    static final JSONObject CONSENT = obj("text", "Я прочитал(а) проект договора и согласен(на) с ним.", "revision", "consent-1"),
            SIGNATURE = obj("text", "Договор подписывается простой электронной подписью: кодом из письма на вашу почту.", "revision", "signature-1");
    /** The statuses in which the contract and the handover terms may still change. */
    private static final List<String> EDITABLE = List.of("requested", "accepted", "identity_pending", "signing");
    private static final DateTimeFormatter MSK = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", new Locale("ru")).withZone(Backend.MOSCOW);
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Pickup points (storefronts) by id, from the seed: title, company, city, public_address, pickup_hours. */
    static final Map<String, JSONObject> points = new HashMap<>();
    /** Act photos by id; a photo's part name is its order's publicId. */
    private static final Map<String, Call.Part> photos = new HashMap<>();
    /** Signing codes sent by e-mail, by challengeId: user, order, document, code, expires, tries. */
    private static final Map<String, JSONObject> challenges = new HashMap<>();

    private Workflow() {}

    static void reset(JSONObject seed) throws Exception {
        points.clear();
        photos.clear();
        challenges.clear();
        for (JSONObject point : Backend.list(seed.getJSONArray("storefronts"))) points.put(point.getString("id"), point);
    }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/mobile/rentals/*")) {
            if (c.q("view").equals("documents")) documents(c, contractOrder(c));
            else summary(c, Orders.forParty(c.arg(0), c.userId()));
        } else if (c.is("POST", "/api/mobile/rentals/*")) terms(c, Orders.forParty(c.arg(0), c.userId()));
        else if (c.is("POST", "/api/orders/*/agreement")) agreement(c, contractOrder(c));
        else if (c.is("POST", "/api/orders/*/consent")) consent(c, contractOrder(c));
        else if (c.is("POST", "/api/orders/*/email-signature")) signature(c, contractOrder(c));
        else if (c.is("GET", "/api/order-documents/*")) file(c);
        else if (c.is("GET", "/api/orders/*/act")) acts(c, Orders.forParty(c.arg(0), c.userId()));
        else if (c.is("POST", "/api/orders/*/act")) saveAct(c, Orders.forParty(c.arg(0), c.userId()));
        else if (c.is("GET", "/api/order-act-photos/*")) {
            Call.Part photo = photos.get(c.arg(0));
            if (photo == null || Orders.role(Orders.orders.get(photo.name()), c.userId()) == null) throw new Call.Fail(404, "Фото не найдено.");
            c.bytes(200, photo.type(), photo.data());
        } else if (c.is("POST", "/api/reviews")) review(c);
        else if (c.is("GET", "/api/mobile/company-documents")) company(c);
        else return false;
        return true;
    }

    static JSONObject point(JSONObject order) {
        JSONObject listing = Catalog.listings.get(order.optString("listing"));
        return listing == null ? null : points.get(listing.optString("storefrontId"));
    }

    /** The side USER takes in the order's contract: a party's role, or "owner" for one who signs for the owner's company. */
    private static String side(JSONObject order, JSONObject user) {
        String role = Orders.role(order, user.optString("id"));
        JSONObject point = point(order), storefront = user.optJSONObject("storefront");
        if (role != null || point == null || storefront == null || !user.optBoolean("can_sign_company")) return role;
        return point.optString("company").equals(storefront.optString("company")) ? "owner" : null;
    }

    /** The order of the path whose contract the user may see and sign; otherwise answered 404. */
    private static JSONObject contractOrder(Call c) {
        JSONObject order = Orders.orders.get(c.arg(0));
        if (order == null || side(order, c.user()) == null) throw new Call.Fail(404, "Заказ не найден.");
        return order;
    }

    /** The order's JSON array NAME (documents, consents, signatures, acts, photos), made when absent. */
    private static JSONArray array(JSONObject order, String name) throws Exception {
        if (order.optJSONArray(name) == null) order.put(name, new JSONArray());
        return order.getJSONArray(name);
    }

    /** The handover terms, first taken from the listing and its pickup point: address, kit, version. */
    private static JSONObject terms(JSONObject order) throws Exception {
        if (order.optJSONObject("terms") == null) {
            JSONObject listing = Catalog.listings.get(order.getString("listing")), point = point(order);
            String address = point != null ? text(point, "public_address") : text(listing, "privateAddress");
            order.put("terms", obj("address", address.isEmpty() ? null : address, "kit", text(listing, "kit"), "version", 1));
        }
        return order.getJSONObject("terms");
    }

    private static void summary(Call c, JSONObject order) throws Exception {
        String role = Orders.role(order, c.userId()), status = order.getString("status");
        JSONObject point = point(order), terms = new JSONObject(terms(order).toString()), reviews = order.optJSONObject("reviews");
        c.ok(obj("title", order.getString("title"), "stage", Orders.status(order).label(), "status", status, "role", role,
                "start", MSK.format(Orders.startsAt(order)), "end", MSK.format(Orders.endsAt(order)), "total", order.getLong("total"),
                "pickupPoint", point == null ? null : obj("title", point.opt("title"), "city", point.opt("city"),
                        "address", point.opt("public_address"), "hours", point.opt("pickup_hours")),
                "terms", terms.put("editable", role.equals("owner") && EDITABLE.contains(status)), "direct", true,
                "renterVerified", Identity.verified(Accounts.user(order.getString("renterId"))),
                "canReview", status.equals("completed") && (reviews == null || !reviews.has(role))));
    }

    /** The owner changes the handover terms; the contract's versions so far stop being current. */
    private static void terms(Call c, JSONObject order) throws Exception {
        JSONObject body = c.json(), terms = terms(order);
        String address = text(body, "address"), kit = text(body, "kit");
        if (!"owner".equals(Orders.role(order, c.userId()))) throw new Call.Fail(403, "Условия передачи уточняет владелец.");
        if (!EDITABLE.contains(order.getString("status"))) throw new Call.Fail(409, "Договор подписан: условия передачи уже не меняются.");
        if (address.length() < 4 || address.length() > 500 || kit.length() < 2 || kit.length() > 1000)
            throw new Call.Fail(400, "Укажите место передачи и комплект вещи.");
        if (body.optInt("version") != terms.getInt("version")) throw new Call.Fail(409, "Условия уже изменились. Обновите аренду.");
        terms.put("address", address).put("kit", kit).put("version", terms.getInt("version") + 1);
        for (JSONObject version : Backend.list(order.optJSONArray("documents"))) version.put("current", false);
        Notices.add(order.getString("renterId"), "Условия передачи изменены", "Владелец уточнил место передачи и комплект по заказу № "
                + order.getString("publicId") + ": согласуйте новую версию договора.", "/arendy/" + order.getString("publicId"));
        c.ok(obj("terms", terms));
    }

    private static void documents(Call c, JSONObject order) throws Exception {
        JSONObject point = point(order);
        c.ok(obj("status", order.getString("status"), "role", side(order, c.user()), "canSign", true,
                "signingNotice", point == null ? null : "Со стороны владельца договор подписывается от имени " + point.optString("company") + ".",
                "versions", array(order, "documents"), "consents", array(order, "consents"), "signatures", array(order, "signatures"),
                "consent", CONSENT, "signature", SIGNATURE));
    }

    /** The current contract version in STATE ("draft" or "final"), or null. */
    private static JSONObject current(JSONObject order, String state) throws Exception {
        for (JSONObject version : Backend.list(array(order, "documents")))
            if (version.optBoolean("current") && state.equals(version.optString("state"))) return version;
        return null;
    }

    private static JSONObject version(String state, int number, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
        return obj("id", Backend.uuid(), "state", state, "version", number, "current", true, "verified_parties", 0,
                "preview", text, "mime", "text/plain", "sha256", HexFormat.of().formatHex(digest));
    }

    private static void agreement(Call c, JSONObject order) throws Exception {
        if (!EDITABLE.contains(order.getString("status"))) throw new Call.Fail(409, "Договор по этому заказу уже не меняется.");
        c.ok(obj("document", saveDraft(order)));
    }

    /** The current draft of the order's contract, made from the order and its terms when there is none. */
    public static JSONObject saveDraft(JSONObject order) throws Exception {
        JSONObject draft = current(order, "draft");
        if (draft != null) return draft;
        int number = 1;
        for (JSONObject version : Backend.list(array(order, "documents"))) {
            number = Math.max(number, version.getInt("version") + 1);
            version.put("current", false);
        }
        array(order, "documents").put(draft = version("draft", number, contract(order, number)));
        return draft;
    }

    private static String contract(JSONObject order, int number) throws Exception {
        JSONObject terms = terms(order), point = point(order);
        return "Договор аренды № " + order.getString("publicId") + ", версия " + number + "\n\n"
                + "Арендодатель: " + Accounts.name(Accounts.user(order.getString("ownerId")))
                + (point == null ? "" : ", " + point.getString("company") + ", " + point.getString("title")) + "\n"
                + "Арендатор: " + Accounts.name(Accounts.user(order.getString("renterId"))) + "\n"
                + "Вещь: " + order.getString("title") + "\nКомплект: " + terms.getString("kit") + "\n"
                + "Срок: с " + MSK.format(Orders.startsAt(order)) + " по " + MSK.format(Orders.endsAt(order)) + " МСК, "
                + order.getInt("days") + " сут.\n"
                + "Место передачи: " + (terms.isNull("address") ? "согласуется в переписке по заказу" : terms.getString("address")) + "\n"
                + "Плата за аренду: " + order.getLong("total") + " ₽, расчёт напрямую между сторонами.\n\n"
                + "Стороны сверяют вещь и комплект фотоактами при передаче и при возврате. Арендатор возвращает вещь в том же "
                + "состоянии с учётом нормального износа. Споры стороны решают через поддержку сервиса.\n";
    }

    /** The current draft that the request names by documentId and hash; otherwise answered 409. */
    private static JSONObject draft(JSONObject order, JSONObject body) throws Exception {
        JSONObject draft = current(order, "draft");
        if (!EDITABLE.contains(order.getString("status")) || draft == null || !draft.getString("id").equals(text(body, "documentId"))
                || !draft.getString("sha256").equals(text(body, "hash")))
            throw new Call.Fail(409, "Проект договора изменился. Обновите договор.");
        return draft;
    }

    /** The sides in the order's LIST (consents, signatures) whose KEY is VALUE. */
    private static List<String> parties(JSONObject order, String list, String key, String value) throws Exception {
        List<String> parties = new ArrayList<>();
        for (JSONObject entry : Backend.list(array(order, list)))
            if (value.equals(entry.optString(key)) && !parties.contains(entry.optString("party"))) parties.add(entry.optString("party"));
        return parties;
    }

    private static void consent(Call c, JSONObject order) throws Exception {
        JSONObject body = c.json(), draft = draft(order, body);
        String role = side(order, c.user());
        if (!body.optBoolean("accepted") || !CONSENT.getString("revision").equals(text(body, "revision")))
            throw new Call.Fail(400, "Подтвердите согласие с проектом договора.");
        if (!parties(order, "consents", "document_id", draft.getString("id")).contains(role))
            array(order, "consents").put(obj("party", role, "document_id", draft.getString("id")));
        c.ok(obj("ok", true));
    }

    /**
     * request: sends a 6-digit code by e-mail for signing the current draft; confirm: checks it and
     * records the signature on the final version (the draft's text, fixed at the first signature).
     * Once both sides have signed, the order moves on to payment.
     */
    private static void signature(Call c, JSONObject order) throws Exception {
        JSONObject user = c.user(), body = c.json();
        String role = side(order, user), publicId = order.getString("publicId"), id = text(body, "challengeId");
        if (text(body, "action").equals("request")) {
            JSONObject draft = draft(order, body);
            if (!order.getString("status").equals("signing")) throw new Call.Fail(409, "Договор подписывают после проверки личности арендатора.");
            if (!parties(order, "consents", "document_id", draft.getString("id")).contains(role))
                throw new Call.Fail(409, "Сначала подтвердите согласие с проектом.");
            if (!body.optBoolean("accepted") || !SIGNATURE.getString("revision").equals(text(body, "revision")))
                throw new Call.Fail(400, "Примите правила подписания кодом.");
            if (parties(order, "signatures", "document_hash", draft.getString("sha256")).contains(role))
                throw new Call.Fail(409, "Вы уже подписали этот договор.");
            String email = text(user, "email"), code = String.format("%06d", RANDOM.nextInt(1_000_000));
            if (email.isEmpty()) throw new Call.Fail(400, "Укажите почту в личных данных.");
            challenges.put(id = Backend.uuid(), obj("user", user.getString("id"), "order", publicId, "document", draft.getString("id"),
                    "code", code, "expires", System.currentTimeMillis() + 600_000, "tries", 0));
            Mail.send(email, "Код для подписи договора № " + publicId, "Код для подписи договора аренды № " + publicId + " «"
                    + order.getString("title") + "»: " + code + ". Он действует 10 минут. Никому его не сообщайте.");
            c.ok(obj("challengeId", id, "email", email));
            return;
        }
        JSONObject challenge = challenges.get(id);
        if (challenge == null || !challenge.getString("user").equals(user.getString("id")) || !challenge.getString("order").equals(publicId)
                || challenge.getLong("expires") < System.currentTimeMillis())
            throw new Call.Fail(400, "Код устарел. Запросите новый код.");
        if (!challenge.getString("code").equals(text(body, "code"))) {
            if (challenge.put("tries", challenge.getInt("tries") + 1).getInt("tries") >= 5) challenges.remove(id);
            throw new Call.Fail(400, "Неверный код. Проверьте письмо или запросите новый код.");
        }
        challenges.remove(id);
        JSONObject draft = current(order, "draft"), signed = current(order, "final");
        if (draft == null || !order.getString("status").equals("signing") || !draft.getString("id").equals(challenge.getString("document")))
            throw new Call.Fail(409, "Проект договора изменился. Обновите договор.");
        if (signed == null || !signed.getString("sha256").equals(draft.getString("sha256")))
            array(order, "documents").put(signed = version("final", draft.getInt("version"), draft.getString("preview")));
        array(order, "signatures").put(obj("party", role, "document_hash", signed.getString("sha256")));
        int count = parties(order, "signatures", "document_hash", signed.getString("sha256")).size();
        signed.put("verified_parties", count);
        if (count == 2) {
            draft.put("current", false);
            order.put("status", "payment_pending");
        }
        Notices.add(order.getString(role.equals("owner") ? "renterId" : "ownerId"), "Договор подписан", (count == 2
                ? "Обе стороны подписали договор по заказу № " + publicId + ". Дальше — оплата."
                : (role.equals("owner") ? "Владелец" : "Арендатор") + " подписал договор по заказу № " + publicId + ". Подпишите его своим кодом."),
                "/arendy/" + publicId);
        c.ok(obj("signedParties", count));
    }

    /** A contract version's file, for either side of its order. */
    private static void file(Call c) throws Exception {
        JSONObject user = c.user();
        for (JSONObject order : Orders.orders.values())
            for (JSONObject version : Backend.list(order.optJSONArray("documents")))
                if (version.optString("id").equals(c.arg(0)) && side(order, user) != null) {
                    c.bytes(200, version.getString("mime") + "; charset=utf-8", version.getString("preview").getBytes(UTF_8));
                    return;
                }
        throw new Call.Fail(404, "Документ не найден.");
    }

    private static JSONObject ownAct(JSONObject order, String stage, String role) {
        for (JSONObject act : Backend.list(order.optJSONArray("acts")))
            if (act.optString("stage").equals(stage) && act.optString("party").equals(role)) return act;
        return null;
    }

    private static int photoCount(JSONObject order, String stage, String role) {
        int count = 0;
        for (JSONObject photo : Backend.list(order.optJSONArray("photos")))
            if (photo.optString("stage").equals(stage) && photo.optString("party").equals(role)) count++;
        return count;
    }

    /** An act is locked once its side has confirmed the stage. */
    private static boolean locked(JSONObject order, String stage, String role) {
        return Orders.confirmedBy(order, stage.equals("handover") ? "confirm_handover" : "confirm_return", role);
    }

    /** The guard of confirming STAGE: the side's own act of it, saved with 3 to 6 photos. */
    static BiConsumer<JSONObject, String> act(String stage) {
        return (order, role) -> {
            if (ownAct(order, stage, role) == null || photoCount(order, stage, role) < 3)
                throw new Call.Fail(409, "Сначала сохраните свой фотоакт с 3–6 фото.");
        };
    }

    /** The guard of a dispute: an own act that marks a discrepancy. */
    static void issue(JSONObject order, String role) {
        for (JSONObject act : Backend.list(order.optJSONArray("acts")))
            if (act.optString("party").equals(role) && act.optString("condition").equals("issue")) return;
        throw new Call.Fail(409, "Опишите расхождения в своём фотоакте.");
    }

    private static void acts(Call c, JSONObject order) throws Exception {
        JSONArray acts = new JSONArray();
        for (JSONObject act : Backend.list(order.optJSONArray("acts"))) {
            JSONObject view = new JSONObject(act.toString()).put("locked", locked(order, act.getString("stage"), act.getString("party")));
            view.remove("requestKey");
            acts.put(view);
        }
        c.ok(obj("role", Orders.role(order, c.userId()), "status", order.getString("status"), "acts", acts, "photos", array(order, "photos")));
    }

    /** Saves the side's act of a stage while that stage is open; a repeated requestKey gets the saved act again. */
    private static void saveAct(Call c, JSONObject order) throws Exception {
        String role = Orders.role(order, c.userId()), stage = String.valueOf(c.field("stage")), key = String.valueOf(c.field("requestKey"));
        JSONObject own = ownAct(order, stage, role);
        if (own != null && key.equals(own.optString("requestKey"))) {
            c.ok(obj("act", own));
            return;
        }
        if (!(stage.equals("return") ? List.of("active", "returning") : stage.equals("handover") ? List.of("signing", "payment_pending", "paid", "handover")
                : List.of()).contains(order.getString("status")) || locked(order, stage, role))
            throw new Call.Fail(409, "Фотоакт этого этапа сейчас закрыт для изменений.");
        if (!String.valueOf(own == null ? 0 : own.getInt("revision")).equals(c.field("revision")))
            throw new Call.Fail(409, "Фотоакт уже изменился. Обновите его.");
        String kit = String.valueOf(c.field("kit")).trim(), serial = String.valueOf(c.field("serial")).trim(),
                comment = String.valueOf(c.field("comment")).trim(), condition = String.valueOf(c.field("condition"));
        if (kit.length() < 2 || kit.length() > 1000 || serial.length() < 2 || serial.length() > 150 || comment.length() > 1000
                || !List.of("ok", "issue").contains(condition) || condition.equals("issue") && comment.length() < 10)
            throw new Call.Fail(400, "Укажите комплект и серийный номер. Если есть расхождения, опишите их.");
        List<Call.Part> files = c.files("files");
        if (files.size() + photoCount(order, stage, role) > 6) throw new Call.Fail(400, "Можно добавить до 6 фото всего.");
        for (Call.Part file : files)
            if (!String.valueOf(file.type()).startsWith("image/") || file.data().length > 5 << 20)
                throw new Call.Fail(400, "Каждое фото — изображение до 5 МБ.");
        for (Call.Part file : files) {
            String id = Backend.uuid();
            photos.put(id, new Call.Part(order.getString("publicId"), null, file.type(), file.data()));
            array(order, "photos").put(obj("id", id, "stage", stage, "party", role));
        }
        if (own == null) array(order, "acts").put(own = obj("stage", stage, "party", role, "revision", 0));
        own.put("kit", kit).put("serial", serial).put("comment", comment).put("condition", condition)
                .put("requestKey", key).put("revision", own.getInt("revision") + 1);
        c.ok(obj("act", own));
    }

    /** A review of a completed rental, once per side. */
    private static void review(Call c) throws Exception {
        JSONObject body = c.json(), order = Orders.forParty(text(body, "orderId"), c.userId());
        String role = Orders.role(order, c.userId()), text = text(body, "body");
        int rating = body.optInt("rating");
        if (!order.getString("status").equals("completed")) throw new Call.Fail(409, "Отзыв можно оставить после завершения аренды.");
        if (order.optJSONObject("reviews") == null) order.put("reviews", new JSONObject());
        if (order.getJSONObject("reviews").has(role)) throw new Call.Fail(409, "Вы уже оставили отзыв об этой аренде.");
        if (rating < 1 || rating > 5 || text.length() < 10 || text.length() > 1000)
            throw new Call.Fail(400, "Выберите оценку и напишите от 10 до 1000 символов.");
        order.getJSONObject("reviews").put(role, obj("rating", rating, "body", text, "status", "pending", "created_at", Instant.now().toString()));
        c.send(201, obj("ok", true));
    }

    /** The contracts of the orders at the pickup points of the user's company, newest first. */
    private static void company(Call c) throws Exception {
        JSONObject user = c.user(), storefront = user.optJSONObject("storefront");
        if (!user.optBoolean("can_sign_company") || storefront == null) throw new Call.Fail(403, "Нет права подписи от имени компании.");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject order : Orders.orders.values()) {
            JSONObject point = point(order), signed = current(order, "final");
            if (point == null || !point.getString("company").equals(storefront.optString("company")) || array(order, "documents").length() == 0) continue;
            String state = signed == null ? "Проект договора" : signed.getInt("verified_parties") == 2 ? "Договор подписан" : "Подписание";
            items.add(0, obj("id", order.getString("publicId"), "company", point.getString("company"),
                    "label", state + " · " + point.getString("title"), "title", order.getString("title")));
        }
        c.ok(obj("items", Backend.arr(items)));
    }
}
