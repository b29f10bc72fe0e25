// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.npc;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/** How an NPC's lines look in chat: "[Display Name] text". */
public final class NpcFormatter {

    private NpcFormatter() {
    }

    public static void sendLine(Player player, String displayName, String text) {
        player.sendMessage(Component.text("[" + displayName + "] ", NamedTextColor.GOLD)
                .append(Component.text(text, NamedTextColor.WHITE)));
    }

    /** The stock farewell. */
    public static void sendFarewell(Player player, String displayName) {
        sendLine(player, displayName, "Farewell, and safe roads.");
    }
}
