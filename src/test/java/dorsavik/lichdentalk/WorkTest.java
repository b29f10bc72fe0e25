/*
 * Drives the plugin's work features through one shared StandIn server, started once with the
 * proximity cooldown set to 0. Each test sends console-style commands with send, then matches
 * expected output lines with await regexes. Some tests also read or write the plugin's per-player
 * YAML files under plugins/LichdenTalk. Because all tests share the server, each uses its own
 * player names (Quinn, Rex, Sky, Tam, Uli, Vic), so one test's employer, offer and memory files
 * never touch another's.
 */
package dorsavik.lichdentalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.Map;

import com.l299l.npcspeak.NPCSpeak;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 7 to 10: employment, wages, deals and quest jobs, driven through the model's markers. */
class WorkTest {

    private static StandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new StandIn(StandIn.quick("proximity.cooldown-seconds", 0));
        // No test may send commands until the boot line has appeared.
        server.await("Boot repair done");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static void meet(String name, String npc) {
        // at holds the teleport spot, the facing passed to "face", and the display name the NPC's
        // greeting is prefixed with. Any name other than "baker" or "tilda", such as "mirkoff",
        // falls to Mirkoff's spot.
        String[] at = switch (npc) {
            case "baker" -> new String[] {"0 64 4", "0", "Hilde the Baker"};
            case "tilda" -> new String[] {"-18 64 0", "2", "Tilda"};
            default -> new String[] {"18 64 0", "1", "Mirkoff"};
        };
        server.send("tp " + name + " " + at[0], "face " + name + " " + at[1]);
        // Waits for the NPC's first line to the player, so a later reply is not mistaken for the
        // greeting.
        server.await("\\[to " + name + "] \\[" + at[2] + "] ");
    }

    /** The NPC answers the player's next line with this reply. */
    private static void reply(String name, String reply, String line) {
        // The model reply is queued before the player speaks, so it answers exactly this line. The
        // await accepts any speaker in brackets, so the same helper serves every NPC.
        server.send("model reply " + reply, "say " + name + " " + line);
        server.await("\\[to " + name + "] \\[[^]]+] ");
    }

    private static File file(String folder, String name) {
        // For example, file("employers", "Quinn") gives plugins/LichdenTalk/employers/ followed by
        // the id TalkTest.uuid returns for Quinn and ".yml".
        return server.file("plugins/LichdenTalk/" + folder + "/" + TalkTest.uuid(name) + ".yml");
    }

    private static void setStanding(String npc, String name, int meaningful) throws Exception {
        // Sets conversations and meaningful to the same count, so the standing depends on one
        // number. Tam gets 4 and expects +30% wages; Vic gets 10.
        StandIn.set(file("memory/" + npc, name), Map.of("name", name, "conversations", meaningful,
                "meaningful", meaningful));
    }

    @Test
    void anNpcOffersAPostThatAYesTakesAndANoRefuses() {
        // A Farmer at level 6 plus the primed offer make the baker's system prompt name the
        // grain-hauler post. The test checks this before the model says anything.
        server.send("join Quinn", "jobs join Quinn Farmer", "jobs level Quinn Farmer 6", "run Quinn lichdentalk offer baker");
        meet("Quinn", "baker");
        assertTrue(server.plugin("NPCSpeak", NPCSpeak.class).getNpcManager().getById("baker").getConfig()
                .getSystemPrompt().contains("to take them on as your grain hauler for your farmer work"));
        reply("Quinn", "I could use a hand. [[offer]]", "hello");
        server.await("Hilde the Baker offered Quinn a position as grain hauler");
        server.send("say Quinn yes");
        // A "yes" has to produce four lines: the terms, a first day's pay right away, the
        // permission meta set to 0.25 to match "+25% wages", and the money given from the console.
        server.await("\\[to Quinn] .*Hilde the Baker took you on as grain hauler: \\d+\\$ a day and \\+25% wages.",
                "\\[to Quinn] .*Hilde the Baker paid you", "^\\[console] lp user Quinn meta set jobs-money-boost 0.25",
                "^\\[console] eco give Quinn \\d+");
        assertEquals("baker", YamlConfiguration.loadConfiguration(file("employers", "Quinn")).getString("npc"));

        server.send("join Rex", "jobs join Rex Farmer", "jobs level Rex Farmer 6", "run Rex lichdentalk offer baker");
        meet("Rex", "baker");
        reply("Rex", "Work for me? [[offer]]", "hi");
        server.await("Hilde the Baker offered Rex");
        server.send("say Rex no");
        server.await("Rex declined Hilde the Baker's offer.");
        // A refusal writes no employer file but stores a refused-until time under the NPC's key in
        // the offers file. The check only demands that it lies more than 13 days past the test's
        // clock.
        long until = YamlConfiguration.loadConfiguration(file("employers/offers", "Rex")).getLong("baker.refused-until");
        assertTrue(until > System.currentTimeMillis() + 13L * 24 * 3600 * 1000);
        assertFalse(file("employers", "Rex").exists());
    }

