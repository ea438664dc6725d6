// Plain stand-in for billing, the payment service behind PRO and partner points, which can't be
// had here: its checkout pages (/pro, /otkryt-pvz) take no payment and answer that nothing was
// paid, so nothing typed or started in the app pays. Only a test's own direct call to pay()
// marks a subscription paid.
package ru.velvatra.stubs.server;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public final class Billing {
    /** Paid subscriptions: what was paid for (a point's id, or a user's id for a personal catalog) → paid until. */
    private static final Map<String, Instant> paid = new HashMap<>();

    private Billing() {}

    static void reset() { paid.clear(); }

    /** For a test's own call only: marks PRO for KEY paid for DAYS from now. */
    public static void pay(String key, int days) { paid.put(key, Instant.now().plus(Duration.ofDays(days))); }

    /** When KEY's paid PRO ends, or null when it isn't paid now. */
    static Instant paidUntil(String key) {
        Instant until = paid.get(key);
        return until != null && until.isAfter(Instant.now()) ? until : null;
    }

    static boolean route(Call c) throws Exception {
        if (!c.is("GET", "/pro") && !c.is("GET", "/otkryt-pvz")) return false;
        c.bytes(200, "text/html; charset=utf-8", ("<!doctype html><meta charset=\"utf-8\"><title>Оплата</title>"
                + "<p>Оплата не проведена: платёжный сервис здесь не подключён.</p>").getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
