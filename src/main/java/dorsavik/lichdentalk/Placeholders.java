package dorsavik.lichdentalk;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI support.
 *
 * <p>Every entry point touches PlaceholderAPI only through {@link PapiExpansion}, and only
 * after {@link #available()} confirms PlaceholderAPI is enabled, so servers without it
 * keep working.
 */
final class Placeholders {

    private Placeholders() {
    }

    /** Whether PlaceholderAPI is on this server. */
    static boolean available() {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    /** Resolves other placeholders inside text; returns the text unchanged when that fails. */
    static String resolve(Player p, String text) {
        // Checked before PapiExpansion is touched, so its PlaceholderAPI references are never
        // resolved on servers without it.
        if (!available()) return text;
        try {
            return PapiExpansion.set(p, text);
        } catch (RuntimeException | LinkageError e) {
            return text;
        }
    }

    /** Supplies the values behind {@code %lichdentalk_*%} for one player. */
    interface Source {
        /** The value for a lowercase placeholder identifier, or null for the empty string. */
        String value(Player p, String key);
    }

    /** Registers the expansion when PlaceholderAPI is present. Failure costs placeholders only. */
    static boolean register(LichdenTalk plugin, Source source) {
        if (!available()) return false;
        try {
            // Returns PlaceholderAPI's own result, so a refused registration also gives false.
            return new PapiExpansion(plugin, source).register();
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("PlaceholderAPI expansion not registered: " + e.getMessage());
            return false;
        }
    }
}
