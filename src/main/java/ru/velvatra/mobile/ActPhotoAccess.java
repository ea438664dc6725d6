/*
 * Records, in the activity's private preferences under one fixed key, the content URIs whose
 * persistable read permission this code took, so those grants can be released later. retain takes
 * new grants and adds them to the stored set, and prune releases and drops every stored URI not
 * listed in keep. Both methods read, change and rewrite that same set.
 */
package ru.velvatra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ActPhotoAccess { private static String key() { return "actPhotoAccess:https://velvatra.ru"; }

    /**
     * Does nothing unless flags carry the persistable-grant bit, and skips URIs whose scheme is
     * not content.
     */
    static void retain(Activity activity, List<Uri> uris, int flags) {
        if ((flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) return;
        Set<String> granted = new HashSet<>(activity.getPreferences(Activity.MODE_PRIVATE).getStringSet(key(), Collections.emptySet()));
        for (Uri uri : uris) {
            if (!"content".equals(uri.getScheme())) continue;
            // A URI that already holds a persisted read grant is neither taken again nor recorded
            // here.
            boolean already = activity.getContentResolver().getPersistedUriPermissions().stream()
                    .anyMatch(p -> p.isReadPermission() && uri.equals(p.getUri()));
            // A URI whose grant fails is not recorded.
            if (!already) { try { activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); granted.add(uri.toString()); } catch (SecurityException ignored) {} }
        }
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putStringSet(key(), granted).apply();
    }

    /**
     * keep is matched against each URI's recorded string form, so only an exact match survives.
     */
    static void prune(Activity activity, Set<String> keep) {
        Set<String> granted = new HashSet<>(activity.getPreferences(Activity.MODE_PRIVATE).getStringSet(key(), Collections.emptySet()));
        // Iterates a copy because entries are removed from granted inside the loop.
        for (String s : new HashSet<>(granted)) {
            if (keep.contains(s)) continue;
            // A failed release is ignored, and the entry is still dropped from the record.
            try { activity.getContentResolver().releasePersistableUriPermission(Uri.parse(s), Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
            granted.remove(s);
        }
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putStringSet(key(), granted).apply();
    }
}
