/*
 * Each test starts its own server with one setting changed from the quick defaults and closes it
 * through try-with-resources, so the changed setting can't reach other tests.
 */
package dorsavik.lichdentalk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.l299l.npcspeak.NPCSpeak;

import org.junit.jupiter.api.Test;

/** Jobs that other settings change: 16 with right-click.start-conversation on, 4 with a short silence. */
class SettingsTest {

    @Test
    void aClickStartsTalkWithTheRotatedGreetingAndPromptIsTrackedAndRunsTheMenu() throws Exception {
        // With right-click start on, clicking NPC 0 while facing away opens talk.
        try (StandIn server = new StandIn(StandIn.quick("right-click.start-conversation", true))) {
            server.await("Boot repair done");
            server.send("join Kai", "tp Kai 0 64 4 180 0", "click Kai 0");
            String greeting = server.await("\\[to Kai] \\[Hilde the Baker] ").replaceFirst(".*] \\[Hilde the Baker] ", "");
            assertTrue(List.of("Fresh loaves, still warm. Haven't seen you here before.", "Mind the flour. New in town?",
                    "Welcome to the bakery. What can I get you?").contains(greeting), greeting);
            // By the time of the greeting, the baker's prompt names the player who clicked.
            assertTrue(server.plugin("NPCSpeak", NPCSpeak.class).getNpcManager().getById("baker").getConfig()
                    .getSystemPrompt().contains("their name is Kai."));
            // The click also runs the shop command for Kai on the console.
            server.await("^\\[console] eshop open farm Kai");
            server.send("lichdentalk");
            // The status line reports right-click start as on.
            server.await("^LichdenTalk: 1 tracked conversation\\(s\\), .*right-click start on");
        }
    }

    @Test
    void silenceEndsTheConversation() throws Exception {
        // One second of silence is enough to end the talk.
        try (StandIn server = new StandIn(StandIn.quick("walk-away.silence-seconds", 1))) {
            server.await("Boot repair done");
            server.send("join Lee", "tp Lee 0 64 4", "face Lee 0");
            server.await("\\[to Lee] \\[Hilde the Baker] ");
            server.send("say Lee hello");
            server.await("\\[to Lee] \\[Hilde the Baker] \"hello\"");
            // The next baker line comes without any input from Lee, after the silence, and the
            // memory is written after it.
            server.await("\\[to Lee] \\[Hilde the Baker] ");
            server.await("Memory updated: baker remembers Lee");
        }
    }
}
