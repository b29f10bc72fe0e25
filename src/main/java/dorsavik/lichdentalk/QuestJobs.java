package dorsavik.lichdentalk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads NotQuests' quest files (one {@code quests.yml} per subfolder) and turns every quest
 * that can be taken into a plain-language record ({@link Quest}). Quests that name Citizens
 * NPCs are attached to those NPCs; quests that name none are kept as ledger quests.
 */
final class QuestJobs {

    /** One takeable quest: id, name, money reward, full sentence, task and pay. */
    record Quest(String id, String name, double money, String sentence, String task, String pay) {
    }

    private final Map<Integer, List<Quest>> byCitizensId = new HashMap<>();
    private final List<Quest> unbound = new ArrayList<>();
    private int count = 0;

    /** Loads {@code quests.yml} from every subfolder of the given folder. */
    void load(File questsRoot, Logger log) {
        // Everything is reset first, so a reload replaces the old quests instead of adding to
        // them.
        byCitizensId.clear();
        unbound.clear();
        count = 0;
        // listFiles returns null when the path is not a readable directory.
        File[] dirs = questsRoot.listFiles(File::isDirectory);
        if (dirs == null) {
            log.warning("NotQuests folder not found at " + questsRoot.getPath()
                    + ", quest givers get no job list.");
            return;
        }
        for (File dir : dirs) {
            File file = new File(dir, "quests.yml");
            if (!file.exists()) continue;
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection quests = yml.getConfigurationSection("quests");
            if (quests == null) continue;
            for (String key : quests.getKeys(false)) {
                ConfigurationSection q = quests.getConfigurationSection(key);
                // Quests without takeEnabled count as takeable. Disabled ones are neither stored
                // nor counted.
                if (q == null || !q.getBoolean("takeEnabled", true)) continue;
                Quest quest = describe(key, q);
                List<Integer> npcIds = new ArrayList<>();
                ConfigurationSection npcs = q.getConfigurationSection("npcs");
                if (npcs != null) {
                    for (String npcKey : npcs.getKeys(false)) {
                        // An NPC entry without an integer ID reads as -1 and is skipped.
                        int id = npcs.getInt(npcKey + ".npcData.integerID", -1);
                        if (id >= 0) npcIds.add(id);
                    }
                }
                if (npcIds.isEmpty()) {
                    unbound.add(quest);
                } else {
                    for (int id : npcIds) {
                        // A quest with several NPCs goes into each of their lists but is counted
                        // once below.
                        byCitizensId.computeIfAbsent(id, k -> new ArrayList<>()).add(quest);
                    }
                }
                count++;
            }
        }
    }

    int count() {
        return count;
    }

