// Stand-in for the RealisticSeasons plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package me.casperge.realisticseasons;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.casperge.realisticseasons.api.SeasonChangeEvent;
import me.casperge.realisticseasons.api.SeasonsAPI;
import me.casperge.realisticseasons.season.Season;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A season per world, kept in seasons.yml ({@code world: spring}); the console line
 * {@code season WORLD SEASON} changes it and fires {@link SeasonChangeEvent}.
 */
public final class RealisticSeasons extends JavaPlugin {

    /**
     * Seasons change here only through the season command below; the real RealisticSeasons also
     * moves each world on to the next season as its in-game calendar passes.
     */
    private final Map<String, Season> seasons = new ConcurrentHashMap<>();
    private SeasonsAPI api;

    @Override
    public void onEnable() {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file());
        for (String world : yml.getKeys(false)) {
            Season season = Season.named(yml.getString(world));
            if (season == null) {
                getLogger().warning("seasons.yml: " + world + " has no season named " + yml.getString(world) + ".");
            } else {
                seasons.put(world, season);
            }
        }
        api = new SeasonsAPI(seasons);
        SeasonsAPI.setInstance(api);
        getLogger().info("Seasons: " + (seasons.isEmpty() ? "none set"
                : seasons.toString().toLowerCase(Locale.ROOT)) + ".");
    }

    @Override
    public void onDisable() {
        if (SeasonsAPI.getInstance() == api) SeasonsAPI.setInstance(null);
    }

    private File file() {
        return new File(getDataFolder(), "seasons.yml");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2) {
            sender.sendMessage("Usage: season WORLD winter|spring|summer|fall");
            return true;
        }
        World world = null;
        for (World candidate : Bukkit.getWorlds()) {
            if (candidate.getName().equals(args[0])) world = candidate;
        }
        if (world == null) {
            sender.sendMessage("No world named " + args[0] + ".");
            return true;
        }
        Season season = Season.named(args[1]);
        if (season == null) {
            sender.sendMessage("No season named " + args[1] + "; use winter, spring, summer or fall.");
            return true;
        }
        Season old = seasons.get(world.getName());
        if (old == season) {
            sender.sendMessage("The season in " + world.getName() + " is already " + word(season) + ".");
            return true;
        }
        seasons.put(world.getName(), season);
        save();
        Bukkit.getPluginManager().callEvent(new SeasonChangeEvent());
        sender.sendMessage("The season in " + world.getName() + " is now " + word(season)
                + " (was " + (old == null ? "none" : word(old)) + ").");
        return true;
    }

    private static String word(Season season) {
        return season.name().toLowerCase(Locale.ROOT);
    }

    private void save() {
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<String, Season> e : seasons.entrySet()) yml.set(e.getKey(), word(e.getValue()));
        try {
            yml.save(file());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save seasons.yml", e);
        }
    }
}
