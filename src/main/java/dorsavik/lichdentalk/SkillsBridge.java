package dorsavik.lichdentalk;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * Bridge to LichdenSkills: levels are read through PlaceholderAPI, level-ups
 * through SkillLevelUpEvent, which is looked up by name because the skills
 * plugin is not a build dependency.
 */
final class SkillsBridge {

    /** The skills by plain name. */
    static final String[] SKILLS = {
        "farming", "foraging", "mining", "fishing", "excavation", "archery",
        "defense", "fighting", "agility", "alchemy", "enchanting"
    };

    private SkillsBridge() {}

    static boolean available() {
        return org.bukkit.Bukkit.getPluginManager().isPluginEnabled("LichdenSkills");
    }

    /** The player's current level in one skill, 0 when the placeholder has said nothing yet. */
    static int level(org.bukkit.entity.Player player, String skill) {
        String raw = Placeholders.resolve(player, "%lichdenskills_" + skill + "%");
        // A reply still starting with "%" means the placeholder was not resolved.
        if (raw == null || raw.isBlank() || raw.startsWith("%")) return 0;
        // A decimal comma is accepted and the value is rounded, so "12,6" gives 13.
        try { return (int) Math.round(Double.parseDouble(raw.replace(",", ".").trim())); }
        catch (NumberFormatException e) { return 0; }
    }

    /** The band a level falls in, empty below the first. */
    static String band(int level, int capableFrom, int seasonedFrom, int masterFrom) {
        // Checked from the top band down, so a level meeting several thresholds gets the highest
        // one.
        if (level >= masterFrom) return "master";
        if (level >= seasonedFrom) return "seasoned";
        if (level >= capableFrom) return "capable";
        return "";
    }

    /** The word for someone who practises the skill. */
    static String noun(String skill) {
        return switch (skill.toLowerCase(Locale.ROOT)) {
            case "farming" -> "farmer";
            case "foraging" -> "forager";
            case "mining" -> "miner";
            case "fishing" -> "angler";
            case "excavation" -> "digger";
            case "archery" -> "archer";
            case "defense" -> "hand at taking a hit";
            case "fighting" -> "fighter";
            case "agility" -> "climber";
            case "alchemy" -> "brewer";
            case "enchanting" -> "enchanter";
            // Unknown skills fall back to their lowercased name.
            default -> skill.toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Listens on the LichdenSkills level-up event. Every field is read back by
     * reflection; without getPreviousLevel the previous level is taken as one
     * below the new one.
     *
     * @return false when the event is not there to hear
     */
    static boolean register(org.bukkit.plugin.Plugin plugin, Events events, Logger logger) {
        if (!available()) return false;
        try {
            final Class<?> eventClass = Class.forName("dorsavik.lichdenskills.SkillLevelUpEvent");
            final java.lang.reflect.Method mPlayer = eventClass.getMethod("getPlayer");
            final java.lang.reflect.Method mSkill = eventClass.getMethod("getSkill");
            final java.lang.reflect.Method mLevel = eventClass.getMethod("getLevel");
            java.lang.reflect.Method mPrevious;
            // Only getPreviousLevel is optional. A missing getPlayer, getSkill or getLevel makes
            // the whole registration fail with a warning.
            try { mPrevious = eventClass.getMethod("getPreviousLevel"); } catch (NoSuchMethodException e) { mPrevious = null; }
            // final copy so the lambda can use it
            final java.lang.reflect.Method mPreviousFinal = mPrevious;
            org.bukkit.Bukkit.getPluginManager().registerEvent(
                (Class<? extends org.bukkit.event.Event>) eventClass,
                new org.bukkit.event.Listener() {},
                org.bukkit.event.EventPriority.MONITOR,
                (listener, event) -> {
                    try {
                        Object pObj = mPlayer.invoke(event);
                        Object skillObj = mSkill.invoke(event);
                        // The level getters must return Integer. Any other type throws here, and
                        // only that one event is logged and skipped.
                        int level = (Integer) mLevel.invoke(event);
                        // Without getPreviousLevel, assume a single level gained.
                        int previous = mPreviousFinal == null ? level - 1 : (Integer) mPreviousFinal.invoke(event);
                        // Events without a player are dropped only after every field has been
                        // read.
                        if (!(pObj instanceof org.bukkit.entity.Player player)) return;
                        // Skills are keyed by plain name: take the part after
                        // any namespace or path, lowercased.
                        String raw;
                        if (skillObj instanceof String s) raw = s;
                        else {
                            // A skill object with getId is named by that id, otherwise by its
                            // toString().
                            try { raw = String.valueOf(skillObj.getClass().getMethod("getId").invoke(skillObj)); }
                            catch (ReflectiveOperationException e) { raw = String.valueOf(skillObj); }
                        }
                        // "lichdenskills:mining" and "skills/Mining" both give "mining". With no
                        // separator, cut is -1 and the whole string is kept.
                        int cut = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf(':'));
                        final String skillKey = raw.substring(cut + 1).toLowerCase(Locale.ROOT);
                        // Handled on the next tick, off the event's stack.
                        org.bukkit.Bukkit.getScheduler().runTask(plugin,
                            () -> events.skillLevel(player, skillKey, previous, level));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        logger.warning("Skilltree level-up could not be read: " + e.getMessage());
                    }
                },
                plugin, true);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.warning("Skilltree level-up event not reachable, skill news is off: " + e.getMessage());
            return false;
        }
    }

    /** The listener's way into the plugin. */
    interface Events {
        void skillLevel(org.bukkit.entity.Player player, String skill, int previous, int level);
    }
}
