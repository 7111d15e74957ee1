/*
 * Turns a raw package name or source hint into a stable key for grouping data, and turns a key
 * into a name to show the user. canonicalKey checks a few exact special values first, then
 * substring patterns from the KNOWN table, and finally falls back to the hint itself with
 * hash-like dot segments removed. displayName reverses the table lookup and prefers a string
 * resource, then a literal, then the key itself. displayFromRaw chains the two.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.content.Context;

import com.galvotec.walkiiapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps source packages / hints to stable canonical keys and user-visible names.
 */
public class SourceCatalog {

    /**
     * Order matters: canonicalKey returns the first entry, in list order, that has any matching
     * pattern, so an earlier entry wins when a hint matches several.
     */
    private static final List<Entry> KNOWN = new ArrayList<>();

    static {
        KNOWN.add(new Entry("device_hc", R.string.hc_src_device_hc, null,
                "com.android.healthconnect.phone", "android.healthconnect",
                "heytap", "oplus", "coloros"));
        KNOWN.add(new Entry("xiaomi", R.string.hc_src_xiaomi, null,
                "xiaomi", "miui", "huami", "zepp", "com.mi.health"));
        KNOWN.add(new Entry("samsung", R.string.hc_src_samsung, null,
                "samsung", "shealth"));
        // A nameResId of 0 marks entries that have no string resource; displayName then returns
        // the literal instead.
        KNOWN.add(new Entry("googlefit", 0, "Google Fit",
                "com.google.android.apps.fitness", "com.google.android.gms"));
        KNOWN.add(new Entry("garmin", 0, "Garmin", "garmin"));
        KNOWN.add(new Entry("huawei", 0, "Huawei Health", "huawei"));
        KNOWN.add(new Entry("fitbit", 0, "Fitbit", "fitbit"));
        KNOWN.add(new Entry("healthsync", 0, "HealthSync", "healthsync", "appyhapps"));
    }

    /**
     * A canonical key, its display name as either a resource id or a literal, and the lowercase
     * substrings that select it.
     */
    private static class Entry {
        final String canonical;
        final int nameResId;
        final String literal;
        final String[] patterns;

        Entry(String canonical, int nameResId, String literal, String... patterns) {
            this.canonical = canonical;
            this.nameResId = nameResId;
            this.literal = literal;
            this.patterns = patterns;
        }
    }

    /**
     * Stable key for aggregation.
     */
    public static String canonicalKey(String rawPkgOrHint) {
        if (rawPkgOrHint == null) {
            return "unknown";
        }
        // Lowercasing here is what makes every later comparison case-insensitive, because all the
        // patterns are lowercase.
        String p = rawPkgOrHint.trim().toLowerCase();
        if (p.isEmpty()) {
            return "unknown";
        }
        if (p.equals("local_device")) {
            return "local_device";
        }
        // Only the exact value "android" maps here. Substring matching runs later, so
        // "com.google.android.gms" still reaches the pattern loop and maps to googlefit.
        if (p.equals("android")) {
            return "device_hc";
        }
        if (p.equals("device")) {
            return "device";
        }
        for (Entry e : KNOWN) {
            for (String pat : e.patterns) {
                // Plain substring test. For example, "com.huawei.health" contains "huawei", so it
                // maps to "huawei".
                if (p.contains(pat)) {
                    return e.canonical;
                }
            }
        }
        // With no pattern match, the lowercased hint becomes its own key once hash segments are
        // dropped.
        String h = stripHash(p);
        if (h.isEmpty()) {
            return "unknown";
        }
        return h;
    }

    public static String displayName(Context ctx, String canonical) {
        // Blank, null and "unknown" all show the same unknown-source string.
        if (canonical == null || canonical.trim().isEmpty() || canonical.equals("unknown")) {
            return ctx.getString(R.string.hc_src_unknown);
        }
        if (canonical.equals("local_device")) {
            return ctx.getString(R.string.hc_src_device_local);
        }
        if (canonical.equals("device")) {
            return ctx.getString(R.string.hc_src_device);
        }
        for (Entry e : KNOWN) {
            if (e.canonical.equals(canonical)) {
                if (e.nameResId != 0) {
                    return ctx.getString(e.nameResId);
                }
                return e.literal;
            }
        }
        // Fallback keys from stripHash are not in the table, so they are shown as they are.
        return canonical;
    }

    public static String displayFromRaw(Context ctx, String namespaceOrPkg) {
        return displayName(ctx, canonicalKey(namespaceOrPkg));
    }

    private static String stripHash(String p) {
        // For example, "abc.0123456789abcdef" gives "abc". If every segment is hash-like, the
        // whole input is returned so the result is never emptied.
        String[] parts = p.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (isHashLike(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
        if (sb.length() == 0) {
            return p;
        }
        return sb.toString();
    }

    /** Long hex / hash-like segments. */
    private static boolean isHashLike(String seg) {
        // A segment counts as a hash only if it is at least 12 characters long, uses only 0-9 and
        // a-f, and has at least one letter. All-digit segments are kept. The check assumes
        // lowercase input.
        if (seg.length() < 12) {
            return false;
        }
        boolean hasHex = false;
        for (int i = 0; i < seg.length(); i++) {
            char c = seg.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                return false;
            }
            if (c >= 'a' && c <= 'f') {
                hasHex = true;
            }
        }
        return hasHex;
    }
}
