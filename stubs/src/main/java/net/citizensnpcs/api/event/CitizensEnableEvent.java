// Stand-in for the Citizens API, written for this project from how LichdenTalk calls it; not the real plugin.
package net.citizensnpcs.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired once, on the first tick, after every plugin has been enabled. */
public class CitizensEnableEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
