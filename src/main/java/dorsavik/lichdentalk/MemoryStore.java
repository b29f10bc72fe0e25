package dorsavik.lichdentalk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per player memory files: {@code <dir>/<npc folder>/<uuid>.yml} holding
 * the name, conversation counts, the latest summary, a short impression, and the news notes.
 *
 * <p>On first read the store adopts NPCSpeak's {@code <folder>/<uuid>.txt} files
 * (first line a timestamp, the rest a summary) and saves them in its own file format.
 */
final class MemoryStore {
    private final File dir;
    private final File npcSpeakMemory;

    MemoryStore(File dir, File npcSpeakMemory) {
        this.dir = dir;
        this.npcSpeakMemory = npcSpeakMemory;
    }

    File fileOf(String folder, UUID uuid) {
        return new File(new File(dir, folder), uuid + ".yml");
    }

    /** Reads a player's memory, adopting a legacy NPCSpeak note when there is no file yet. */
    synchronized Memory load(String folder, UUID uuid) {
        File file = fileOf(folder, uuid);
        if (file.exists()) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
            Memory memory = new Memory();
            memory.name = yml.getString("name", "");
            memory.conversations = yml.getInt("conversations", 0);
            // An absent key means every conversation counts as meaningful; contains() is used
            // because getInt would turn a missing key into 0.
            memory.meaningful = yml.contains("meaningful")
                    ? yml.getInt("meaningful") : memory.conversations;
            memory.exchanges = yml.getInt("exchanges", 0);
            memory.first = yml.getLong("first", 0L);
            memory.last = yml.getLong("last", 0L);
            memory.summary = yml.getString("summary", "");
            memory.impression = yml.getString("impression", "");
            memory.news = new ArrayList<>(yml.getStringList("news"));
            return memory;
        }
        Memory migrated = importFromNpcSpeak(folder, uuid);
        // The adopted note is written out at once, so later loads read the yml and never parse the
        // .txt again.
        if (migrated != null) save(folder, uuid, migrated);
        // Null when neither file exists or the note holds nothing usable, so every caller must
        // check for null.
        return migrated;
    }

    /** Reads the player's NPCSpeak note (first line a timestamp, the rest a summary). */
    private Memory importFromNpcSpeak(String folder, UUID uuid) {
        File old = new File(new File(npcSpeakMemory, folder), uuid + ".txt");
        if (!old.exists()) return null;
        try {
            List<String> lines = Files.readAllLines(old.toPath(), StandardCharsets.UTF_8);
            if (lines.isEmpty()) return null;
            long stamp = 0;
            int skip = 0;
            try {
                // If the first line is not a number, stamp and skip stay 0: first and last become
                // 0 and that line joins the summary.
                stamp = Long.parseLong(lines.get(0).trim());
                skip = 1;
            } catch (NumberFormatException ignored) {
                // no timestamp found, the whole file is the summary
            }
            // Remaining lines are joined with single spaces, e.g. "12345", "Met at", "the well."
            // gives "Met at the well." with first and last 12345.
            String summary = String.join(" ", lines.subList(skip, lines.size())).trim();
            // An empty summary yields null, so load writes no file for it.
            if (summary.isEmpty()) return null;
            Memory memory = new Memory();
            memory.conversations = 1;
            memory.meaningful = 1;
            memory.first = stamp;
            memory.last = stamp;
            memory.summary = summary;
            return memory;
        } catch (IOException ignored) {
            return null;
        }
    }

    synchronized void save(String folder, UUID uuid, Memory memory) {
        File file = fileOf(folder, uuid);
        // The mkdirs result is ignored; a missing folder shows up as the IllegalStateException
        // from save.
        file.getParentFile().mkdirs();
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("name", memory.name);
        yml.set("conversations", memory.conversations);
        yml.set("meaningful", memory.meaningful);
        yml.set("exchanges", memory.exchanges);
        yml.set("first", memory.first);
        yml.set("last", memory.last);
        yml.set("summary", memory.summary);
        yml.set("impression", memory.impression);
        yml.set("news", memory.news);
        try {
            yml.save(file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file.getPath() + ": " + e.getMessage(), e);
        }
    }

    /** Wipes one player's memory file. */
    synchronized boolean delete(String folder, UUID uuid) {
        return fileOf(folder, uuid).delete();
    }

    /** Whether this NPC has had at least one conversation with the player. */
    boolean met(String folder, UUID uuid) {
        // Can write a yml file as a side effect when load adopts an NPCSpeak note.
        Memory m = load(folder, uuid);
        return m != null && m.conversations > 0;
    }

    /** Records a news note for a player, capped to the newest {@code max} entries. */
    synchronized void addNews(String folder, UUID uuid, String name, String note, int max, long maxAgeMillis) {
        // load and save are synchronized too; Java monitors are reentrant, so this thread already
        // holds the lock.
        Memory m = load(folder, uuid);
        if (m == null) {
            m = new Memory();
            m.first = System.currentTimeMillis();
        }
        if (m.name.isBlank()) m.name = name;
        long now = System.currentTimeMillis();
        // Aged notes are pruned before the append, so they never take a place under the cap.
        prune(m, now, maxAgeMillis);
        // Stored as "<millis>|<note>"; readers split at the first bar, so the note may contain
        // bars itself.
        m.news.add(now + "|" + note);
        while (m.news.size() > Math.max(1, max)) m.news.remove(0);
        save(folder, uuid, m);
    }

    /** Drops news notes older than {@code maxAgeMillis} and notes without a valid timestamp. */
    static void prune(Memory m, long now, long maxAgeMillis) {
        m.news.removeIf(raw -> {
            int bar = raw.indexOf('|');
            if (bar < 0) return true;
            try {
                // A note exactly maxAgeMillis old is kept. A future stamp gives a negative age and
                // is kept too.
                return (now - Long.parseLong(raw.substring(0, bar))) > maxAgeMillis;
            } catch (NumberFormatException e) {
                return true;
            }
        });
    }

    /** The news notes as display sentences, newest last, oldest aged out. */
    static List<String> newsLines(Memory m, long now, long maxAgeMillis) {
        List<String> out = new ArrayList<>();
        // load returns null for strangers, so a null memory gives an empty list.
        if (m == null) return out;
        for (String raw : m.news) {
            int bar = raw.indexOf('|');
            if (bar < 0) continue;
            long stamp;
            try {
                stamp = Long.parseLong(raw.substring(0, bar));
            } catch (NumberFormatException e) {
                continue;
            }
            long age = now - stamp;
            if (age > maxAgeMillis) continue;
            // 86,400,000 ms is one day and the division truncates, so 30 hours is 1 ("yesterday").
            // A negative age also gives "today".
            long days = age / 86_400_000L;
            String when = days <= 0 ? "today" : days == 1 ? "yesterday" : days + " days ago";
            out.add(raw.substring(bar + 1) + " (" + when + ")");
        }
        return out;
    }

    static final class Memory {
        String name = "";
        int conversations = 0;
        int meaningful = 0;
        int exchanges = 0;
        long first = 0;
        long last = 0;
        String summary = "";
        String impression = "";
        List<String> news = new ArrayList<>();
    }
}
