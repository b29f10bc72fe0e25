package dorsavik.lichdentalk;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Wages follow the season: each configured job gets a Jobs money boost taken
 * from the market's modifier for the current season.
 */
final class SeasonBoosts {

    private final Plugin plugin;
    private final JobsBridge jobs;
    private final MarketPrices market;
    private final Logger log;
    /**
     * describe() returns this text until the first apply().
     */
    private String last = "not applied yet";

    SeasonBoosts(Plugin plugin, JobsBridge jobs, MarketPrices market, Logger log) {
        this.plugin = plugin;
        this.jobs = jobs;
        this.market = market;
        this.log = log;
    }

    /**
     * Registers on RealisticSeasons's season-change event and reapplies every
     * time one fires. The event is resolved by class name because the plugin
     * is not a build dependency, and a server without it simply keeps the
     * last applied season boosts.
     *
     * @return true when the event was reachable and will drive reapplication
     */
    boolean register(final Map<String, String> map) {
        // Checked before any class lookup, so a server without the plugin returns false without a
        // warning.
        if (!Bukkit.getPluginManager().isPluginEnabled("RealisticSeasons")) return false;
        try {
            final Class<?> eventClass = Class.forName("me.casperge.realisticseasons.api.SeasonChangeEvent");
            Bukkit.getPluginManager().registerEvent(
                (Class<? extends org.bukkit.event.Event>) eventClass,
                new org.bukkit.event.Listener() {},
                org.bukkit.event.EventPriority.MONITOR,
                (listener, event) -> {
                    // A second later, once the season has changed.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> apply(map), 20L);
                },
                plugin, true);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            log.warning("RealisticSeasons season event not reachable, wages follow the season only at boot: " + e.getMessage());
            return false;
        }
    }

    /** Reapplies every boost for the world's current season, returns the last log line. */
    String apply(Map<String, String> map) {
        java.util.List<World> worlds = Bukkit.getWorlds();
        // The first loaded world decides the season for every job. With no world loaded, every
        // boost is set to 0.
        World world = worlds.isEmpty() ? null : worlds.get(0);
        String season = world == null ? "" : MarketPrices.seasonOf(world);
        java.util.List<String> parts = new ArrayList<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Keys are job names and values are what the market looks up. The modifier is a whole
            // percent, so 15 becomes a boost of 0.15.
            int pct = season.isEmpty() ? 0 : market.modifier(season, e.getValue());
            boolean done = jobs.setMoneyBoost(e.getKey(), pct / 100.0);
            // Reads like "miner +15%" or "miner -10%". Zero shows as "+0%".
            parts.add(e.getKey() + (done ? " " + (pct >= 0 ? "+" : "") + pct + "%" : " (no such job)"));
        }
        // The season is capitalised for the line, e.g. "winter" becomes "Winter: miner +15%".
        last = (season.isEmpty() ? "no season" : season.substring(0, 1).toUpperCase(Locale.ROOT) + season.substring(1)) + ": " + String.join(", ", parts);
        log.info("Season wages, " + last + ".");
        return last;
    }

    String describe() {
        return last;
    }
}
