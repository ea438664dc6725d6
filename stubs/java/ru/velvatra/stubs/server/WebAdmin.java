// Plain stand-in for the web admin panel, which is not part of this app: there an admin asks for a
// code to pair a phone («Подключить телефон к админке») and is shown it with its QR link. Here it
// issues such codes for the seed admins (12 hex characters, valid 10 minutes, used once) and writes
// each, with its link, to the server's output for the person at the terminal; a test calls code().
package ru.velvatra.stubs.server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public final class WebAdmin {
    private record Code(String user, long expires) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Code> codes = new HashMap<>();

    private WebAdmin() {}

    static void reset() {
        codes.clear();
        for (String user : Admin.admins.keySet()) code(user);
    }

    /** A fresh pairing code for the admin USER, as the panel shows it. */
    public static String code(String user) {
        synchronized (Backend.class) {
            byte[] raw = new byte[6];
            RANDOM.nextBytes(raw);
            String code = HexFormat.of().formatHex(raw);
            codes.put(code, new Code(user, System.currentTimeMillis() + 600_000L));
            System.out.println("[админка] код подключения телефона для " + Accounts.name(Accounts.user(user)) + ": " + code
                    + " · https://rentals.example/mobile/admin-pair#code=" + code + " (10 минут)");
            return code;
        }
    }

    /** Shows a fresh code for USER unless one is still valid. */
    static void offer(String user) {
        for (Code code : codes.values()) if (code.user().equals(user) && code.expires() > System.currentTimeMillis()) return;
        code(user);
    }

    /** Uses CODE up: the admin it was issued for, or null when it is unknown or expired. */
    static String use(String code) {
        Code found = codes.remove(code.toLowerCase());
        return found == null || found.expires() < System.currentTimeMillis() ? null : found.user();
    }
}
