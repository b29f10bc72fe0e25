package dorsavik.lichdentalk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
 * The NPC personalities, read from one &lt;npc-id&gt;.yml per NPC in the contexts folder. A note either stands
 * alone in {@code context:} or assembles from named shared blocks using {name} tokens, so every NPC can share one
 * copy of a block instead of carrying its own. The {my_jobs} and {market_prices} tokens are left as literal
 * {words} here.
 */
final class Contexts {

    /** A job an NPC can hire for: the job, the title given, the standing tier it is offered from, a minimum level. */
    record Employ(String job, String title, String from, int minLevel) {
    }

    /** A stall an NPC deals for, and the standing tier it is offered from. */
    record Deal(String stall, String from) {
    }

    /**
     * One loaded NPC. context is already expanded and squashed. standingLines is keyed by internal
     * tier names after aliasing. notices are trimmed and lowercased. employ and deal are null when
     * their section is missing or names no job or stall.
     */
    record NpcContext(String id, String profile, String context, String topic, String avoid,
            Map<String, String> standingLines, List<String> notices, Employ employ, Deal deal) {
    }

    /**
     * Only lowercase letters and underscores count as a token name, so {Name} or {a-b} stay in the
     * text unchanged.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([a-z_]+)}");
    /** Alternative tier names accepted in the files, mapped to the names used internally. */
    private static final Map<String, String> TIER_ALIASES = Map.of("acquaintance", "known", "familiar", "close",
            "trusted", "best_friend");

    private final Map<String, String> shared = new HashMap<>();
    private final Map<String, NpcContext> byId = new HashMap<>();

