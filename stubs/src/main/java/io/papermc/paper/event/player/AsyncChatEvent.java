// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

/** Stand-in for Paper's chat event; a cancelled line is shown to nobody. */
public class AsyncChatEvent extends CancellableEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    /**
     * The message is fixed here, unlike Paper's event, where a listener can replace it through
     * message(Component).
     */
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Component message() {
        return message;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
