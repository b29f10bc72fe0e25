/*
 * Checks QuestJobs and QuestOffers against the sample server's NotQuests files and hand-made
 * quests. It covers the sentence made for each quest, plurals, finding a quest by name or id,
 * telling which quest a line means, reading yes, no or later from an answer, and the per-player
 * file of pending offers. The loader and its ledger list are built once and shared, so no test may
 * change them.
 */
package dorsavik.lichdentalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules quest jobs rest on: reading NotQuests, telling which job a line means, and answering offers. */
class QuestRulesTest {

    /**
     * Loaded once in load(). ledger holds its quests that are bound to no NPC.
     */
    private static final QuestJobs JOBS = new QuestJobs();
    private static List<QuestJobs.Quest> ledger;

    @BeforeAll
    static void load() {
        JOBS.load(new File(System.getProperty("sample.server", "../stubs/server"), "plugins/NotQuests"),
                Logger.getAnonymousLogger());
        ledger = JOBS.ledgerQuests();
    }

    /**
     * Looks up a ledger quest by name or id with the same find the plugin uses.
     */
    private static QuestJobs.Quest named(String name) {
        return QuestJobs.find(ledger, name);
    }

    @Test
    void questsAreReadIntoSentencesBoundToTheirNpcOrTheLedger() {
        // Three quests: Fishing is bound to NPC 2, and Woodcutting and Ore Run are on the ledger.
        assertEquals(3, JOBS.count());
        // A sentence is the name, the task with a pluralised count, the pay and points, and the
        // repeat delay. Woodcutting adds "then report back", and NPCs without quests get an empty
        // list or an empty block, never null.
        assertEquals("Fishing: fish up 10 cod, pays 50$ and 2 job points, can be done again after a day.",
                JOBS.questsFor(2).get(0).sentence());
        assertEquals("Woodcutting: mine 16 oak logs, then report back, pays 120$.", named("woodcutting").sentence());
        assertEquals("Ore Run: deliver 8 iron ingots, pays 200$ and 1 job point.", named("ore_run").sentence());
        assertTrue(JOBS.questsFor(1).isEmpty());
        assertEquals("", JOBS.blockFor(7));
    }

    @Test
    void pluralsFollowTheWordsEnding() {
        // fish and cooked salmon stay as they are. -x and -ch take -es, -o takes -es, -y after a
        // consonant becomes -ies, and -y after a vowel takes -s.
        assertEquals("fish", QuestJobs.plural("fish"));
        assertEquals("cooked salmon", QuestJobs.plural("cooked salmon"));
        assertEquals("boxes", QuestJobs.plural("box"));
        assertEquals("torches", QuestJobs.plural("torch"));
        assertEquals("potatoes", QuestJobs.plural("potato"));
        assertEquals("berries", QuestJobs.plural("berry"));
        assertEquals("keys", QuestJobs.plural("key"));
        // A count of 1 keeps the singular.
        assertEquals("1 oak log", QuestJobs.count("1", "oak log"));
        assertEquals("16 oak logs", QuestJobs.count("16", "oak log"));
    }

    @Test
    void findPrefersAnExactNameOrIdToAPartialOne() {
        QuestJobs.Quest longer = new QuestJobs.Quest("harvest", "Grape Stick Harvest", 0, "", "", "");
        QuestJobs.Quest exact = new QuestJobs.Quest("stick", "Grape Stick", 0, "", "", "");
        // grape_stick matches the name Grape Stick, and stick matches exact's id, so an exact
        // match beats longer's partial one. harv matches only longer, as part of its name.
        assertEquals(exact, QuestJobs.find(List.of(longer, exact), "grape_stick"));
        assertEquals(exact, QuestJobs.find(List.of(longer, exact), "stick"));
        assertEquals(longer, QuestJobs.find(List.of(longer, exact), "harv"));
        // This name folds to an empty string, and an empty name must not count as a partial match
        // for every query.
        QuestJobs.Quest unfoldable = new QuestJobs.Quest("runes", "Рубка", 0, "", "", "");
        assertEquals(longer, QuestJobs.find(List.of(unfoldable, longer), "harv"), "an empty folded name matches nothing");
        // A blank query finds nothing.
        assertNull(QuestJobs.find(List.of(longer, exact), "  "));
        // Fishing is bound to an NPC, so the ledger doesn't hold it.
        assertNull(QuestJobs.find(ledger, "Fishing"));
    }

