// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit;

/** Stand-in for the Paper API's game modes. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