    /** Builds a Quest from the quest's own objectives and rewards. */
    private static Quest describe(String key, ConfigurationSection q) {
        // Falls back to the quest's section key when there is no displayName.
        String name = strip(q.getString("displayName", q.getName()));

        // The objectives as short lowercase phrases.
        List<String> tasks = new ArrayList<>();
        ConfigurationSection objectives = q.getConfigurationSection("objectives");
        if (objectives != null) {
            for (String objKey : objectives.getKeys(false)) {
                ConfigurationSection obj = objectives.getConfigurationSection(objKey);
                if (obj == null) continue;
                String piece = describeObjective(obj);
                if (piece != null) tasks.add(piece);
            }
        }

        // The pay: money with its unit, job points, and items with their counts.
        String money = null;
        double moneyValue = 0;
        String points = null;
        List<String> items = new ArrayList<>();
        ConfigurationSection rewards = q.getConfigurationSection("rewards");
        if (rewards != null) {
            for (String rkey : rewards.getKeys(false)) {
                ConfigurationSection r = rewards.getConfigurationSection(rkey);
                if (r == null) continue;
                String type = r.getString("actionType", "");
                if ("Number".equals(type)) {
                    String var = r.getString("specifics.variableName", "");
                    String amount = number(r.getString("specifics.expression", ""));
                    if ("Money".equals(var)) {
                        // E.g. expression "250.0" gives "250$". A later Money reward overwrites an
                        // earlier one.
                        money = amount + "$";
                        try {
                            // A non-numeric amount leaves moneyValue at 0, so the money does not
                            // become a keyword.
                            moneyValue = Double.parseDouble(amount);
                        } catch (NumberFormatException ignored) {
                        }
                    } else if ("QuestPoints".equals(var)) {
                        // Points from a QuestPoints reward and from a console command share one
                        // slot; the later reward in key order wins.
                        points = amount + (amount.equals("1") ? " job point" : " job points");
                    }
                } else if ("ConsoleCommand".equals(type)) {
                    // Job points handed out through the Jobs plugin's console command.
                    String cmd = r.getString("specifics.consoleCommand", "");
                    // E.g. "jobs editpoints add %player% 5" gives "5 job points".
                    Matcher m = Pattern
                            .compile("jobs editpoints add \\S+ (\\d+)").matcher(cmd);
                    if (m.find()) points = m.group(1) + (m.group(1).equals("1") ? " job point" : " job points");
                } else if ("GiveItem".equals(type)) {
                    String item = firstMaterial(r.getConfigurationSection("specifics.itemStackSelection"));
                    int amount = r.getInt("specifics.nqitemamount", 1);
                    if (item != null) items.add(amount + " " + item);
                }
            }
        }
        // The description is used only when no objective yields a phrase.
        String task = tasks.isEmpty() ? strip(q.getString("description", "")) : String.join(", then ", tasks);
        // E.g. "Fishing: fish up 10 cod, then report back, pays 50$ and 2 job points, can be done
        // again after a day."
        StringBuilder sentence = new StringBuilder(name).append(": ").append(task);
        List<String> payParts = new ArrayList<>();
        if (money != null) payParts.add(money);
        if (points != null) payParts.add(points);
        if (!items.isEmpty()) payParts.add(String.join(" and ", items));
        if (!payParts.isEmpty()) sentence.append(", pays ").append(String.join(" and ", payParts));
        // Completion cooldown in minutes; a day or more is mentioned in the sentence.
        int cooldown = q.getInt("acceptCooldown.complete", 0);
        // 1440 minutes is one day. Rounding makes 2160 (1.5 days) read "2 days", and 1440 to 2159
        // read "a day".
        if (cooldown >= 1440) {
            int days = Math.round(cooldown / 1440f);
            sentence.append(", can be done again after ")
                    .append(days == 1 ? "a day" : days + " days");
        }
        sentence.append('.');
        return new Quest(key, name, moneyValue, sentence.toString(), task, String.join(" and ", payParts));
    }

    /** A count followed by the thing, in plural unless the count is one. */
    static String count(String n, String thing) {
        // Only the exact string "1" is singular, so "1.5" takes the plural.
        return n + " " + ("1".equals(n) ? thing : plural(thing));
    }

    private static final Set<String> SAME_PLURAL = Set.of("fish", "cod", "salmon", "sheep",
            "kelp", "wheat", "quartz", "gunpowder", "string", "honey", "charcoal", "flint",
            "gravel", "prismarine", "sand", "wool", "leather", "glowstone", "obsidian",
            "bone meal", "sugar", "paper", "bread", "coal", "netherrack", "clay", "ice",
            "snow", "dirt", "cobblestone", "stone", "deepslate", "glass", "tnt", "redstone",
            "lapis lazuli", "nether wart", "sea pickle", "tropical fish", "pufferfish",
            "seagrass", "bamboo", "cactus");

    /**
     * The plural of a thing: the unchanging ones keep their form, as does one already plural in a
     * single final s; ss, x, sh, ch and o take es, a consonant before a final y turns it into ies,
     * everything else takes s.
     */
    static String plural(String thing) {
        if (thing == null || thing.isBlank()) return thing;
        String word = thing.trim();
        String low = word.toLowerCase(Locale.ROOT);
        // A multi-word thing matches on its last word, so "cooked salmon" stays unchanged.
        for (String same : SAME_PLURAL) {
            if (low.equals(same) || low.endsWith(" " + same)) return word;
        }
        // E.g. "oak planks" and "bricks" are plural already.
        if (low.endsWith("s") && !low.endsWith("ss")) return word;
        // E.g. "box" gives "boxes" and "torch" gives "torches".
        if (low.endsWith("ss") || low.endsWith("x") || low.endsWith("sh") || low.endsWith("ch")) return word + "es";
        if (low.endsWith("o")) return word + "es";
        // E.g. "berry" gives "berries" while "key" gives "keys". The length check keeps charAt
        // from reading index -1.
        if (low.endsWith("y") && low.length() > 1 && "aeiou".indexOf(low.charAt(low.length() - 2)) < 0) {
            return word.substring(0, word.length() - 1) + "ies";
        }
        return word + "s";
    }

