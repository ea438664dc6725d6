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
import java.util.function.BiConsumer;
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

    /**
     * A transition: who may make it (null: either side), from which orders, to which status. A
     * move with a WAITING status needs both parties: the first to confirm puts the order in that
     * status and is answered waitingFor the other, the second moves it on. GUARD checks what the
     * acting side must have done first (throws Call.Fail), or is null.
     */
    public record Move(String role, Predicate<JSONObject> from, String to, String notice, String verb,
                       String waiting, BiConsumer<JSONObject, String> guard) {
        Move(String role, Predicate<JSONObject> from, String to, String notice, String verb) {
            this(role, from, to, notice, verb, null, null);
        }
    }

    /** The stages of a rental, as the progress bar counts them. */
    public static final List<String> STAGES = new ArrayList<>(List.of("Заявка", "Проверка личности", "Договор", "Оплата", "Передача", "Аренда", "Возврат"));
    public static final Map<String, Status> STATUSES = new HashMap<>();
    public static final Map<String, Move> MOVES = new HashMap<>();
    /**
     * Orders by publicId: publicId, listing, renterId, ownerId, title, startDate, days, total, status, createdAt,
     * requestKey; confirmed ("action:role" → true); and Workflow's terms, documents, consents, signatures, acts,
     * photos, reviews.
     */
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
        // The rental workflow after acceptance (Workflow, Identity).
        STATUSES.put("identity_pending", new Status("Проверка личности", 2, false, true, true,
                "Дождитесь проверки личности и перейдите к подписанию.", "Арендатор проходит проверку личности."));
        String sign = "Согласуйте проект договора и подпишите его кодом из письма.";
        STATUSES.put("signing", new Status("Подписание договора", 3, false, true, true, sign, sign));
        STATUSES.put("payment_pending", new Status("Ожидает оплаты", 4, false, true, false,
                "Оплатите аренду владельцу и подтвердите оплату.", "Подтвердите получение оплаты."));
        String handover = "Сделайте фотоакт передачи и подтвердите этап.";
        STATUSES.put("paid", new Status("Оплачено", 5, false, true, false, handover, handover));
        STATUSES.put("handover", new Status("Передача", 5, false, true, false, handover, handover));
        STATUSES.put("active", new Status("В аренде", 6, false, true, false,
                "Верните вещь в срок и сделайте фотоакт возврата.", "Примите вещь и сделайте фотоакт возврата."));
        String back = "Сверьте фотоакт возврата и подтвердите этап.";
        STATUSES.put("returning", new Status("Возврат", 7, false, true, false, back, back));
        String done = "Аренда завершена: вещь возвращена.";
        STATUSES.put("completed", new Status("Аренда завершена", 0, true, true, false, done, done));
        String dispute = "Открыт спор: поддержка свяжется с обеими сторонами.";
        STATUSES.put("disputed", new Status("Открыт спор", 0, false, true, false, dispute, dispute));
        Predicate<JSONObject> requested = is("requested");
        MOVES.put("accept", new Move("owner", requested, "accepted", "Заявка принята", "принял заявку"));
        MOVES.put("reject", new Move("owner", requested, "rejected", "Заявка отклонена", "отклонил заявку"));
        MOVES.put("cancel", new Move(null, order -> status(order).cancellable(), "cancelled", "Заявка отменена", "отменил заявку"));
        MOVES.put("identity_verified", new Move("renter", is("accepted", "identity_pending"), "signing", "Личность подтверждена",
                "подтвердил личность по заказу", null, Identity::checked));
        MOVES.put("direct_payment_confirmed", new Move(null, is("payment_pending"), "paid", "Подтверждение оплаты",
                "подтвердил расчёт по заказу", "payment_pending", null));
        MOVES.put("confirm_handover", new Move(null, is("paid", "handover"), "active", "Передача вещи",
                "подтвердил передачу по заказу", "handover", Workflow.act("handover")));
        MOVES.put("start_return", new Move(null, is("active"), "returning", "Возврат вещи", "начал возврат по заказу", null, Workflow.act("return")));
        MOVES.put("confirm_return", new Move(null, is("returning"), "completed", "Возврат вещи",
                "подтвердил возврат по заказу", "returning", Workflow.act("return")));
        MOVES.put("open_dispute", new Move(null, is("paid", "handover", "active", "returning"), "disputed", "Открыт спор",
                "открыл спор по заказу", null, Workflow::issue));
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

    static Predicate<JSONObject> is(String... statuses) { return order -> List.of(statuses).contains(order.optString("status")); }

    static String other(String role) { return role.equals("owner") ? "renter" : "owner"; }

    /** Whether ROLE has confirmed ACTION, one of the moves both sides must make. */
    static boolean confirmedBy(JSONObject order, String action, String role) {
        JSONObject confirmed = order.optJSONObject("confirmed");
        return confirmed != null && confirmed.optBoolean(action + ":" + role);
    }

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
        String step = role.equals("owner") ? status.ownerStep() : status.renterStep();
        for (Map.Entry<String, Move> move : MOVES.entrySet())
            if (move.getValue().waiting() != null && move.getValue().from().test(order) && confirmedBy(order, move.getKey(), role))
                step = "Вы подтвердили этап. Ожидаем вторую сторону.";
        JSONObject progress = step == null ? null : obj("stage", status.stage(), "stageCount", STAGES.size(),
                "stageLabel", status.stage() == 0 ? null : STAGES.get(status.stage() - 1), "nextStep", step);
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
                throw new Call.Fail(409, "Действие недоступно: " + status(order).label().toLowerCase() + ".");
            if (move.guard() != null) move.guard().accept(order, role);
            if (STATUSES.get(move.to()).holdsDates() && taken(order.getString("listing"), startsAt(order), endsAt(order), order))
                throw new Call.Fail(409, "Эти даты уже заняты другой арендой.");
            String action = text(body, "action"), waitingFor = null;
            if (move.waiting() != null) {
                if (order.optJSONObject("confirmed") == null) order.put("confirmed", new JSONObject());
                order.getJSONObject("confirmed").put(action + ":" + role, true);
                if (!confirmedBy(order, action, other(role))) waitingFor = other(role);
            }
            order.put("status", waitingFor == null ? move.to() : move.waiting());
            String other = order.getString(role.equals("owner") ? "renterId" : "ownerId");
            Notices.add(other, move.notice(), (role.equals("owner") ? "Владелец " : "Арендатор ") + move.verb() + " № "
                    + order.getString("publicId") + " на «" + order.getString("title") + "».", "/arendy/" + order.getString("publicId"));
            answer = obj("ok", true, "status", order.getString("status"), "waitingFor", waitingFor);
            answers.put(user + ":" + key, answer);
        }
        c.ok(answer);
    }
}
