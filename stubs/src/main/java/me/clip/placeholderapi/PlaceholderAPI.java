// Stand-in for the PlaceholderAPI API, written for this project from how LichdenTalk calls it; not the real plugin.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/** Fills placeholders in text through the registered expansions. */
public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /**
     * Fills each {@code %identifier_params%} whose identifier has an expansion that answers (non-null);
     * every other placeholder, and any {@code %} that starts none, stays as it is.
     */
    public static String setPlaceholders(Player player, String text) {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        if (text == null || papi == null || text.indexOf('%') < 0) return text;
        StringBuilder out = new StringBuilder(text.length());
        int from = 0;
        while (true) {
            int open = text.indexOf('%', from);
            int close = open < 0 ? -1 : text.indexOf('%', open + 1);
            if (close < 0) {
                out.append(text, from, text.length());
                return out.toString();
            }
            String value = valueOf(papi, player, text.substring(open + 1, close));
            if (value == null) {
                // Not a placeholder: keep the first %, the second may open one.
                out.append(text, from, close);
                from = close;
            } else {
                out.append(text, from, open).append(value);
                from = close + 1;
            }
        }
    }

    /** The value of one placeholder's inside ({@code identifier_params}), null when nobody answers. */
    private static String valueOf(PlaceholderAPIPlugin papi, Player player, String inside) {
        int underscore = inside.indexOf('_');
        if (underscore <= 0 || inside.chars().anyMatch(Character::isWhitespace)) return null;
        PlaceholderExpansion expansion = papi.getExpansion(inside.substring(0, underscore));
        if (expansion == null) return null;
        try {
            // The expansion is asked through onPlaceholderRequest directly; PlaceholderAPI goes
            // through onRequest(OfflinePlayer, String), which by default passes an online player
            // on to this method.
            return expansion.onPlaceholderRequest(player, inside.substring(underscore + 1));
        } catch (RuntimeException e) {
            papi.getLogger().warning("Expansion " + expansion.getIdentifier() + " failed on %" + inside + "%: " + e);
            return null;
        }
    }
}
