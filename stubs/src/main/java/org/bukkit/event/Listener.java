// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.event;

/** Stand-in for the Paper API's listener marker. */
public interface Listener {
}