    /**
     * Whether a message refers to this quest: its folded name appears in the folded message,
     * or at least two of the quest's keywords appear among the message's words.
     */
    static boolean mentions(Quest quest, String message) {
        if (quest == null || message == null || message.isBlank()) return false;
        // The emptiness check matters because every string contains "", which would match any
        // message.
        if (!fold(quest.name()).isEmpty() && fold(message).contains(fold(quest.name()))) return true;
        Set<String> words = new HashSet<>();
        // The words are cut to the same five-letter stems as the keywords, so "diamonds" meets
        // "diamond".
        for (String w : message.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (w.length() >= 2) words.add(stem(w));
        }
        int hits = 0;
        for (String k : keywords(quest)) {
            if (words.contains(k)) hits++;
        }
        // Unlike match, keywords shared with other quests still count here, and numbers count
        // once.
        return hits >= 2;
    }

    /** What this objective asks of a player, as a short plain phrase. */
    private static String describeObjective(ConfigurationSection obj) {
        String type = obj.getString("objectiveType", "");
        // E.g. "16.0" gives "16". A missing expression means one.
        String count = number(obj.getString("progressNeededExpression", "1"));
        switch (type) {
            case "DeliverItems":
                return "deliver " + count(count, firstMaterial(obj.getConfigurationSection("specifics.itemStackSelection")));
            case "SmeltItems":
                return "smelt " + count(count, firstMaterial(obj.getConfigurationSection("specifics.itemStackSelection")));
            case "FishItems":
                return "fish up " + count(count, firstMaterial(obj.getConfigurationSection("specifics.itemStackSelection")));
            case "BreakBlocks":
                return "mine " + count(count, firstMaterial(obj.getConfigurationSection("specifics.itemStackSelection")));
            case "KillMobs":
                return "kill " + count(count, words(obj.getString("specifics.mobToKill", "monsters")));
            case "BreedMobs":
                return "breed " + count(count, words(obj.getString("specifics.mobToBreed", "animals")));
            case "ReachLocation":
                return "reach " + obj.getString("specifics.locationName", "the place");
            case "TalkToNPC":
                return "report back";
            default:
                // Unknown types fall back to their displayName. Without one the objective is
                // dropped from the task.
                String name = obj.getString("displayName");
                return name == null ? null : strip(name).toLowerCase(Locale.ROOT);
        }
    }

    /** Reads the first material of an itemStackSelection into plain words. */
    private static String firstMaterial(ConfigurationSection sel) {
        if (sel == null) return "items";
        ConfigurationSection mats = sel.getConfigurationSection("materials");
        if (mats == null) return "items";
        for (String k : mats.getKeys(false)) {
            String m = mats.getString(k);
            if (m != null) return words(m);
        }
        return "items";
    }

