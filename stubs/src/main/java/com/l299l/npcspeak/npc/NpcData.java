// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.npc;

import com.l299l.npcspeak.config.NpcConfig;

/** One talking NPC: its id (the file name), display name, the Citizens NPC it speaks for, and its settings. */
public final class NpcData {

    private final String id;
    private final String displayName;
    private int citizensId;
    private final NpcConfig config;

    public NpcData(String id, String displayName, int citizensId, NpcConfig config) {
        this.id = id;
        this.displayName = displayName;
        this.citizensId = citizensId;
        this.config = config;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCitizensId() {
        return citizensId;
    }

    public void setCitizensId(int citizensId) {
        this.citizensId = citizensId;
    }

    public NpcConfig getConfig() {
        return config;
    }
}
