/*
 * Gives rental tests the two account ids, orders seeded straight on the server, and a switch from
 * one signed-in account to the other.
 */
package ru.velvatra.mobile;

import java.time.LocalDate;
import java.time.ZoneId;
import ru.velvatra.stubs.server.Orders;

/** Both sides of a rental: Анна (Яндекс ID) rents, Игорь (Сбер ID) owns most listings. */
abstract class RentalCase extends AppCase {
    static final String ANNA = "6f1c2a0e-3b4d-4e5f-8a9b-0c1d2e3f4a51", IGOR = "9a8b7c6d-5e4f-4a3b-9c2d-1e0f2a3b4c62";

    /** An order made on the server by hand: RENTER's request for LISTING from today + FROM for DAYS, then set to STATUS. */
    static String order(String renter, String listing, int from, int days, String status) throws Exception {
        // Days count from today in Moscow, so FROM 1 is tomorrow there whatever the machine's
        // zone; the publicId returned is the number the app shows and is searched by.
        return Orders.create(renter, listing, LocalDate.now(ZoneId.of("Europe/Moscow")).plusDays(from), days)
                .put("status", status).getString("publicId");
    }

    /** Signs out from the profile and signs in with the other provider. */
    void switchTo(String provider) throws Exception {
        tap("Профиль");
        tap("Выйти из профиля");
        tap("Выйти");
        signIn(provider);
    }
}