    @Test
    void employAndDismissAnswerAndAQuietDismissalSaysNothing() {
        // Employing the same player twice must answer both times with the same line, and must not
        // send the player a dismissal first.
        server.send("join Sky", "jobs join Sky Farmer", "lichdentalk employ baker Sky", "lichdentalk employ baker Sky");
        server.await("^LichdenTalk: Sky now works for Hilde the Baker");
        server.await("^LichdenTalk: Sky now works for Hilde the Baker");
        server.send("lichdentalk employer Sky");
        server.await("^LichdenTalk: works for Hilde the Baker as grain hauler \\(Farmer\\)");
        assertFalse(server.lines().stream().anyMatch(l -> l.startsWith("[to Sky]") && l.contains("no longer work")));
        server.send("lichdentalk dismiss Sky");
        server.await("\\[to Sky] .*You no longer work for Hilde the Baker.");
        server.await("^LichdenTalk: dismissed.");
    }

    @Test
    void aDaysWageIsPaidOnceADayAndRaisedWithTheStanding() throws Exception {
        server.send("join Tam", "jobs join Tam Farmer", "lichdentalk employ baker Tam");
        // A new hire with no memory file starts at standing "stranger".
        server.await("^LichdenTalk: Tam now works for Hilde the Baker .* \\(standing stranger\\)");
        server.ticks(4);
        double stipend = YamlConfiguration.loadConfiguration(file("employers", "Tam")).getDouble("stipend");
        // Moves last-paid back one day so the next join counts as a new day. The standing is then
        // raised to 4, so that join also raises the pay.
        StandIn.set(file("employers", "Tam"), Map.of("last-paid", LocalDate.now().minusDays(1).toString()));
        setStanding("baker", "Tam", 4);
        server.send("quit Tam", "join Tam", "wait 110", "quit Tam", "join Tam", "wait 110", "lichdentalk employer Tam");
        // The raise unsets the old boost before setting 0.3. The employer report must show
        // last-paid as today after the join.
        server.await("\\[to Tam] .*Hilde the Baker raised your pay to \\d+\\$ a day and \\+30% wages.",
                "^\\[console] lp user Tam meta unset jobs-money-boost", "^\\[console] lp user Tam meta set jobs-money-boost 0.3",
                "\\[to Tam] .*Hilde the Baker paid you", "standing at offer close, last paid " + LocalDate.now());
        // Paid at hire and on the first join after the day turned; the second join that day pays nothing.
        assertEquals(2, server.lines().stream().filter(l -> l.matches("\\[to Tam] .*paid you.*")).count());
        // The stipend after a rise in standing must be at least the one set at hire.
        assertTrue(YamlConfiguration.loadConfiguration(file("employers", "Tam")).getDouble("stipend") >= stipend);
    }

    @Test
    void aDealMarkerRunsTheDealCommandOnce() {
        // The deal is primed before meeting, so a [[deal]] marker has something to run.
        server.send("join Uli", "run Uli lichdentalk deal baker");
        meet("Uli", "baker");
        reply("Uli", "For you, a better price. [[deal]]", "hello");
        // The command ends in 7, and a second [[deal]] in the next reply must not run it again.
        // The count below pins that to exactly one.
        server.await("^\\[console] eshop deal Uli farm \\d+ \\d+ 7$");
        reply("Uli", "Still, a better price. [[deal]]", "thanks");
        server.send("lichdentalk memory baker Uli");
        // The NPC's memory records the deal as news about Uli.
        server.await("news: you gave Uli a better price at your stall");
        assertEquals(1, server.lines().stream().filter(l -> l.startsWith("[console] eshop deal Uli")).count());
    }

    @Test
    void aQuestJobIsOfferedWithButtonsAndSettledByCommandChatOrMarker() throws Exception {
        // Vic starts at standing 10 with Tilda. Accepting then carries the 10$ bonus that
        // questdone pays.
        setStanding("tilda", "Vic", 10);
        server.send("join Vic");
        meet("Vic", "tilda");
        reply("Vic", "Ten cod for 50$. [[job: Fishing]]", "any work?");
        server.await("\\[to Vic] .*Tilda offers you Fishing: fish up 10 cod, pays 50\\$ and 2 job points. \\[Accept] \\[Decline]");
        // Accepting by command makes Vic run the quest plugin's take command with the job's
        // lowercased id.
        server.send("run Vic lichden accept");
        server.await("^\\[Vic runs] /q take fishing");
        server.await("Vic accepted Fishing from Tilda with a 10\\$ bonus on completion.");
        server.send("lichden questdone Vic fishing");
        server.await("^\\[console] eco give Vic 10", "\\[to Vic] .*Tilda adds 10\\$ for a friend.");

        meet("Vic", "mirkoff");
        // Mirkoff's reply has no marker, yet an offer must still follow. The offer states the
        // count as 16, though the reply spells it out.
        reply("Vic", "The ledger has Woodcutting: sixteen oak logs for 120$.", "anything?");
        server.await("Mirkoff offers you Woodcutting: mine 16 oak logs, then report back, pays 120\\$.");
        server.send("run Vic lichden decline");
        server.await("\\[to Vic] .*You leave the job with Mirkoff.");
        reply("Vic", "Ore Run: 8 iron ingots for 200$.", "more?");
        server.await("Mirkoff offers you Ore Run");
        // A chat "later" puts the job off rather than declining it. A reply carrying [[taken]]
        // then takes it, running /q take ore_run from the name "Ore Run".
        server.send("say Vic later");
        server.await("Vic put off Ore Run from Mirkoff.");
        reply("Vic", "Ore Run, then: 8 iron ingots for 200$. Good. [[taken]]", "fine, I will do it");
        server.await("^\\[Vic runs] /q take ore_run");
    }
}
