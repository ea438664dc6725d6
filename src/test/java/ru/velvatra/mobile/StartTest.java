/*
 * Checks that after launch the logo, both header buttons and all five bottom-bar tabs are on
 * screen.
 */
package ru.velvatra.mobile;

import org.junit.Test;

public class StartTest extends AppCase {
    @Test
    public void startsWithHeaderAndBottomBar() {
        shows("картинка: VELVATRA", "[Уведомления]", "[Поддержка]", "[Поиск]", "[Избранное]", "[Разместить]", "[Сообщения]", "[Профиль]");
    }
}
