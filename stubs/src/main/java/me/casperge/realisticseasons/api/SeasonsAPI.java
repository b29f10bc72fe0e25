// Stand-in for the RealisticSeasons API, written for this project from how LichdenTalk calls it; not the real plugin.
package me.casperge.realisticseasons.api;

import java.util.Map;

import me.casperge.realisticseasons.season.Season;

import org.bukkit.World;

/** The seasons of the worlds, by world name; LichdenTalk reaches it by class name. */
public class SeasonsAPI {

    /** Set by the enabled plugin; null when RealisticSeasons is not running. */
    private static volatile SeasonsAPI instance;

    private final Map<String, Season> seasons;

    public SeasonsAPI(Map<String, Season> seasons) {
        this.seasons = seasons;
    }

    public static SeasonsAPI getInstance() {
        return instance;
    }

    /** Set by the plugin on enable, cleared on disable. */
    public static void setInstance(SeasonsAPI api) {
        instance = api;
    }

    /** The world's season, null when none is set. */
    public Season getSeason(World world) {
        return world == null ? null : seasons.get(world.getName());
    }
}
