// Replacement server: availability, booking requests and orders with their status transitions.
package ru.velvatra.stubs.server;

import static ru.velvatra.stubs.server.Backend.obj;
import static ru.velvatra.stubs.server.Backend.text;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import org.json.JSONObject;

public final class Orders {
    /**
     * What a status means to the app: its label, its stage (0: none, so no progress box), whether
     * the order is history, whether it holds the listing's dates, whether either side may still
     * cancel, and the next step as the renter and the owner read it.
     */
    public record Status(String label, int stage, boolean inHistory, boolean holdsDates, boolean cancellable,
                         String renterStep, String ownerStep) {}

    /** A transition: who may make it (null: either side), from which orders, to which status. */
    public record Move(String role, Predicate<JSONObject> from, String to, String notice, String verb) {}

    /** The stages of a rental, as the progress bar counts them. */
    public static final List<String> STAGES = new ArrayList<>(List.of("Заявка", "Проверка личности", "Договор", "Оплата", "Передача", "Аренда", "Возврат"));
    public static final Map<String, Status> STATUSES = new HashMap<>();
    public static final Map<String, Move> MOVES = new HashMap<>();
    /** Orders by publicId: publicId, listing, renterId, ownerId, title, startDate, days, total, status, createdAt, requestKey. */
    public static final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private static final Map<String, JSONObject> answers = new HashMap<>();
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMMM", new Locale("ru"));

    static {
        STATUSES.put("requested", new Status("Ждёт решения владельца", 1, false, false, true,
                "Владелец рассмотрит заявку и ответит в уведомлениях.", "Примите или отклоните заявку."));
        STATUSES.put("accepted", new Status("Заявка принята", 2, false, true, true,
                "Подтвердите личность в разделе «Оформление аренды».", "Арендатор подтверждает личность."));
        STATUSES.put("rejected", new Status("Заявка отклонена", 0, true, false, false, null, null));
        STATUSES.put("cancelled", new Status("Заявка отменена", 0, true, false, false, null, null));
        Predicate<JSONObject> requested = order -> "requested".equals(order.optString("status"));
        MOVES.put("accept", new Move("owner", requested, "accepted", "Заявка принята", "принял"));
        MOVES.put("reject", new Move("owner", requested, "rejected", "Заявка отклонена", "отклонил"));
        MOVES.put("cancel", new Move(null, order -> status(order).cancellable(), "cancelled", "Заявка отменена", "отменил"));
    }

    private Orders() {}

    static void reset() {
        orders.clear();
        answers.clear();
    }

