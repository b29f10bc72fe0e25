// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.npc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import com.l299l.npcspeak.config.NpcConfig;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The NPCs of npcs/&lt;id&gt;.yml:
 * display-name, citizens-id, system-prompt, greeting, topic, avoid, memory, log-conversations.
 */
public final class NpcManager {

    private final File folder;
    private final Map<String, NpcData> byId = new TreeMap<>();

    public NpcManager(File folder) {
        this.folder = folder;
        File[] files = folder.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
            String id = file.getName().substring(0, file.getName().length() - 4);
            NpcConfig config = new NpcConfig(yml.getString("system-prompt", ""), yml.getString("greeting", "Hello."),
                    yml.getString("topic", ""), yml.getString("avoid", ""), yml.getBoolean("memory", true),
                    yml.getBoolean("log-conversations", false));
            byId.put(id, new NpcData(id, yml.getString("display-name", id), yml.getInt("citizens-id", -1), config));
        }
    }

    public Collection<NpcData> getAll() {
        return new ArrayList<>(byId.values());
    }

    public NpcData getById(String id) {
        return byId.get(id);
    }

    /** Writes the NPC's file back with its current settings. */
    public void saveNpc(NpcData data) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        NpcConfig c = data.getConfig();
        yml.set("display-name", data.getDisplayName());
        yml.set("citizens-id", data.getCitizensId());
        yml.set("system-prompt", c.getSystemPrompt());
        yml.set("greeting", c.getGreeting());
        yml.set("topic", c.getTopic());
        yml.set("avoid", c.getAvoid());
        yml.set("memory", c.getMemoryEnabled());
        yml.set("log-conversations", c.isLogConversations());
        yml.save(new File(folder, data.getId() + ".yml"));
    }
}
