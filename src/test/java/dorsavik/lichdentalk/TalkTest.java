/*
 * Runs talk end to end on one shared server with short delays and no cooldown: greetings when a
 * player looks at the baker, the prompt sent with each line, retries and fallback when the model
 * fails, farewells, memory written when talk ends, the prompt's content, admin commands, and
 * clicks. Each test joins its own player, and meetBaker walks that player up to the baker and
 * waits for her greeting. Model behaviour is set through "model reply" and "model fail" console
 * lines before the player speaks.
 */
package dorsavik.lichdentalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import com.l299l.npcspeak.NPCSpeak;
import com.l299l.npcspeak.npc.NpcData;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 6, 15 and 16 (click mode off) on one sample server; each test has its own player. */
class TalkTest {

    /**
     * The greeting and the farewell each rotate, so any of the three lines counts.
     */
    private static final List<String> BAKER_FIRST = List.of("Fresh loaves, still warm. Haven't seen you here before.",
            "Mind the flour. New in town?", "Welcome to the bakery. What can I get you?");
    private static final List<String> BAKER_FAREWELL = List.of("Off you go, then. Don't let the bread go stale.",
            "Come back before the evening bake.", "Safe roads, and save me a story.");
    /**
     * The sampling values the model end reports when the plugin sends a request itself.
     */
    private static final String SAMPLING = "temperature 0.9, presence_penalty 0.6, frequency_penalty 0.3, reasoning_effort low";

    private static StandIn server;

