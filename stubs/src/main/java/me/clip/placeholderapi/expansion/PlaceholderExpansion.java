// Stand-in for the PlaceholderAPI API, written for this project from how LichdenTalk calls it; not the real plugin.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.entity.Player;

/** A provider of the placeholders {@code %identifier_params%} for one identifier. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether to stay registered across PlaceholderAPI reloads (the stand-in has no reload). */
    public boolean persist() {
        return false;
    }

    /** The value for the part after the identifier, or null to leave the placeholder as it is. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers with the running PlaceholderAPI; false when it is not running or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.registerExpansion(this);
    }
}
