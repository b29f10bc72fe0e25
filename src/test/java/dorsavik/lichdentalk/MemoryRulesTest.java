/*
 * Checks MemoryStore and Summarizer directly, without a server: how a note left in the NPCSpeak
 * folder is adopted into the store's own file, how news is capped, aged and dated, and how the
 * model's answer is split into a memory and an impression. Each test builds its own store in a
 * temporary folder.
 */
package dorsavik.lichdentalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules memory rests on: NPCSpeak note adoption, news, and reading the model's summary. */
class MemoryRulesTest {

    /**
     * One day in milliseconds. News ages and the seven-day window are counted in this unit.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void anNpcSpeakNoteIsAdoptedOnceIntoTheStoresOwnFile(@TempDir Path dir) throws Exception {
        // The store writes under "own" and reads notes under npcspeak/<npc>/<uuid>.txt.
        MemoryStore store = new MemoryStore(dir.resolve("own").toFile(), dir.resolve("npcspeak").toFile());
        UUID stamped = UUID.randomUUID();
        UUID plain = UUID.randomUUID();
        UUID empty = UUID.randomUUID();
        Path notes = Files.createDirectories(dir.resolve("npcspeak/tilda"));
        // A stamped note has a number line before its text, a plain note has none, and an empty
        // note has a number followed only by blank lines.
        Files.writeString(notes.resolve(stamped + ".txt"), "12345\nMet at\nthe well.\n");
        Files.writeString(notes.resolve(plain + ".txt"), "Just words\nand more");
        Files.writeString(notes.resolve(empty + ".txt"), "12345\n\n");

        // The note's lines are joined with spaces, the number becomes first, adoption counts as
        // one meaningful conversation, and the store writes its own file.
        MemoryStore.Memory memory = store.load("tilda", stamped);
        assertEquals("Met at the well.", memory.summary);
        assertEquals(12345, memory.first);
        assertEquals(1, memory.meaningful);
        assertTrue(store.fileOf("tilda", stamped).isFile());
        // Once the own file exists it wins, so changing the note afterwards changes nothing.
        Files.writeString(notes.resolve(stamped + ".txt"), "999\nChanged.");
        assertEquals("Met at the well.", store.load("tilda", stamped).summary, "read from its own file now");
        assertEquals("Just words and more", store.load("tilda", plain).summary);
        // Without a number line, first stays 0.
        assertEquals(0, store.load("tilda", plain).first);
        // A note with nothing after its stamp is not adopted: load gives null and no own file is
        // written.
        assertNull(store.load("tilda", empty));
        assertTrue(!store.fileOf("tilda", empty).exists() && !store.met("tilda", UUID.randomUUID()));
    }

    @Test
    void newsIsCappedAgedAndToldByDay(@TempDir Path dir) {
        MemoryStore store = new MemoryStore(dir.toFile(), dir.resolve("none").toFile());
        UUID uuid = UUID.randomUUID();
        // With a cap of 2, adding three lines keeps only the last two, and the player's name is
        // stored too.
        for (String line : List.of("one", "two", "three")) store.addNews("baker", uuid, "Steve", line, 2, 7 * DAY);
        MemoryStore.Memory memory = store.load("baker", uuid);
        assertEquals("Steve", memory.name);
        long now = System.currentTimeMillis();
        assertEquals(List.of("two (today)", "three (today)"), MemoryStore.newsLines(memory, now, 7 * DAY));

        MemoryStore.Memory aged = new MemoryStore.Memory();
        // Traced against now: the 8-day line falls outside the 7-day window, "no stamp" and "x|bad
        // stamp" have no readable time, one day plus a second reads as yesterday, and three days
        // reads as 3 days ago.
        aged.news = new ArrayList<>(List.of((now - 8 * DAY) + "|old", (now - DAY - 1000) + "|yesterday's",
                (now - 3 * DAY) + "|older", "no stamp", "x|bad stamp"));
        assertEquals(List.of("yesterday's (yesterday)", "older (3 days ago)"), MemoryStore.newsLines(aged, now, 7 * DAY));
        // prune drops the same three entries from the list itself.
        MemoryStore.prune(aged, now, 7 * DAY);
        assertEquals(2, aged.news.size());
        assertTrue(MemoryStore.newsLines(null, now, DAY).isEmpty());
    }

    @Test
    void theModelsAnswerSplitsIntoMemoryAndAnImpressionOfThePlayer() {
        // Text before the marker is dropped, the bold marks around MEMORY don't hide it, and the
        // memory's two lines are joined.
        Summarizer.Result result = Summarizer.parse("Sure.\n**MEMORY:** Steve asked for bread\nand paid.\n"
                + "IMPRESSION: Steve is polite.", 120, "req", "Steve");
        assertEquals("Steve asked for bread and paid.", result.summary());
        assertEquals("Steve is polite.", result.impression());
        // An impression that doesn't mention Steve comes back empty.
        assertEquals("", Summarizer.parse("MEMORY: He came.\nIMPRESSION: I am tired.", 120, "", "Steve").impression());
        // With no markers, the whole answer becomes the summary and the impression is empty.
        Summarizer.Result unmarked = Summarizer.parse("He came\nand went.", 120, "", "Steve");
        assertEquals("He came and went.", unmarked.summary());
        assertEquals("", unmarked.impression());
        assertEquals("", Summarizer.parse(null, 120, "", "Steve").summary());
        String sentence = "Steve talked about the weather and the long road from the coast to town. ";
        // Six sentences of about 74 characters, with 40 passed as the limit, are cut to at most
        // 360 characters and still end on a full sentence.
        String capped = Summarizer.parse("MEMORY: " + sentence.repeat(6), 40, "", "Steve").summary();
        assertTrue(capped.length() <= 360 && capped.endsWith("town."), capped);
    }

}
