/*
 * Starts the sample server as shipped and checks that LichdenTalk enables after its dependencies,
 * reads its NPC contexts, quests and prices, copies its files and writes its settings into
 * NPCSpeak's NPCs. A second run with NPCSpeak disabled checks that LichdenTalk then doesn't load
 * at all.
 */
package dorsavik.lichdentalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.l299l.npcspeak.NPCSpeak;
import com.l299l.npcspeak.npc.NpcData;

import org.junit.jupiter.api.Test;

/** Job 1: the start, with the sample server as it ships, and without NPCSpeak. */
class StartTest {

    @Test
    void startsAfterItsDependenciesCopiesItsFilesAndAppliesTheContexts() throws Exception {
        try (StandIn server = new StandIn(Map.of())) {
            // The sample server as shipped has one duplicate NPC and one wrong binding for the
            // boot repair to handle.
            server.await("Boot repair done: 1 duplicate NPC\\(s\\) removed, 1 NPCSpeak binding\\(s\\) corrected");
            List<String> lines = server.lines();
            // The enable line for LichdenTalk must come after those of both dependencies. A
            // missing line gives -1 and fails the comparison.
            int talk = lines.indexOf("[Server] Enabling LichdenTalk 1.0.0");
            assertTrue(talk > lines.indexOf("[Server] Enabling NPCSpeak stand-in"));
            assertTrue(talk > lines.indexOf("[Server] Enabling Citizens stand-in"));
            for (String logged : List.of("Contexts applied to 3 NPC(s).", "Quick Jobs read from NotQuests: 3 quest(s).",
                    "Market read from EconomyShopGUI: 6 item(s).", "Sampling settings applied to NPCSpeak's backend")) {
                assertTrue(lines.stream().anyMatch(l -> l.contains(logged)), logged);
            }
            assertTrue(server.file("plugins/LichdenTalk/config.yml").isFile());
            assertTrue(server.file("plugins/LichdenTalk/greetings.yml").isFile());
            NpcData baker = server.plugin("NPCSpeak", NPCSpeak.class).getNpcManager().getById("baker");
            assertTrue(baker.getConfig().getSystemPrompt().startsWith("You are Hilde, the town baker"));
            assertEquals("bread, grain and the market", baker.getConfig().getTopic());
            // NPCSpeak's own memory is turned off for the baker.
            assertEquals(Boolean.FALSE, baker.getConfig().getMemoryEnabled());
            // The baker stays bound to Citizens NPC 0.
            assertEquals(0, baker.getCitizensId());
        }
    }

    @Test
    void withoutNpcSpeakItDoesNotRun() throws Exception {
        try (StandIn server = new StandIn(Map.of(), Map.of("disabled-plugins", List.of("NPCSpeak")))) {
            // Waiting for "Done: " makes sure the boot has finished before checking that nothing
            // of LichdenTalk exists.
            server.await("Could not load 'LichdenTalk': unknown dependencies \\[NPCSpeak]");
            server.await("Done: ");
            // plugin gives null, as LichdenTalk never loaded.
            assertNull(server.plugin("LichdenTalk", LichdenTalk.class));
            assertFalse(server.file("plugins/LichdenTalk/greetings.yml").exists());
        }
    }
}
