package dorsavik.lichdentalk;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Registers the {@code %lichdentalk_*%} placeholders with PlaceholderAPI.
 *
 * <p>Loaded only when PlaceholderAPI is on the server, through the check in
 * {@link Placeholders#register(LichdenTalk, Placeholders.Source)}.
 */
final class PapiExpansion extends PlaceholderExpansion {

    private final LichdenTalk plugin;
    private final Placeholders.Source source;

    PapiExpansion(LichdenTalk plugin, Placeholders.Source source) {
        this.plugin = plugin;
        this.source = source;
    }

    /** Resolves PlaceholderAPI placeholders in the text for the player. */
    static String set(Player p, String text) {
        // Touches PlaceholderAPI directly; go through Placeholders.resolve, which checks
        // availability first.
        return PlaceholderAPI.setPlaceholders(p, text);
    }

    @Override
    public @NotNull String getIdentifier() {
        return "lichdentalk";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        // Reports the plugin's own version from its description file.
        return plugin.getDescription().getVersion();
    }

    /** Keep the expansion registered across PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player p, @NotNull String params) {
        // Requests without a player get an empty string rather than null.
        if (p == null) return "";
        // Lowercased to keep the Source contract, which promises lowercase identifiers.
        String value = source.value(p, params.toLowerCase());
        return value == null ? "" : value;
    }
}
