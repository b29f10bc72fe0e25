// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.conversation;

import com.l299l.npcspeak.NPCSpeak;
import com.l299l.npcspeak.npc.NPCSpeakTrait;
import com.l299l.npcspeak.npc.NpcData;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** A click on a talking NPC starts a conversation; a chat line in one goes to the NPC, not to the server. */
public final class ChatListener implements Listener {

    private final NPCSpeak plugin;

    public ChatListener(NPCSpeak plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(NPCRightClickEvent event) {
        NPCSpeakTrait trait = event.getNPC().getTraitNullable(NPCSpeakTrait.class);
        NpcData data = trait == null ? null : plugin.getNpcManager().getById(trait.getNpcId());
        if (data == null) return;
        event.setCancelled(true);
        plugin.getConversationManager().startConversation(event.getClicker(), data);
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        ConversationManager conversations = plugin.getConversationManager();
        if (!conversations.isInConversation(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
        conversations.handleChat(event.getPlayer(), PlainTextComponentSerializer.plainText().serialize(event.message()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getConversationManager().clearPlayer(event.getPlayer().getUniqueId());
    }
}
