// Stand-in for the RealisticSeasons API, written for this project from how LichdenTalk calls it; not the real plugin.
package me.casperge.realisticseasons.season;

import java.util.Locale;

/** The four seasons; LichdenTalk lowercases toString(), the name. */
public enum Season {
    WINTER, SPRING, SUMMER, FALL;

    /** The season of that name in any case, null when there is none. */
    public static Season named(String name) {
        if (name == null) return null;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
