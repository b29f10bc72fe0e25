// Stand-in for the RealisticSeasons API, written for this project from how LichdenTalk calls it; not the real plugin.
package me.casperge.realisticseasons.api;

import me.casperge.realisticseasons.season.Season;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired after a world's season changed; LichdenTalk reaches it by class name. */
public class SeasonChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final World world;
    private final Season newSeason;
    private final Season oldSeason;

    public SeasonChangeEvent(World world, Season newSeason, Season oldSeason) {
        this.world = world;
        this.newSeason = newSeason;
        this.oldSeason = oldSeason;
    }

    public World getWorld() {
        return world;
    }

    public Season getNewSeason() {
        return newSeason;
    }

    /** The season before, null when the world had none. */
    public Season getOldSeason() {
        return oldSeason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
