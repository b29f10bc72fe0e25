// Stand-in for the NPCSpeak plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.l299l.npcspeak.npc;

/** The Citizens trait that makes an NPC talk as the NPCSpeak NPC of this id. */
public final class NPCSpeakTrait {

    private final String npcId;

    public NPCSpeakTrait(String npcId) {
        this.npcId = npcId;
    }

    public String getNpcId() {
        return npcId;
    }
}