    static boolean route(Call c) throws Exception {
        if (c.is("GET", "/api/availability")) availability(c);
        else if (c.is("POST", "/api/orders")) book(c);
        else if (c.is("GET", "/api/orders")) {
            String user = c.userId();
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject order : orders.values()) if (role(order, user) != null) mine.add(0, view(order, user));
            c.ok(obj("orders", Backend.arr(mine)));
        } else if (c.is("POST", "/api/orders/*/transitions")) transition(c);
        else return false;
        return true;
    }

    static Status status(JSONObject order) { return STATUSES.get(order.optString("status")); }

    /** "renter" or "owner" for a party of the order, otherwise null. */
    public static String role(JSONObject order, String userId) {
        return userId.equals(order.optString("renterId")) ? "renter" : userId.equals(order.optString("ownerId")) ? "owner" : null;
    }

    /** The order with this publicId if the user is one of its parties; otherwise answered 404. */
    public static JSONObject forParty(String publicId, String userId) {
        JSONObject order = orders.get(publicId);
        if (order == null || role(order, userId) == null) throw new Call.Fail(404, "Заказ не найден.");
        return order;
    }

    /** Handover at noon Moscow time on the first day; return at noon after the last. */
    public static Instant startsAt(JSONObject order) { return noon(LocalDate.parse(order.optString("startDate"))); }

    public static Instant endsAt(JSONObject order) { return noon(LocalDate.parse(order.optString("startDate")).plusDays(order.optInt("days"))); }

    private static Instant noon(LocalDate day) { return day.atTime(LocalTime.NOON).atZone(Backend.MOSCOW).toInstant(); }

    /** The order as GET /api/orders shows it to this user. */
    public static JSONObject view(JSONObject order, String userId) {
        String role = role(order, userId);
        Status status = status(order);
        JSONObject progress = status.stage() == 0 ? null : obj("stage", status.stage(), "stageCount", STAGES.size(),
                "stageLabel", STAGES.get(status.stage() - 1), "nextStep", role.equals("owner") ? status.ownerStep() : status.renterStep());
        JSONObject other = Accounts.users.get(order.optString(role.equals("owner") ? "renterId" : "ownerId"));
        return obj("publicId", order.optString("publicId"), "role", role, "title", order.optString("title"),
                "status", order.optString("status"), "statusLabel", status.label(),
                "startsAt", startsAt(order).toString(), "endsAt", endsAt(order).toString(),
                "totalAmount", order.optLong("total"), "inHistory", status.inHistory(), "progress", progress,
                "counterpartName", other == null ? "" : Accounts.name(other),
                "canDecide", role.equals("owner") && MOVES.get("accept").from().test(order),
                "canCancel", status.cancellable());
    }

    /** True when another order of the listing that holds its dates overlaps these. */
    static boolean taken(String listing, Instant start, Instant end, JSONObject except) {
        for (JSONObject other : orders.values())
            if (other != except && other.optString("listing").equals(listing) && status(other).holdsDates()
                    && startsAt(other).isBefore(end) && start.isBefore(endsAt(other))) return true;
        return false;
    }

    private static LocalDate startDate(String value) {
        try {
            LocalDate start = LocalDate.parse(value);
            if (!start.isBefore(LocalDate.now(Backend.MOSCOW))) return start;
        } catch (DateTimeParseException ignored) {
        }
        throw new Call.Fail(400, "Выберите дату получения не раньше сегодняшней.");
    }

    private static int days(JSONObject listing, int days) {
        int minimum = Math.max(1, listing.optInt("minRentalDays", 1));
        if (days < minimum || days > 30) throw new Call.Fail(400, "Срок аренды — от " + minimum + " до 30 суток.");
        return days;
    }

    private static void availability(Call c) throws Exception {
        JSONObject listing = Catalog.bySlug(c.q("item"));
        LocalDate start = startDate(c.q("start"));
        int days = days(listing, c.q("days").matches("[0-9]{1,2}") ? Integer.parseInt(c.q("days")) : 0);
        Instant from = noon(start), to = noon(start.plusDays(days));
        c.ok(obj("available", !taken(listing.getString("publicId"), from, to, null), "start", from.toString(),
                "end", to.toString(), "rental", (long) listing.getInt("pricePerDay") * days));
    }

    private static void book(Call c) throws Exception {
        JSONObject user = c.user(), body = c.json();
        String renter = user.getString("id"), key = text(body, "requestKey");
        for (JSONObject order : orders.values())
            if (!key.isEmpty() && key.equals(order.optString("requestKey")) && renter.equals(order.optString("renterId"))) {
                c.ok(obj("order", order.getString("publicId")));
                return;
            }
        JSONObject listing = Catalog.bySlug(text(body, "listingSlug"));
        if (listing.getString("ownerId").equals(renter)) throw new Call.Fail(400, "Нельзя арендовать своё объявление.");
        LocalDate start = startDate(text(body, "startDate"));
        int days = days(listing, body.optInt("days"));
        if (text(user, "phone").isEmpty())
            throw new Call.Fail(400, "Укажите в личных данных телефон для связи по аренде.", "profile_required");
        JSONObject order = create(renter, listing.getString("publicId"), start, days);
        order.put("requestKey", key);
        c.send(201, obj("order", order.getString("publicId")));
    }

    /** A new request of RENTER for the listing (publicId); its owner gets a notice. Answered 409 when the dates are taken. */
    public static JSONObject create(String renter, String listingId, LocalDate start, int days) throws Exception {
        JSONObject listing = Catalog.listings.get(listingId);
        if (taken(listingId, noon(start), noon(start.plusDays(days)), null))
            throw new Call.Fail(409, "Эти даты уже заняты. Выберите другой период.");
        String publicId = "R-" + (2001 + orders.size());
        JSONObject order = obj("publicId", publicId, "listing", listing.getString("publicId"), "renterId", renter,
                "ownerId", listing.getString("ownerId"), "title", listing.getString("title"), "startDate", start.toString(),
                "days", days, "total", (long) listing.getInt("pricePerDay") * days, "status", "requested",
                "createdAt", Instant.now().toString());
        orders.put(publicId, order);
        Messages.orderThread(order);
        Notices.add(order.getString("ownerId"), "Новая заявка на аренду", Accounts.name(Accounts.user(renter)) + " просит «"
                + order.getString("title") + "» на " + days + " сут. с " + start.format(DAY) + ". Заявка № " + publicId + ".", "/arendy/" + publicId);
        return order;
    }

    /** Moves the order on by an action; a repeated idempotencyKey gets the first answer again. */
    private static void transition(Call c) throws Exception {
        String user = c.userId();
        JSONObject order = forParty(c.arg(0), user), body = c.json();
        String key = text(body, "idempotencyKey"), role = role(order, user);
        if (key.isEmpty()) throw new Call.Fail(400, "Нет ключа запроса.");
        JSONObject answer = answers.get(user + ":" + key);
        if (answer == null) {
            Move move = MOVES.get(text(body, "action"));
            if (move == null) throw new Call.Fail(400, "Неизвестное действие.");
            if (move.role() != null && !move.role().equals(role))
                throw new Call.Fail(403, "Это может сделать только " + (move.role().equals("owner") ? "владелец." : "арендатор."));
            if (!move.from().test(order))
                throw new Call.Fail(409, "Действие уже недоступно: " + status(order).label().toLowerCase() + ".");
            if (STATUSES.get(move.to()).holdsDates() && taken(order.getString("listing"), startsAt(order), endsAt(order), order))
                throw new Call.Fail(409, "Эти даты уже заняты другой арендой.");
            order.put("status", move.to());
            String other = order.getString(role.equals("owner") ? "renterId" : "ownerId");
            Notices.add(other, move.notice(), (role.equals("owner") ? "Владелец " : "Арендатор ") + move.verb() + " заявку № "
                    + order.getString("publicId") + " на «" + order.getString("title") + "».", "/arendy/" + order.getString("publicId"));
            answer = obj("ok", true, "status", move.to(), "waitingFor", null);
            answers.put(user + ":" + key, answer);
        }
        c.ok(answer);
    }
}
