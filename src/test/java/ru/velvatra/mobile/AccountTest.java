/*
 * Sign-in, sign-out and session tests driven through MainActivity's screens, with each login
 * finished by Device.browser.
 */
package ru.velvatra.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import ru.velvatra.stubs.Screen;

public class AccountTest extends AppCase {
    @Test
    public void signsInWithYandexIdAndWithSberId() throws Exception {
        signIn("Яндекс ID");
        shows("Анна Смирнова", "Москва", "[Выйти из профиля]");
        tap("Выйти из профиля");
        tap("Выйти");
        shows("[Войти через Яндекс ID]");
        signIn("Сбер ID");
        shows("Игорь Петров", "Санкт-Петербург", "Личность подтверждена", "Рабочий кабинет", "[Открыть кабинет ПВЗ]");
    }

    @Test
    public void aLoginCodeTheServerDidNotIssueIsRefused() {
        tap("Профиль");
        tap("Войти через Яндекс ID");
        // A login deep link whose 43-character code the server never issued must fail and leave
        // the sign-in button on screen.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("velvatra-mobile://login?code=" + "A".repeat(43))));
        Screen.settle();
        shows("Вход не завершён. Попробуйте снова.", "[Войти через Яндекс ID]");
    }

    @Test
    public void staysSignedInAcrossARestartUntilTheServerEndsTheSession() throws Exception {
        signIn("Яндекс ID");
        restart();
        tap("Профиль");
        shows("Анна Смирнова");
        // Reads the same preferences key that SessionStore writes, so the test can end the session
        // itself.
        String cookie = app.get().getPreferences(Activity.MODE_PRIVATE).getString("session", null);
        // Logging out directly against the server, outside the app, leaves the app holding a
        // cookie the server no longer accepts. The next visit to the profile must then report the
        // expired session.
        HttpURLConnection logout = (HttpURLConnection) new URL("https://rental-app.example/api/auth/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("Cookie", cookie);
        assertEquals(200, logout.getResponseCode());
        tap("Поиск");
        tap("Профиль");
        shows("Сессия истекла. Войдите снова.", "[Войти через Яндекс ID]");
    }

    @Test
    public void profileHomeShowsTheAccountAndItsRows() throws Exception {
        signIn("Сбер ID");
        shows("Игорь Петров", "[Личные данные. Имя, город и данные для аренды]", "[Мои объявления", "[Мои аренды",
                "[Центр уведомлений", "[Поддержка. Переписка с командой Впрокат]", "[Обновления приложения. 0.2.57]", "[Выйти из профиля]");
        tap("Выйти из профиля");
        tap("Выйти");
        // After signing out, a restart must not bring the session back, so sign-out has to clear
        // the stored cookie.
        restart();
        tap("Профиль");
        shows("[Войти через Сбер ID]");
    }
}
