// Stand-in for the e-mail service (an outside service, not had here): each message the server
// would send is written to the server's output and kept in `sent`, newest last, so that the person
// at the terminal, or a test, can read it.
package ru.velvatra.stubs.server;

import java.util.ArrayList;
import java.util.List;

public final class Mail {
    public record Message(String to, String subject, String body) {}

    public static final List<Message> sent = new ArrayList<>();

    private Mail() {}

    static void send(String to, String subject, String body) {
        sent.add(new Message(to, subject, body));
        System.out.println("[почта] Кому: " + to + " · Тема: " + subject + "\n[почта] " + body);
    }
}
