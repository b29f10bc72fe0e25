/*
 * Checks Contexts and MarketPrices directly. NPC context files are read from a temporary folder,
 * with their warnings caught by a recording logger, and prices come from the sample server's shop
 * files. The assertions pin down how shared blocks expand, how sections are normalised, and how
 * season modifiers change the price text.
 */
package dorsavik.lichdentalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules prompts rest on: contexts built from shared blocks, and the season's market prices. */
class PromptRulesTest {

    /**
     * Keeps every message logged to it in the given list and doesn't pass messages to parent
     * handlers, so tests can search the warnings and the console stays quiet.
     */
    private static Logger recording(List<String> into) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                into.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    @Test
    void contextsExpandSharedBlocksAndReadTheirSections(@TempDir Path dir) throws Exception {
        // Block a refers to block b, so expansion must work through nested blocks.
        Files.writeString(dir.resolve("_shared.yml"), "a: \"Block A {b}\"\nb: |\n  Block\n  B\n");
        // smith mixes shared blocks, placeholders both known and unknown, a blank line, a double
        // space, padded list entries and two aliases for one standing.
        Files.writeString(dir.resolve("smith.yml"), String.join("\n",
                "profile: Reserved",
                "context: |",
                "  Start {a}",
                "  {my_jobs} {unknown} {Name}",
                "",
                "  Second  paragraph.",
                "notices: [' Miner ', all]",
                "standing: {Trusted: Old friend., Best-Friend: Closest., known: Seen before.}",
                "employ: {job: ' Miner ', from: familiar}",
                "deal: {stall: ores}",
                ""));
        // mute has no context key, so it must be skipped with a warning.
        Files.writeString(dir.resolve("mute.yml"), "topic: nothing\n");
        List<String> warnings = new ArrayList<>();
        Contexts contexts = new Contexts();
        contexts.load(dir.toFile(), recording(warnings));

        assertEquals(1, contexts.size(), "_shared.yml is no NPC and mute.yml has no context");
        Contexts.NpcContext smith = contexts.get("smith");
        // Blocks expand and b's line break becomes a space, {unknown} is dropped with a warning,
        // {my_jobs} and {Name} stay to be filled later, the blank line becomes one newline, and
        // the double space collapses.
        assertEquals("Start Block A Block B {my_jobs} {Name}\nSecond paragraph.", smith.context());
        assertEquals("reserved", smith.profile());
        assertEquals(List.of("miner", "all"), smith.notices());
        assertEquals("Seen before.", smith.standingLines().get("known"));
        assertEquals("Closest.", smith.standingLines().get("best_friend"), "the later of two aliases wins");
        // The job is trimmed but keeps its capital, while notices are lowercased too.
        assertEquals(new Contexts.Employ("Miner", "hand", "close", 5), smith.employ());
        assertEquals(new Contexts.Deal("ores", "regular"), smith.deal());
        // noticing ignores case, and "all" makes smith notice every trade.
        assertEquals(List.of(smith), contexts.noticing("FARMER"), "'all' notices every trade");
        assertTrue(warnings.stream().anyMatch(w -> w.contains("{unknown}")));
        assertTrue(warnings.stream().anyMatch(w -> w.contains("mute.yml has no 'context'")));
        assertNull(contexts.get("_shared"));
    }

    @Test
    void marketPricesCarryTheSeasonsChangeForTheWantedStalls() {
        MarketPrices market = new MarketPrices();
        // The sample.server property can point the shop files elsewhere.
        market.load(new File(System.getProperty("sample.server", "../stubs/server"), "plugins/EconomyShopGUI"),
                Logger.getAnonymousLogger());
        assertEquals(6, market.count());
        // The trimmed, case-folded " Fish " keeps only the fish stall: winter takes 10% off both
        // prices (6$ to 5.4$, 2$ to 1.8$), and every season's change for that stall follows.
        assertEquals("Market prices now, in winter, per item, what a buyer pays and then what the stall pays when you"
                + " sell to it: Fish Stall (fish): cod 5.4$ / 1.8$, salmon 7.2$ / not bought. Prices move with the"
                + " season, buying and selling alike, and reset when it changes. In winter fish 10 percent cheaper."
                + " In summer fish 5 percent dearer.", market.block("winter", " Fish "));
        // An empty season and filter give base prices for all stalls, and the heading has no "now,
        // in ..." part.
        String all = market.block("", "");
        assertTrue(all.startsWith("Market prices per item,"), all);
        assertTrue(all.contains("Farmer's Market (farm): wheat 4$ / 1$, bread 10$ / 2.5$."), all);
        assertTrue(all.contains("Ore Stall (ores): iron ingot 20$ / 8$, coal not sold / 1$."), all);
        assertTrue(all.contains("In winter ") && all.contains("ores 15 percent dearer"), all);
        // Season and stall match without case, and a null season means no change.
        assertEquals(-10, market.modifier("Winter", "FISH"));
        assertEquals(0, market.modifier(null, "fish"));
        assertEquals("Farmer's Market", market.stallName("farm"));
        // An unknown stall id comes back as itself.
        assertEquals("market", market.stallName("market"));
    }
}