    @Test
    void aLineMeansAJobByNameOrByKeywordsWithAClearLead() {
        // "ore run" in the line names ore_run outright. The woodcutting line names nothing, but
        // logs and 120$ are two of its keywords.
        assertEquals("ore_run", QuestJobs.match(ledger, "Take the ore run, then.").id());
        assertEquals("woodcutting", QuestJobs.match(ledger, "Sixteen logs for 120$, if you want it.").id());
        assertNull(QuestJobs.match(ledger, "Bring me iron."), "one keyword is not enough");
        // Ore Run scores two (iron, ingots) and Woodcutting one (logs), and a lead of one is too
        // small.
        assertNull(QuestJobs.match(ledger, "Logs, or iron ingots?"), "a lead of one is not clear");
        QuestJobs.Quest chop = new QuestJobs.Quest("a", "Alpha", 0, "Alpha: chop birch logs.", "", "");
        QuestJobs.Quest stack = new QuestJobs.Quest("b", "Beta", 0, "Beta: stack birch logs.", "", "");
        // birch and logs count for both quests, so neither leads.
        assertNull(QuestJobs.match(List.of(chop, stack), "birch logs, please"), "shared keywords tell nothing");
    }

    @Test
    void mentionsNeedsTheNameOrTwoKeywords() {
        QuestJobs.Quest wood = named("woodcutting");
        assertTrue(QuestJobs.mentions(wood, "Woodcutting today?"));
        assertTrue(QuestJobs.mentions(wood, "Some logs for 120$."));
        assertFalse(QuestJobs.mentions(wood, "Nice logs."));
        // An empty line mentions nothing.
        assertFalse(QuestJobs.mentions(wood, ""));
    }

    @Test
    void laterBeatsNoAndNoBeatsYesAsWholeWords() {
        List<String> yes = List.of("yes", "ok");
        List<String> no = List.of("no");
        List<String> later = List.of("later");
        // later beats no, and no beats yes, wherever the words stand.
        assertEquals(QuestOffers.Answer.LATER, QuestOffers.answer("Yes, but later", yes, no, later));
        assertEquals(QuestOffers.Answer.NO, QuestOffers.answer("no, yes", yes, no, later));
        assertEquals(QuestOffers.Answer.YES, QuestOffers.answer("OK!", yes, no, later));
        // "token" holds "ok" only inside a word, so it doesn't count as yes.
        assertEquals(QuestOffers.Answer.NOTHING, QuestOffers.answer("a token of thanks", yes, no, later));
        assertEquals(QuestOffers.Answer.NOTHING, QuestOffers.answer(" ", yes, no, later));
    }

    @Test
    void aTakenJobIsTakenOnceAndStaleOnesAreDropped(@TempDir Path dir) throws Exception {
        // Keeps one yml file per player in the given folder.
        QuestOffers ledgerFile = new QuestOffers(dir.toFile());
        UUID uuid = UUID.randomUUID();
        QuestJobs.Quest fishing = JOBS.questsFor(2).get(0);
        ledgerFile.record(uuid, "fishing", new QuestOffers.Pending("tilda", fishing, "friend", 10));
        ledgerFile.record(uuid, "ore_run", new QuestOffers.Pending("mirkoff", named("ore_run"), "friend", 10));
        // With a 60-second limit, the fresh offer is returned with its NPC, quest name and bonus,
        // and is removed.
        QuestOffers.Accepted taken = ledgerFile.take(uuid, "fishing", 60_000);
        assertEquals("tilda", taken.npc());
        assertEquals("Fishing", taken.name());
        assertEquals(10, taken.bonus());
        assertNull(ledgerFile.take(uuid, "fishing", 60_000), "taken once");
        File file = dir.resolve(uuid + ".yml").toFile();
        assertTrue(YamlConfiguration.loadConfiguration(file).contains("ore_run"));
        // A limit of -1 makes every entry stale: take returns null, drops it, and deletes the file
        // once it is empty.
        assertNull(ledgerFile.take(uuid, "ore_run", -1), "stale");
        assertFalse(file.exists());
        assertTrue(Files.list(dir).findAny().isEmpty());
    }
}
