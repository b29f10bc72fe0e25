// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/** Stand-in for the Paper API's command sender: the console or a player. */
public interface CommandSender {

    void sendMessage(String message);

    void sendMessage(Component message);

    String getName();
}
