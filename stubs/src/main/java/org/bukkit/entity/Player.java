// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryView;

/** Stand-in for the Paper API's online player. */
public interface Player extends Entity, CommandSender, OfflinePlayer {

    /** The location of the eyes, 1.62 above the feet, with the same yaw and pitch. */
    Location getEyeLocation();

    boolean hasLineOfSight(Entity other);

    GameMode getGameMode();

    InventoryView getOpenInventory();

    boolean isOnline();

    /** Runs a command as this player, as if typed with a slash. */
    boolean performCommand(String command);
}
