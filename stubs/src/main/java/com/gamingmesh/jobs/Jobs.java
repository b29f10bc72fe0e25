// Stand-in for the Jobs Reborn plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.gamingmesh.jobs.api.JobsJoinEvent;
import com.gamingmesh.jobs.api.JobsLeaveEvent;
import com.gamingmesh.jobs.api.JobsLevelUpEvent;
import com.gamingmesh.jobs.container.CurrencyType;
import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobProgression;
import com.gamingmesh.jobs.container.JobsPlayer;
import com.gamingmesh.jobs.container.Title;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Jobs from jobs.yml, the players' jobs from players.yml, and the console commands that stand in for
 * players working (join, leave, level up), each firing its event the way LichdenTalk listens for it:
 * <pre>
 * jobs:
 *   Miner:
 *     max-level: 50          # 100 when left out
 *     titles: {1: Novice, 10: Apprentice, 25: Journeyman, 50: Master}
 * </pre>
 */
public final class Jobs extends JavaPlugin {

    /** The running instance; a new server sets its own in onEnable. */
    private static volatile Jobs instance;

    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final TitleManager titles = new TitleManager();
    private PlayerManager players;

    @Override
    public void onEnable() {
        instance = this;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "jobs.yml"))
                .getConfigurationSection("jobs");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(name);
                Map<Integer, String> byLevel = new LinkedHashMap<>();
                ConfigurationSection titleSection = entry == null ? null : entry.getConfigurationSection("titles");
                if (titleSection != null) {
                    for (String level : titleSection.getKeys(false)) {
                        try {
                            byLevel.put(Integer.parseInt(level.trim()), titleSection.getString(level, ""));
                        } catch (NumberFormatException e) {
                            getLogger().warning("jobs.yml: title level " + level + " of " + name + " is not a number.");
                        }
                    }
                }
                int maxLevel = entry == null ? 100 : entry.getInt("max-level", 100);
                jobs.put(name.toLowerCase(Locale.ROOT), new Job(name, maxLevel, byLevel));
            }
        }
        // Players' jobs are kept in players.yml here, unlike Jobs Reborn, which keeps player data
        // in its SQLite or MySQL database.
        players = new PlayerManager(new File(getDataFolder(), "players.yml"), getLogger());
        players.load();
        getLogger().info("Loaded " + jobs.size() + " job(s): " + String.join(", ", names()) + ".");
    }

    @Override
    public void onDisable() {
        if (players != null) players.save();
        if (instance == this) instance = null;
    }

    private static Jobs running() {
        Jobs jobs = instance;
        if (jobs == null) throw new IllegalStateException("Jobs is not enabled");
        return jobs;
    }

    public static PlayerManager getPlayerManager() {
        return running().players;
    }

    public static TitleManager getTitleManager() {
        return running().titles;
    }

    /** Every job of jobs.yml, in file order. */
    public static List<Job> getJobs() {
        return new ArrayList<>(running().jobs.values());
    }

    /** The job of that name, in any case; null when there is none. */
    public static Job getJob(String name) {
        return name == null ? null : running().jobs.get(name.toLowerCase(Locale.ROOT));
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Job job : jobs.values()) names.add(job.getName());
        return names;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "join" -> {
                if (args.length != 3) sender.sendMessage("Usage: jobs join NAME JOB");
                else join(sender, args[1], args[2]);
            }
            case "leave" -> {
                if (args.length != 3) sender.sendMessage("Usage: jobs leave NAME JOB");
                else leave(sender, args[1], args[2]);
            }
            case "level" -> {
                if (args.length != 4) sender.sendMessage("Usage: jobs level NAME JOB LEVEL");
                else level(sender, args[1], args[2], args[3]);
            }
            case "info" -> {
                if (args.length != 2) sender.sendMessage("Usage: jobs info NAME");
                else info(sender, args[1]);
            }
            case "boosts" -> {
                if (args.length != 1) sender.sendMessage("Usage: jobs boosts");
                else boosts(sender);
            }
            default -> sender.sendMessage(
                    "Usage: jobs join|leave NAME JOB, jobs level NAME JOB LEVEL, jobs info NAME, jobs boosts");
        }
        return true;
    }

    /** The online player's Jobs record, or null after telling the sender there is no such player. */
    private JobsPlayer playerNamed(CommandSender sender, String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            sender.sendMessage("No player online named " + name + ".");
            return null;
        }
        return players.getJobsPlayer(player);
    }

    private Job jobNamed(CommandSender sender, String name) {
        Job job = getJob(name);
        if (job == null) sender.sendMessage("No job named " + name + ". Jobs: " + String.join(", ", names()) + ".");
        return job;
    }

    private void join(CommandSender sender, String name, String jobName) {
        JobsPlayer jp = playerNamed(sender, name);
        Job job = jp == null ? null : jobNamed(sender, jobName);
        if (job == null) return;
        if (jp.getJobProgression(job) != null) {
            sender.sendMessage(jp.getName() + " already works as " + job.getName() + ".");
            return;
        }
        JobsJoinEvent event = new JobsJoinEvent(jp, job);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            sender.sendMessage(jp.getName() + " did not join " + job.getName() + ": the join was cancelled.");
            return;
        }
        JobProgression progression = jp.join(job);
        sender.sendMessage(jp.getName() + " joined " + job.getName() + " at level " + progression.getLevel() + ".");
    }

    private void leave(CommandSender sender, String name, String jobName) {
        JobsPlayer jp = playerNamed(sender, name);
        Job job = jp == null ? null : jobNamed(sender, jobName);
        if (job == null) return;
        JobProgression progression = jp.getJobProgression(job);
        if (progression == null) {
            sender.sendMessage(jp.getName() + " does not work as " + job.getName() + ".");
            return;
        }
        int before = progression.getLevel();
        // Fired while the job is still held, so a handler can still lower its level.
        JobsLeaveEvent event = new JobsLeaveEvent(jp, job);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            sender.sendMessage(jp.getName() + " did not leave " + job.getName() + ": the leave was cancelled.");
            return;
        }
        jp.leave(progression);
        int after = progression.getLevel();
        sender.sendMessage(jp.getName() + " left " + job.getName() + " at level " + after
                + (after == before ? "" : " (was " + before + ")") + ".");
    }

    private void level(CommandSender sender, String name, String jobName, String levelText) {
        JobsPlayer jp = playerNamed(sender, name);
        Job job = jp == null ? null : jobNamed(sender, jobName);
        if (job == null) return;
        int level;
        try {
            level = Integer.parseInt(levelText);
        } catch (NumberFormatException e) {
            level = 0;
        }
        if (level < 1 || level > job.getMaxLevel()) {
            sender.sendMessage("LEVEL must be a whole number from 1 to " + job.getMaxLevel() + " for "
                    + job.getName() + ".");
            return;
        }
        JobProgression progression = jp.getJobProgression(job);
        if (progression == null) {
            sender.sendMessage(jp.getName() + " does not work as " + job.getName() + ".");
            return;
        }
        int old = progression.getLevel();
        if (level > old) {
            JobsLevelUpEvent event = new JobsLevelUpEvent(jp, job, level, job.getTitle(old), job.getTitle(level));
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                sender.sendMessage(jp.getName() + " stays " + job.getName() + " level " + old
                        + ": the level-up was cancelled.");
                return;
            }
        }
        progression.setLevel(level);
        sender.sendMessage(jp.getName() + " is now " + job.getName() + " level " + progression.getLevel()
                + " (" + titleOf(job, progression.getLevel()) + "), was " + old + ".");
    }

    private void info(CommandSender sender, String name) {
        JobsPlayer jp = playerNamed(sender, name);
        if (jp == null) return;
        List<String> held = new ArrayList<>();
        for (JobProgression progression : jp.getJobProgression()) {
            held.add(progression.getJob().getName() + " level " + progression.getLevel()
                    + " (" + titleOf(progression.getJob(), progression.getLevel()) + ")");
        }
        List<String> left = new ArrayList<>();
        for (Map.Entry<Job, Integer> e : jp.getArchived().entrySet()) {
            left.add(e.getKey().getName() + " level " + e.getValue());
        }
        sender.sendMessage(jp.getName() + " holds " + (held.isEmpty() ? "no job" : String.join(", ", held))
                + "; archived: " + (left.isEmpty() ? "none" : String.join(", ", left)));
    }

    private void boosts(CommandSender sender) {
        if (jobs.isEmpty()) {
            sender.sendMessage("No jobs configured.");
            return;
        }
        for (Job job : jobs.values()) {
            sender.sendMessage(job.getName() + ": money " + percent(job.getBoost().get(CurrencyType.MONEY)));
        }
    }

    private static String titleOf(Job job, int level) {
        Title title = job.getTitle(level);
        return title == null ? "no title" : title.getName();
    }

    /** 0.15 reads "+15%", -0.1 "-10%", 0 "+0%", 0.125 "+12.5%". */
    static String percent(double boost) {
        double pct = Math.round(boost * 1000) / 10.0;
        String number = pct == Math.rint(pct) ? String.valueOf((long) pct) : String.valueOf(pct);
        return (pct >= 0 ? "+" : "") + number + "%";
    }
}
