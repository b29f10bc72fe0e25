// Stand-in for the RealisticSeasons API, written for this project from how LichdenTalk calls it; not the real plugin.
package me.casperge.realisticseasons.api;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired after a world's season changed; LichdenTalk reaches it by class name and reads the season afresh. */
public class SeasonChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
