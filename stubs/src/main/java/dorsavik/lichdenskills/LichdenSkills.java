// Stand-in for the LichdenSkills plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package dorsavik.lichdenskills;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Skill levels per player UUID and skill, kept in levels.yml ({@code <uuid>: {mining: 12}}), served as
 * {@code %lichdenskills_<skill>%} when PlaceholderAPI runs; {@code skills set NAME SKILL LEVEL} stores a
 * level and fires {@link SkillLevelUpEvent}.
 */
public final class LichdenSkills extends JavaPlugin {

    private final Map<UUID, Map<String, Integer>> levels = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file());
        for (String key : yml.getKeys(false)) {
            ConfigurationSection entry = yml.getConfigurationSection(key);
            UUID uuid = UUID.fromString(key);
            Map<String, Integer> skills = new LinkedHashMap<>();
            for (String skill : entry.getKeys(false)) {
                skills.put(skill.toLowerCase(Locale.ROOT), entry.getInt(skill, 0));
            }
            levels.put(uuid, skills);
        }
        getLogger().info("Loaded skill levels of " + levels.size() + " player(s).");
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") && new SkillsExpansion(this).register()) {
            getLogger().info("Serving %lichdenskills_<skill>%.");
        }
    }

    private File file() {
        return new File(getDataFolder(), "levels.yml");
    }

    /** The player's level in a (lowercase) skill, 0 when unset. */
    synchronized int level(UUID player, String skill) {
        Map<String, Integer> skills = levels.get(player);
        return skills == null ? 0 : skills.getOrDefault(skill, 0);
    }

    /** Stores a level, saves, and returns the level before. */
    private synchronized int set(UUID player, String skill, int level) {
        Integer before = levels.computeIfAbsent(player, p -> new LinkedHashMap<>()).put(skill, level);
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<UUID, Map<String, Integer>> e : levels.entrySet()) {
            for (Map.Entry<String, Integer> s : e.getValue().entrySet()) {
                yml.set(e.getKey() + "." + s.getKey(), s.getValue());
            }
        }
        try {
            yml.save(file());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save levels.yml", e);
        }
        return before == null ? 0 : before;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 4 || !args[0].equalsIgnoreCase("set")) {
            sender.sendMessage("Usage: skills set NAME SKILL LEVEL");
            return true;
        }
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage("No player online named " + args[1] + ".");
            return true;
        }
        String skill = args[2].toLowerCase(Locale.ROOT);
        int level;
        try {
            level = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            level = -1;
        }
        if (level < 0) {
            sender.sendMessage("LEVEL must be a whole number of 0 or more.");
            return true;
        }
        int previous = set(player.getUniqueId(), skill, level);
        Bukkit.getPluginManager().callEvent(new SkillLevelUpEvent(player, skill, level, previous));
        sender.sendMessage(player.getName() + "'s " + skill + " is now level " + level + " (was " + previous + ").");
        return true;
    }
}
