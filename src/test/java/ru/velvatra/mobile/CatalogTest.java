/*
 * Catalog search tests: text search, the empty result, the filter sheet with its price check, and
 * category tiles.
 */
package ru.velvatra.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatalogTest extends AppCase {
    @Test
    public void searchesByTextAndSaysWhenNothingMatches() {
        type("Найти оборудование", "перфоратор");
        tap("Найти");
        shows("Перфоратор Bosch");
        hides("Палатка четырёхместная");
        type("Найти оборудование", "батут");
        tap("Найти");
        // A query with no match shows the empty message instead of a list.
        shows("Объявления не найдены.");
    }

    @Test
    public void filtersByCategoryCityAndPriceSortedByPrice() {
        tap("Фильтры");
        select("Категория", "Инструменты");
        type("Любой город", "Москва");
        type("От", "400");
        type("До", "800");
        select("Сортировка", "Сначала дороже");
        tap("Показать");
        String screen = screen();
        // Price-descending order is checked by where each title first appears in the screen dump.
        assertTrue(screen, screen.indexOf("Перфоратор Bosch") < screen.indexOf("Шуруповёрт Makita"));
        hides("Камера Sony", "Лестница-трансформер", "Парогенератор");
        shows("Фильтры · 5");
    }

    @Test
    public void priceFromAboveToKeepsTheFiltersOpen() {
        tap("Фильтры");
        type("От", "900");
        type("До", "500");
        tap("Показать");
        // With "от" above "до", the sheet stays open with the message and its Показать button.
        shows("Цена «до» должна быть не ниже цены «от»", "[Показать]");
    }

    @Test
    public void categoryTileShowsItsListings() {
        tap("Туризм");
        shows("Палатка четырёхместная");
        hides("Перфоратор Bosch");
        // "Все" clears the category and brings the other listings back.
        tap("Все");
        shows("Перфоратор Bosch");
    }
}
