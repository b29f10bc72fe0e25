// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit;

import java.util.UUID;

/** Stand-in for the Paper API's player record, online or not. */
public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
