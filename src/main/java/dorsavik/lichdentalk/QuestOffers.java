package dorsavik.lichdentalk;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The memory of one offered job: question and answer may come in different
 * conversations, so what was proposed waits here, keyed by the player.
 */
final class QuestOffers {

    /** What the player's words said about an offered job. Later beats no, and no beats yes. */
    enum Answer { YES, NO, LATER, NOTHING }

    /** Each word or phrase matches only as a whole word in the utterance. */
    static Answer answer(String utterance, List<String> yes, List<String> no, List<String> later) {
        if (utterance == null || utterance.isBlank()) return Answer.NOTHING;
        String low = utterance.toLowerCase(Locale.ROOT);
        // Checked in this order, so "yes, but later" gives LATER and "no, yes" gives NO.
        if (matchesAny(low, later)) return Answer.LATER;
        if (matchesAny(low, no)) return Answer.NO;
        if (matchesAny(low, yes)) return Answer.YES;
        return Answer.NOTHING;
    }

    static boolean matchesAny(String utterance, List<String> words) {
        if (words == null) return false;
        for (String w : words) {
            // Config entries are lowercased and trimmed, so their casing and stray spaces do not
            // matter. Blank entries are skipped.
            String word = w.toLowerCase(Locale.ROOT).trim();
            if (word.isEmpty()) continue;
            // Word boundary at both ends, so "ok" never lives inside "token" and "ja" not inside "jaren".
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("(^|[^a-z])" + java.util.regex.Pattern.quote(word) + "($|[^a-z])");
            // Only ASCII letters count as part of a word. A digit, a space or an accented letter
            // next to the match still counts as a boundary.
            if (p.matcher(utterance).find()) return true;
        }
        return false;
    }

    /** One offer waiting for an answer. */
    static final class Pending {
        final String npcId;
        final QuestJobs.Quest quest;
        final String tier;
        final double bonus;
        final long at = System.currentTimeMillis();
        /** Set once the answer was applied. */
        boolean settled;
        Pending(String npcId, QuestJobs.Quest quest, String tier, double bonus) {
            this.npcId = npcId; this.quest = quest; this.tier = tier; this.bonus = bonus;
        }
    }

    private final File dir;

    QuestOffers(File dir) { this.dir = dir; }

    /** One file per player, so a restart between offer and answer does not lose the job. */
    private File fileOf(UUID uuid) { return new File(dir, uuid + ".yml"); }

    /** One job waiting on an answer, safe across restarts. */
    synchronized void record(UUID uuid, String key, Pending pending) {
        dir.mkdirs();
        File file = fileOf(uuid);
        YamlConfiguration yaml = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        // Recording the same key again overwrites that offer and restarts its clock.
        yaml.set(key + ".npc", pending.npcId);
        yaml.set(key + ".name", pending.quest.name());
        yaml.set(key + ".tier", pending.tier);
        yaml.set(key + ".bonus", pending.bonus);
        // The freshness clock starts at the moment of writing, not at the Pending's own time.
        yaml.set(key + ".at", System.currentTimeMillis());
        try { yaml.save(file); } catch (IOException e) { throw new IllegalStateException("Could not write " + file.getPath() + ": " + e.getMessage(), e); }
    }

    /** What a yes reads back from the file: enough to rebuild the offer. */
    record Accepted(String npc, String name, String tier, double bonus, long at) {}

    /**
     * Takes the offer out of the file and returns it, or null when it is not
     * in the file or older than {@code fresh} milliseconds. Other expired
     * offers are dropped on the way.
     */
    synchronized Accepted take(UUID uuid, String key, long fresh) {
        File file = fileOf(uuid);
        if (!file.exists()) return null;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        Accepted result = null;
        org.bukkit.configuration.ConfigurationSection sec = yaml.getConfigurationSection(key);
        if (sec != null) {
            long at = sec.getLong("at", 0);
            // An offer exactly fresh milliseconds old still counts. An entry without "at" reads 0
            // and is stale for any realistic fresh.
            if (System.currentTimeMillis() - at <= fresh) {
                result = new Accepted(sec.getString("npc", ""), sec.getString("name", key),
                    sec.getString("tier", "stranger"), sec.getDouble("bonus", 0), at);
            }
            // Removed whether fresh or stale, so a second take of the same key returns null.
            yaml.set(key, null);
        }
        // Expired offers do not answer questions, but they should not sit in the file forever.
        long now = System.currentTimeMillis();
        for (String old : yaml.getKeys(false)) {
            // Entries without "at" read as 0 and are dropped here as well.
            if (now - yaml.getLong(old + ".at", 0) > fresh) yaml.set(old, null);
        }
        try {
            // An emptied file is deleted, so the next take stops at the exists() check.
            if (yaml.getKeys(false).isEmpty()) file.delete();
            else yaml.save(file);
        } catch (IOException e) { throw new IllegalStateException("Could not write " + file.getPath() + ": " + e.getMessage(), e); }
        return result;
    }
}
