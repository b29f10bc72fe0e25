// Stand-in for the PlaceholderAPI plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Holds the registered expansions (by lowercase identifier) and answers {@code papi parse NAME TEXT...}. */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    /** The running instance; a new server sets its own, with no expansions, in onEnable. */
    private static volatile PlaceholderAPIPlugin instance;

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The enabled PlaceholderAPI, null when it is not running. */
    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        expansions.clear();
        instance = this;
    }

    @Override
    public void onDisable() {
        expansions.clear();
        if (instance == this) instance = null;
    }

    /** Takes an expansion unless its identifier is blank, holds a {@code _} or {@code %}, or is taken. */
    public boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isBlank() || id.contains("_") || id.contains("%")) {
            getLogger().warning("Expansion identifier '" + id + "' cannot be used.");
            return false;
        }
        if (expansions.putIfAbsent(id.toLowerCase(Locale.ROOT), expansion) != null) {
            getLogger().warning("Expansion " + id + " is already registered.");
            return false;
        }
        getLogger().info("Registered expansion " + id + " " + expansion.getVersion() + " by "
                + expansion.getAuthor() + ".");
        return true;
    }

    /** The expansion for an identifier, in any case; null when none. */
    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: papi parse NAME TEXT...");
            return true;
        }
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage("No player online named " + args[1] + ".");
            return true;
        }
        String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(PlaceholderAPI.setPlaceholders(player, text));
        return true;
    }
}
