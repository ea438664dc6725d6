/*
 * Listing page tests: the photo gallery and its viewer, similar-listing suggestions, and
 * favourites kept from cards and from the listing page.
 */
package ru.velvatra.mobile;

import org.junit.Test;

public class ListingTest extends AppCase {
    @Test
    public void opensListingWithItsGalleryAndViewer() {
        tap("Открыть объявление: Перфоратор");
        shows("Перфоратор Bosch GBH 2-26", "700 ₽ / сутки", "Мощный перфоратор", "1 / 3", "[Арендовать]", "[Написать владельцу]");
        // The arrow moves the gallery from 1 / 3 to 2 / 3, and the viewer then opens at that same
        // photo.
        tap("›");
        shows("2 / 3");
        tap("Открыть фото 2 из 3");
        shows("Фото 2 из 3");
        hides("Не удалось открыть фото.");
    }

    @Test
    public void recommendsSimilarListingsOnTheListingAndTheCatalog() {
        tap("Открыть объявление: Перфоратор");
        shows("Похожее оборудование", "Открыть объявление: Шуруповёрт Makita, 450 ₽ / сутки");
        restart();
        // After a restart, the catalog home offers the same similar listing as the viewed listing
        // did.
        shows("Похожие объявления", "Открыть объявление: Шуруповёрт Makita, 450 ₽ / сутки");
    }

    @Test
    public void favouritesAreKeptFromCardsAndTheListingAndLoadedInTheirTab() {
        tap("Избранное");
        shows("Сохраните оборудование из карточки объявления.");
        tap("Поиск");
        // The first card's favourite button saves the drill, as the favourites tab later confirms.
        tap("В избранное");
        shows("[Убрать из избранного]");
        tap("Открыть объявление: Камера Sony");
        tap("В избранное");
        shows("[Убрать из избранного]");
        tap("Избранное");
        shows("Перфоратор Bosch", "Камера Sony");
        hides("Палатка четырёхместная");
        tap("Убрать из избранного");
        hides("Перфоратор Bosch");
        shows("Камера Sony");
    }
}
