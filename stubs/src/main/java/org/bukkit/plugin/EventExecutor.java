// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Stand-in for the Paper API's event executor: calls one handler with one event. */
public interface EventExecutor {

    void execute(Listener listener, Event event);
}