    /**
     * Loads contexts/_shared.yml first, then every other *.yml as one personality per file, named by its file.
     * {@code _shared.yml} defines reusable blocks rather than an NPC because its name starts with an underscore.
     */
    void load(File dir, Logger log) {
        // Both maps are cleared so a reload drops NPCs whose files were removed. When the folder
        // is missing, get() then returns null for every id.
        shared.clear();
        byId.clear();
        if (!dir.isDirectory()) {
            log.warning("No contexts folder at " + dir.getPath() + ", NPCSpeak's own prompts stay in use.");
            return;
        }
        // Shared blocks must be read before any NPC file, because expand() looks them up while
        // each NPC is built.
        File sharedFile = new File(dir, "_shared.yml");
        if (sharedFile.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(sharedFile);
            for (String key : yaml.getKeys(false)) {
                String block = yaml.getString(key);
                // A key whose value comes back null is left out. A token naming it then expands to
                // empty text, with a warning.
                if (block != null) {
                    shared.put(key, squash(block));
                }
            }
        }
        // The underscore filter keeps _shared.yml, and any other file starting with "_", from
        // being read as an NPC. The ".yml" match is case-sensitive.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml") && !name.startsWith("_"));
        // listFiles returns null on an I/O error. Shared blocks stay loaded, but no NPC is.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Cuts the ".yml" suffix, e.g. "baker.yml" gives the id "baker".
            String id = file.getName().substring(0, file.getName().length() - 4);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            String raw = yaml.getString("context");
            if (raw == null || raw.isBlank()) {
                log.warning("contexts/" + file.getName() + " has no 'context', skipped.");
                continue;
            }
            Map<String, String> standing = new HashMap<>();
            ConfigurationSection standingSection = yaml.getConfigurationSection("standing");
            if (standingSection != null) {
                for (String key : standingSection.getKeys(false)) {
                    // "Best-Friend" becomes "best_friend", and an alias such as "trusted" maps to
                    // the same tier. When two keys land on one tier, the later one overwrites the
                    // earlier.
                    String tier = key.toLowerCase(Locale.ROOT).replace('-', '_');
                    standing.put(TIER_ALIASES.getOrDefault(tier, tier), squash(standingSection.getString(key, "")));
                }
            }
            List<String> notices = new ArrayList<>();
            for (String notice : yaml.getStringList("notices")) {
                // Stored lowercased so noticing(), which lowercases its argument, matches without
                // regard to case.
                notices.add(notice.trim().toLowerCase(Locale.ROOT));
            }
            Employ employ = null;
            ConfigurationSection employSection = yaml.getConfigurationSection("employ");
            // A section without a non-blank job yields no Employ. The defaults are from "regular",
            // title "hand" and min-level 5.
            if (employSection != null && employSection.getString("job") != null
                    && !employSection.getString("job").isBlank()) {
                String from = employSection.getString("from", "regular").trim().toLowerCase(Locale.ROOT)
                        .replace('-', '_');
                employ = new Employ(employSection.getString("job").trim(),
                        employSection.getString("title", "hand").trim(), TIER_ALIASES.getOrDefault(from, from),
                        employSection.getInt("min-level", 5));
            }
            Deal deal = null;
            ConfigurationSection dealSection = yaml.getConfigurationSection("deal");
            if (dealSection != null && dealSection.getString("stall") != null
                    && !dealSection.getString("stall").isBlank()) {
                String from = dealSection.getString("from", "regular").trim().toLowerCase(Locale.ROOT)
                        .replace('-', '_');
                deal = new Deal(dealSection.getString("stall").trim(), TIER_ALIASES.getOrDefault(from, from));
            }
            // A missing topic or avoid becomes "" through squash, never null. profile defaults to
            // "normal".
            NpcContext npc = new NpcContext(
                    id,
                    yaml.getString("profile", "normal").trim().toLowerCase(Locale.ROOT),
                    expand(raw, log, id),
                    squash(yaml.getString("topic", "")),
                    squash(yaml.getString("avoid", "")),
                    standing,
                    notices,
                    employ,
                    deal);
            byId.put(id, npc);
        }
    }

    /** Expands {words} against the shared blocks, repeating so a block may itself reference another. */
    private String expand(String raw, Logger log, String id) {
        String text = raw;
        // At most 3 passes, so blocks nested deeper stay as literal {name}, and a block that
        // refers to itself stops there. A kept {my_jobs} keeps a "{" in the text, so all 3 passes
        // run.
        for (int pass = 0; pass < 3 && text.contains("{"); pass++) {
            Matcher m = TOKEN.matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                String name = m.group(1);
                // {my_jobs} and {market_prices} are not shared blocks, so leave them alone here.
                if (name.equals("my_jobs") || name.equals("market_prices")) {
                    // quoteReplacement is required: appendReplacement treats '$' and '\' as group
                    // references, and a block holding "5$" would throw.
                    m.appendReplacement(out, Matcher.quoteReplacement("{" + name + "}"));
                    continue;
                }
                String block = shared.get(name);
                // An unknown name is warned about and replaced by empty text, so the rest of the
                // note still loads.
                if (block == null) {
                    log.warning("contexts/" + id + ".yml uses {" + name + "} but _shared.yml has no such block.");
                    block = "";
                }
                m.appendReplacement(out, Matcher.quoteReplacement(block));
            }
            m.appendTail(out);
            text = out.toString();
        }
        // Squashed again because substituted blocks can bring in blank lines or doubled spaces at
        // their joins.
        return squash(text);
    }

    /**
     * Collapses YAML's multi-line strings so each paragraph becomes a single line, with paragraphs kept apart by
     * one line break.
     */
    static String squash(String text) {
        if (text == null) {
            return "";
        }
        // Paragraphs split at blank or whitespace-only lines. "a\nb\n\n c" gives "a b\nc".
        String[] paragraphs = text.trim().split("\\n\\s*\\n");
        StringBuilder sb = new StringBuilder();
        for (String p : paragraphs) {
            // Only runs of spaces are collapsed; tabs inside a line stay.
            String line = p.replaceAll("\\s*\\n\\s*", " ").replaceAll(" {2,}", " ").trim();
            if (!line.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        }
        return sb.toString();
    }

    NpcContext get(String id) {
        return byId.get(id);
    }

    Set<String> ids() {
        // A read-only view of the live key set, so it changes after the next load().
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** The NPCs whose notices list the given word, or list "all". */
    List<NpcContext> noticing(String what) {
        List<NpcContext> result = new ArrayList<>();
        // Any word matches an NPC listing "all". The result follows HashMap order, not file order.
        String word = what.toLowerCase(Locale.ROOT);
        for (NpcContext context : byId.values()) {
            if (!context.notices().contains(word) && !context.notices().contains("all")) {
                continue;
            }
            result.add(context);
        }
        return result;
    }

    int size() {
        return byId.size();
    }
}
