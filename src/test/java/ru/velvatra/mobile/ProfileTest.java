/*
 * Profile editor test: a one-letter name is refused, a draft survives recreate and is saved, and a
 * draft kept in a Bundle from one account must not open the editor after signing in with another.
 */
package ru.velvatra.mobile;

import android.os.Bundle;
import org.junit.Test;
import org.robolectric.Robolectric;
import ru.velvatra.stubs.Screen;

public class ProfileTest extends AppCase {
    @Test
    public void savesNameAndCityAndKeepsTheDraftOnlyForTheSameUser() throws Exception {
        signIn("Яндекс ID");
        tap("Личные данные");
        type("Имя", "М");
        type("Город", "Казань");
        tap("Сохранить");
        shows("поле «Имя»: М (ошибка: Заполните поле)");
        type("Имя", "Мария");
        Bundle draft = new Bundle();
        app.saveInstanceState(draft);
        // Recreating from the saved state must bring back both typed values.
        app.recreate();
        Screen.settle();
        shows("поле «Имя»: Мария", "поле «Город»: Казань");
        tap("Сохранить");
        shows("Данные сохранены.", "Мария Смирнова", "Казань");
        tap("Выйти из профиля");
        tap("Выйти");
        signIn("Сбер ID");
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup(draft);
        Screen.settle();
        shows("Игорь Петров");
        hides("поле «Имя»");
    }
}
