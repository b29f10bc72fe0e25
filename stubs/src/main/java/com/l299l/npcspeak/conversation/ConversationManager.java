// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.l299l.npcspeak.ai.AiBackend;
import com.l299l.npcspeak.ai.AiMessage;
import com.l299l.npcspeak.npc.NpcData;
import com.l299l.npcspeak.npc.NpcFormatter;
import com.l299l.npcspeak.npc.NpcManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Who talks to which NPC, their sessions, and the round trip of each line through the backend. */
public final class ConversationManager {

    private final Plugin plugin;
    private final NpcManager npcs;
    private AiBackend backend;
    /** Player, then NPC id, to the session. */
    private final Map<UUID, Map<String, ConversationSession>> sessions = new ConcurrentHashMap<>();
    /** The NPC id each player is talking to now. */
    private final Map<UUID, String> active = new ConcurrentHashMap<>();

    public ConversationManager(Plugin plugin, NpcManager npcs, AiBackend backend) {
        this.plugin = plugin;
        this.npcs = npcs;
        this.backend = backend;
    }

    public boolean isInConversation(UUID player) {
        return active.containsKey(player);
    }

    /** The display name of the NPC the player talks to, null when none. */
    public String getActiveNpcName(UUID player) {
        String id = active.get(player);
        NpcData data = id == null ? null : npcs.getById(id);
        return data == null ? null : data.getDisplayName();
    }

    public int getSessionExchangeCount(UUID player, String npcId) {
        Map<String, ConversationSession> byNpc = sessions.get(player);
        ConversationSession session = byNpc == null ? null : byNpc.get(npcId);
        return session == null ? 0 : session.getExchanges();
    }

    /** Starts talking and sends the greeting; refused while the player already talks to someone. */
    public void startConversation(Player player, NpcData data) {
        if (active.putIfAbsent(player.getUniqueId(), data.getId()) != null) return;
        sessions.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(data.getId(), k -> new ConversationSession());
        String greeting = data.getConfig().getGreeting();
        if (greeting != null && !greeting.isBlank()) NpcFormatter.sendLine(player, data.getDisplayName(), greeting);
    }

    /** Sends the player's line with the NPC's prompt and the history to the backend; the reply counts one exchange. */
    void handleChat(Player player, String said) {
        UUID uuid = player.getUniqueId();
        String npcId = active.get(uuid);
        NpcData data = npcId == null ? null : npcs.getById(npcId);
        if (data == null) return;
        ConversationSession session = sessions.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(npcId, k -> new ConversationSession());
        List<AiMessage> messages = new ArrayList<>();
        messages.add(new AiMessage("system", systemMessage(data)));
        messages.addAll(session.getHistory());
        messages.add(new AiMessage("user", said));
        backend.complete(messages).whenComplete((reply, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null || reply == null) {
                plugin.getLogger().warning("No answer for " + player.getName() + ": "
                        + (error == null ? "empty reply" : error.getMessage()));
                NpcFormatter.sendLine(player, data.getDisplayName(), "...");
                return;
            }
            session.addExchange(said, reply);
            if (npcId.equals(active.get(uuid))) NpcFormatter.sendLine(player, data.getDisplayName(), reply);
        }));
    }

    private static String systemMessage(NpcData data) {
        StringBuilder sb = new StringBuilder("You are ").append(data.getDisplayName()).append(", speaking in person.\n");
        String prompt = data.getConfig().getSystemPrompt();
        if (prompt != null) sb.append(prompt);
        String topic = data.getConfig().getTopic();
        if (topic != null && !topic.isBlank()) sb.append("\nKeep to this topic: ").append(topic);
        String avoid = data.getConfig().getAvoid();
        if (avoid != null && !avoid.isBlank()) sb.append("\nNever talk about: ").append(avoid);
        return sb.toString();
    }

    /** Ends the talk, with the stock farewell when asked, and drops its session. */
    private void endConversation(Player player, NpcData data, boolean farewell) {
        UUID uuid = player.getUniqueId();
        active.remove(uuid, data.getId());
        Map<String, ConversationSession> byNpc = sessions.get(uuid);
        if (byNpc != null) byNpc.remove(data.getId());
        if (farewell) NpcFormatter.sendFarewell(player, data.getDisplayName());
    }

    /** Drops everything the player had going, without a word. */
    public void clearPlayer(UUID player) {
        active.remove(player);
        sessions.remove(player);
    }
}