    /** A numeric count without the trailing .0. */
    private static String number(String raw) {
        try {
            double d = Double.parseDouble(raw.trim());
            // A whole double prints without ".0": "16.0" gives "16", "2.5" stays, and non-numbers
            // come back as they were.
            return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    /** COOKED_BEEF to "cooked beef". */
    private static String words(String material) {
        return material.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** Drops MiniMessage tags and legacy color codes from an authored name. */
    private static String strip(String s) {
        if (s == null) return "";
        // E.g. "<gold>&lGrape Stick" gives "Grape Stick".
        return s.replaceAll("<[^>]+>", "").replaceAll("[&\u00a7][0-9a-fk-or]", "").trim();
    }

    List<Quest> questsFor(int citizensId) {
        // An NPC without quests gets an empty immutable list.
        return byCitizensId.getOrDefault(citizensId, List.of());
    }

    /** Quests bound to no NPC. */
    List<Quest> ledgerQuests() {
        return unbound;
    }

    /**
     * The quest a word points at: by folded name, by its NotQuests id, or else by a name that
     * contains the word or is contained in it. Unknown is {@code null}.
     */
    static Quest find(List<Quest> candidates, String word) {
        if (word == null) return null;
        String w = fold(word);
        if (w.isEmpty()) return null;
        for (Quest q : candidates) {
            // All exact matches are tried before any partial one, so an earlier partial match
            // cannot shadow a later exact one.
            if (fold(q.name()).equals(w) || fold(q.id()).equals(w)) return q;
        }
        for (Quest q : candidates) {
            String name = fold(q.name());
            // An empty folded name is skipped, since every word contains "".
            if (!name.isEmpty() && (name.contains(w) || w.contains(name))) return q;
        }
        return null;
    }

    /**
     * The quest the player is talking about, if it can be told apart: the fold of a quest name
     * inside the message wins outright, otherwise the keywords of each quest are weighed
     * against the message, and the best must beat the second best by a clear margin or nothing
     * matches. A numeric keyword counts double and a keyword shared by several quests
     * counts nothing.
     */
    static Quest match(List<Quest> candidates, String message) {
        if (candidates == null || candidates.isEmpty() || message == null || message.isBlank()) return null;
        String folded = fold(message);
        for (Quest q : candidates) {
            // When several names appear in the message, the first quest in list order wins.
            if (!fold(q.name()).isEmpty() && folded.contains(fold(q.name()))) return q;
        }
        Map<String, Integer> frequency = new HashMap<>();
        // Insertion order is kept, and only a strictly higher score replaces best, so on equal
        // scores the earlier quest stays best.
        Map<Quest, Set<String>> keywords = new LinkedHashMap<>();
        for (Quest q : candidates) {
            Set<String> kws = keywords(q);
            keywords.put(q, kws);
            // Each keyword set has no duplicates, so frequency counts how many quests share a
            // keyword.
            for (String k : kws) frequency.merge(k, 1, Integer::sum);
        }
        Set<String> words = new HashSet<>();
        for (String w : message.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (w.length() >= 2) words.add(stem(w));
        }
        Quest best = null;
        int bestScore = 0;
        int secondScore = 0;
        for (Map.Entry<Quest, Set<String>> entry : keywords.entrySet()) {
            int score = 0;
            for (String k : entry.getValue()) {
                if (frequency.getOrDefault(k, 0) > 1) continue; // shared between quests: tells nothing
                if (words.contains(k)) {
                    score += k.chars().allMatch(Character::isDigit) ? 2 : 1; // numbers tell most
                }
            }
            // A score equal to the best becomes secondScore, so a tie leaves a zero margin and no
            // match. Scores 3 and 1 match; 3 and 2 do not.
            if (score > bestScore) {
                secondScore = bestScore;
                bestScore = score;
                best = entry.getKey();
            } else if (score > secondScore) {
                secondScore = score;
            }
        }
        // At least two points and a two point lead over the runner-up.
        return bestScore >= 2 && bestScore >= secondScore + 2 ? best : null;
    }

    private static final Set<String> NOISE = Set.of("then", "pays", "and", "job", "jobs",
            "point", "points", "days", "day", "again", "after", "done", "can", "with", "the",
            "deliver", "kill", "smelt", "fish", "mine", "breed", "reach", "report", "back",
            "items", "monsters", "animals", "place", "up");

    /** The stemmed words that identify a quest, from its sentence after the name and from its name. */
    private static Set<String> keywords(Quest q) {
        Set<String> kws = new LinkedHashSet<>();
        String sentence = q.sentence() == null ? "" : q.sentence();
        int colon = sentence.indexOf(':');
        String body = colon >= 0 ? sentence.substring(colon + 1) : sentence;
        // "$" is kept in the split so "50$" stays one token before the sign is dropped.
        for (String w : body.toLowerCase(Locale.ROOT).split("[^a-z0-9$]+")) {
            String word = w.replace("$", "");
            if (word.isEmpty() || NOISE.contains(word)) continue;
            // A number counts only when it is the quest's money reward.
            if (word.chars().allMatch(Character::isDigit)) {
                // Money 50.0 prints as "50.0" and is normalized to "50", the form used in the
                // sentence. Item counts never become keywords.
                if (q.money() > 0 && word.equals(number(String.valueOf(q.money())))) kws.add(stem(word));
                continue;
            }
            // Words shorter than four letters are too common to tell quests apart.
            if (word.length() >= 4) kws.add(stem(word));
        }
        // Words from the quest name.
        for (String w : q.name().toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (w.length() >= 4) kws.add(stem(w));
        }
        return kws;
    }

    /** Cuts a word to its first five letters. */
    private static String stem(String word) {
        // E.g. "diamonds" becomes "diamo", the same stem as "diamond".
        return word.length() > 5 ? word.substring(0, 5) : word;
    }

    /** Lowercases and keeps only letters and digits, so "Grape Stick" matches "grape_stick". */
    static String fold(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** The quests' sentences, in the order given. */
    private static String join(List<Quest> quests) {
        List<String> sentences = new ArrayList<>();
        for (Quest q : quests) sentences.add(q.sentence());
        return String.join(" ", sentences);
    }

    /** The block for an NPC, or an empty string when it carries no quests. */
    String blockFor(int citizensId) {
        List<Quest> quests = questsFor(citizensId);
        if (quests.isEmpty()) return "";
        // Sentences are joined with single spaces, in load order.
        return "Your jobs, exactly as the ledger has them, and the only ones you offer: " + join(quests);
    }

    /** The block for the ledger, or an empty string when there are no unbound quests. */
    String ledgerBlock() {
        if (unbound.isEmpty()) return "";
        return "The town's own daily jobs in your ledger, exactly as written, and the only ones you hand out: " + join(unbound);
    }
}
