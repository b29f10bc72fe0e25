// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak;

import java.io.File;

import com.l299l.npcspeak.ai.OpenAiBackend;
import com.l299l.npcspeak.config.PluginConfig;
import com.l299l.npcspeak.conversation.ConversationManager;
import com.l299l.npcspeak.conversation.ChatListener;
import com.l299l.npcspeak.npc.NpcManager;

import org.bukkit.plugin.java.JavaPlugin;

/** Talking NPCs: NPC files, conversations started by a click or by another plugin, lines sent to the model. */
public final class NPCSpeak extends JavaPlugin {

    private PluginConfig pluginConfig;
    private NpcManager npcManager;
    private ConversationManager conversationManager;

    @Override
    public void onEnable() {
        pluginConfig = new PluginConfig(getConfig());
        npcManager = new NpcManager(new File(getDataFolder(), "npcs"));
        conversationManager = new ConversationManager(this, npcManager, new OpenAiBackend(
                pluginConfig.getOpenAiUrl(), pluginConfig.getOpenAiApiKey(), pluginConfig.getOpenAiModel()));
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getLogger().info("Loaded " + npcManager.getAll().size() + " NPC(s), backend " + pluginConfig.getBackend()
                + " at " + pluginConfig.getOpenAiUrl() + ".");
    }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    public NpcManager getNpcManager() {
        return npcManager;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }
}
