// Stand-in for the Citizens API, written for this project from how LichdenTalk calls it; not the real plugin.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

/** The static way in to the NPCs, set by the Citizens stand-in when it enables. */
public final class CitizensAPI {

    private static NPCRegistry registry;

    private CitizensAPI() {
    }

    public static NPCRegistry getNPCRegistry() {
        return registry;
    }

    public static void setNPCRegistry(NPCRegistry npcs) {
        registry = npcs;
    }
}
