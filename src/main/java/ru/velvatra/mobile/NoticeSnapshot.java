/*
 * Collects the notification counters for the signed-in account into an immutable value. Personal
 * unread and rental counts come from the notifications endpoint. For admins, it also reads queue
 * counts and phone rights from the mobile admin overview. Any request that throws sets the failed
 * flag instead of propagating.
 */
package ru.velvatra.mobile;

import org.json.JSONObject;

final class NoticeSnapshot {
    final int unread;
    final int rental;
    final int moderation;
    final int support;
    final boolean admin;
    final boolean paired;
    final boolean canModerate;
    final boolean canManage;
    final boolean failed;
    NoticeSnapshot(int unread, int rental, int moderation, int support, boolean admin, boolean paired, boolean canModerate, boolean canManage, boolean failed) {
        this.unread = unread;
        this.rental = rental;
        this.moderation = moderation;
        this.support = support;
        this.admin = admin;
        this.paired = paired;
        this.canModerate = canModerate;
        this.canManage = canManage;
        this.failed = failed;
    }
    /**
     * Sums the counts the user can act on, clamping the -1 "not read" marker to zero and counting
     * a queue only with its right; e.g. unread 3, moderation 5 with canModerate, support 2 without
     * canManage gives 3 + 5 + 0 = 8.
     */
    int attention() {
        return Math.max(0, unread) + (canModerate ? Math.max(0, moderation) : 0) + (canManage ? Math.max(0, support) : 0);
    }

    static NoticeSnapshot read(MainActivity app, String cookie, boolean admin) {
        JSONObject object;
        // -1 marks a count that was not read. If the first request fails, the second is skipped,
        // so rental also stays -1.
        int unread = -1, rental = -1, moderation = -1, support = -1;
        boolean paired = false, canModerate = false, canManage = false, failed = false;
        try {
            object = app.accountRequest("/api/notifications?count=1", cookie, false);
            unread = object.getInt("unread");
            object = app.accountRequest("/api/notifications?scope=rental&count=1", cookie, false);
            rental = object.getInt("unread");
        } catch (Exception ignored) {
            failed = true;
        }
        if (admin) {
            try {
                object = app.accountRequest("/api/mobile/admin", cookie, false).optJSONObject("overview");
            } catch (Exception ignored) {
                object = null;
                failed = true;
            }
            // Without an overview the phone has no admin access yet.
            if (object != null) {
                paired = true;
                canModerate = object.optBoolean("can_moderate");
                canManage = object.optBoolean("can_manage");
                // Queue counts are read only with the matching right and clamped to at least zero,
                // so a missing key gives 0 rather than -1.
                if (canModerate) moderation = Math.max(0, object.optInt("moderation"));
                if (canManage) support = Math.max(0, object.optInt("support"));
            }
        }
        return new NoticeSnapshot(unread, rental, moderation, support, admin, paired, canModerate, canManage, failed);
    }
}
