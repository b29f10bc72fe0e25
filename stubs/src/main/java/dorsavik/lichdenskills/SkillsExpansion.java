// Stand-in for the LichdenSkills plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package dorsavik.lichdenskills;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/**
 * Serves {@code %lichdenskills_<skill>%}: the player's level, 0 when unset. Its own class, so it is loaded
 * only when PlaceholderAPI runs.
 */
final class SkillsExpansion extends PlaceholderExpansion {

    private final LichdenSkills plugin;

    SkillsExpansion(LichdenSkills plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "lichdenskills";
    }

    @Override
    public String getAuthor() {
        return "LichdenTalk stand-in";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (player == null) return "";
        return String.valueOf(plugin.level(player.getUniqueId(), params.toLowerCase(Locale.ROOT)));
    }
}
