// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for the Paper API's entity: something standing somewhere in a world. */
public interface Entity {

    Location getLocation();

    World getWorld();
}