    @BeforeAll
    static void start() throws Exception {
        // The debug log records raw model answers, and a cooldown of 0 lets one player start talk
        // again at once.
        server = new StandIn(StandIn.quick("memory.debug-log", true, "proximity.cooldown-seconds", 0));
        server.await("Boot repair done");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Looked up again on each call, so tests always see the current NPCSpeak state.
     */
    private static NpcData baker() {
        return server.plugin("NPCSpeak", NPCSpeak.class).getNpcManager().getById("baker");
    }

    /** Walks up to the baker and looks at her; returns her greeting. */
    private static String meetBaker(String name) {
        // The player is placed near the baker and turned to face NPC 0, the baker.
        server.send("tp " + name + " 0 64 4", "face " + name + " 0");
        // Strips the prefix up to the NPC's name, leaving only what she said.
        return server.await("\\[to " + name + "] \\[Hilde the Baker] ").replaceFirst(".*] \\[Hilde the Baker] ", "");
    }

    @Test
    void lookingAtAnNpcNearbyStartsTalkWithARotatedGreetingAndTheComposedPrompt() {
        server.send("join Ann", "tp Ann 0 64 4 180 0");
        // Ten ticks give the server time to react before the check.
        server.ticks(10);
        // printed sees only lines after the last await, so earlier greetings to other players
        // don't count.
        assertFalse(server.printed("\\[to Ann]"), "looking away starts nothing");
        assertTrue(BAKER_FIRST.contains(meetBaker("Ann")));
        assertTrue(server.lines().stream().anyMatch(l -> l.contains("Prompt baker for Ann: ")));
        assertTrue(baker().getConfig().getSystemPrompt().contains("their name is Ann."));
    }

    @Test
    void aPlayerWithAWindowOpenOrSpectatingStartsNoTalk() {
        // An open window and then spectator mode each hold talk back. Only back in survival does
        // the greeting arrive.
        server.send("join Wes", "open Wes chest", "tp Wes 0 64 4", "face Wes 0");
        server.ticks(10);
        server.send("close Wes", "gamemode Wes spectator");
        server.ticks(10);
        assertFalse(server.printed("\\[to Wes]"));
        server.send("gamemode Wes survival");
        server.await("\\[to Wes] \\[Hilde the Baker] ");
    }

    @Test
    void eachLineCarriesThePlayersPromptAndTheSamplingAndNoMarkerReachesThePlayer() {
        server.send("join Bo");
        meetBaker("Bo");
        // Overwriting the prompt shows that the plugin puts this player's prompt back before each
        // line.
        baker().getConfig().setSystemPrompt("someone else's prompt");
        // The next model answer carries an [[offer]] marker, which must be cut out before Bo sees
        // the line.
        server.send("model reply Fresh today. [[offer]] Anything else?", "say Bo any rye?");
        server.await("\\[model] request: 2 message\\(s\\), " + SAMPLING);
        assertEquals("[to Bo] [Hilde the Baker] Fresh today. Anything else?", server.await("\\[to Bo]"));
        assertTrue(baker().getConfig().getSystemPrompt().contains("their name is Bo."));
    }

    @Test
    void aRateLimitIsAskedAgainTwiceAndAnotherFailureFallsBackToNpcSpeaksBackend() {
        server.send("join Cy");
        meetBaker("Cy");
        server.send("model fail 429", "say Cy hello");
        // A 429 is asked again after 2 s with the sampling still sent. The model end then answers
        // by quoting the player.
        server.await("Model rate limit hit, asking again in 2 s.");
        server.await("\\[model] request: 2 message\\(s\\), " + SAMPLING);
        server.await("\\[to Cy] \\[Hilde the Baker] \"hello\", you say");
        server.send("model fail 500", "say Cy and rye?");
        // A 500 isn't asked again. NPCSpeak's backend answers, and that request ends without the
        // sampling values.
        server.await("answering HTTP 500");
        server.await("\\[model] request: 4 message\\(s\\)$");
        server.await("\\[to Cy] \\[Hilde the Baker] \"and rye\\?\", you say");
        // Three 429s in a row use up both retries, and the third failure also falls back to
        // NPCSpeak's backend.
        server.send("model fail 429 3", "say Cy and wheat?");
        server.await("Model rate limit hit, asking again");
        server.await("Model rate limit hit, asking again");
        // The message counts grow by two per line, 2, 4 and 6, as the conversation history grows.
        server.await("\\[model] request: 6 message\\(s\\)$");
        server.await("\\[to Cy] \\[Hilde the Baker] \"and wheat\\?\", you say");
    }

    @Test
    void walkingAwayEndsWithAFarewellAndTheNpcWaitsUntilThePlayerHasGone() {
        server.send("join Di");
        meetBaker("Di");
        server.send("say Di good morning");
        server.await("\\[to Di] \\[Hilde the Baker] \"good morning\"");
        // Stepping eight blocks away ends talk with a farewell.
        server.send("tp Di 0 64 12");
        String farewell = server.await("\\[to Di] \\[Hilde the Baker] ").replaceFirst(".*] \\[Hilde the Baker] ", "");
        assertTrue(BAKER_FAREWELL.contains(farewell), farewell);
        // Coming back and facing her starts nothing, because the baker waits until the player has
        // really gone.
        server.send("tp Di 0 64 4", "face Di 0");
        server.ticks(10);
        assertFalse(server.printed("\\[to Di]"), "the baker waits until Di walks off");
        // Only after going farther away does a fresh meeting greet Di again.
        server.send("tp Di 0 64 -10", "wait 4");
        meetBaker("Di");
    }

    @Test
    void anUnansweredConversationEndsWithoutAFarewellAndQuittingEndsOneToo() {
        server.send("join Ed");
        meetBaker("Ed");
        // Ed walks off without saying anything, so talk ends without a farewell.
        server.send("tp Ed 0 64 12");
        server.ticks(10);
        assertFalse(server.printed("\\[to Ed]"));
        server.send("join Flo");
        meetBaker("Flo");
        server.send("say Flo one loaf");
        server.await("\\[to Flo] .*one loaf");
        server.send("say Flo and one more");
        server.await("\\[to Flo] .*\"and one more\"");
        // Quitting ends Flo's talk, and the memory counts one conversation, one of them real.
        server.send("quit Flo");
        server.await("Memory updated: baker remembers Flo \\(1 conversation\\(s\\), 1 real");
    }

    @Test
    void memoryKeepsTheSummaryImpressionCountsAndStandingAndAdoptsNpcSpeakNotes() throws Exception {
        server.send("join Gus");
        meetBaker("Gus");
        server.send("say Gus I bake too");
        server.await("\\[to Gus] .*I bake too");
        server.send("say Gus at home, on Sundays");
        server.await("\\[to Gus] .*Sundays");
        server.send("tp Gus 0 64 12");
        // Walking away ends the talk, and the memory is written a second later under the quick
        // settings.
        server.await("Memory updated: baker remembers Gus");
        server.send("lichdentalk memory baker Gus");
        server.await("baker on Gus: 1 conversation\\(s\\), 1 real, 2 exchange\\(s\\), standing known \\(warm\\)");
        YamlConfiguration file = YamlConfiguration.loadConfiguration(server.file(
                "plugins/LichdenTalk/memory/baker/" + uuid("Gus") + ".yml"));
        // The summary and impression are written to the baker's file under Gus's UUID.
        assertEquals("Gus came by and said: I bake too; at home, on Sundays.", file.getString("summary"));
        assertEquals("Gus is a visitor who said 2 thing(s) to me.", file.getString("impression"));
        // With the debug log on, the raw model answer is written to that day's log file.
        assertTrue(Files.readString(server.file("plugins/LichdenTalk/logs/memory-" + LocalDate.now() + ".log")
                .toPath()).contains("[raw answer]\nMEMORY: Gus came by"));
        // Alex has never talked here, so tilda's memory can only come from an NPCSpeak note that
        // is adopted on first read, with 0 exchanges.
        server.send("join Alex", "lichdentalk memory tilda Alex");
        server.await("tilda on .*: 1 conversation\\(s\\), 1 real, 0 exchange\\(s\\), standing known");
        server.await("memory: Alex asked about the tides and bought two cod.");
    }

    @Test
    void thePromptCarriesNameStandingTradeJobsAndPrices() {
        server.send("join Hal", "run Hal lichdentalk prompt tilda");
        // run makes Hal the sender, so the prompt is built for him.
        String prompt = server.await("\\[to Hal] You are Tilda");
        assertTrue(prompt.contains("Your jobs, exactly as the ledger has them, and the only ones you offer: Fishing:"
                + " fish up 10 cod, pays 50$ and 2 job points, can be done again after a day."), prompt);
        assertTrue(prompt.contains("Market prices now, in spring,"), prompt);
        assertTrue(prompt.contains("Fish Stall (fish): cod 6$ / 2$, salmon 8$ / not bought."), prompt);
        // A stranger with no trade gets the polite, business-only standing line.
        assertTrue(prompt.contains("their name is Hal. You do not know them. Be polite, and keep to your business."
                + " They have no trade yet."), prompt);
        assertTrue(prompt.contains("end that line with [[job: its name]]"), prompt);
    }

    @Test
    void adminCommandsAnswer() {
        server.send("lichdentalk");
        server.await("^LichdenTalk: \\d+ tracked conversation\\(s\\), proximity on");
        server.send("join Ivy", "run Ivy lichdentalk test");
        server.await("\\[to Ivy] LichdenTalk test: gamemode SURVIVAL, open inventory CRAFTING \\(ok\\)");
        server.send("lichdentalk prompt baker");
        // prompt sent from the console has no player to build for.
        server.await("^LichdenTalk: prompt needs a player.");
        server.send("lichdentalk forget baker Ivy");
        server.await("^LichdenTalk: nothing to delete\\.");
        server.send("lichdentalk reload");
        server.await("^LichdenTalk: config, greetings and contexts reloaded, 3 context\\(s\\) applied.");
        server.send("lichdentalk repair");
        // A second repair right after boot finds nothing to change.
        server.await("Boot repair done: 0 duplicate NPC\\(s\\) removed, 0 NPCSpeak binding\\(s\\) corrected, 3 talking");
        server.await("^LichdenTalk: repair run, see console.");
        server.send("npc list");
        // The NPC list ends at #2 Tilda, so no duplicate NPC came back.
        server.await("^#2 Tilda");
        assertFalse(server.printed("^#3 "));
    }

    @Test
    void aClickNoLongerStartsTalkButEndsTheOneUnderway() {
        // With click mode off, a click while facing away starts nothing.
        server.send("join Jo", "tp Jo 0 64 4 180 0", "click Jo 0");
        server.ticks(10);
        assertFalse(server.printed("\\[to Jo]"));
        meetBaker("Jo");
        server.send("say Jo bye then");
        server.await("\\[to Jo] .*bye then");
        server.send("click Jo 0");
        // A click during talk ends it with a farewell.
        assertTrue(BAKER_FAREWELL.contains(server.await("\\[to Jo] ").replaceFirst(".*] \\[Hilde the Baker] ", "")));
    }

    /**
     * The offline-mode UUID the server derives from a name, used to find a player's memory file.
     */
    static java.util.UUID uuid(String name) {
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
