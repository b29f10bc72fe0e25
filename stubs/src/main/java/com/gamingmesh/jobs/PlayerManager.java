// Stand-in for the Jobs Reborn plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobProgression;
import com.gamingmesh.jobs.container.JobsPlayer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The players' jobs, kept in players.yml and saved on every change:
 * <pre>
 * 0e3f...-uuid:
 *   name: Steve
 *   jobs: {Miner: 12}       # held, in the order joined
 *   archived: {Farmer: 4}   # left, restored on joining again
 * </pre>
 */
public class PlayerManager {

    private final File file;
    private final Logger logger;
    private final Map<UUID, JobsPlayer> players = new LinkedHashMap<>();

    PlayerManager(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /** Reads players.yml; jobs that jobs.yml does not have are skipped with a warning. */
    synchronized void load() {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection entry = yml.getConfigurationSection(key);
            UUID uuid = UUID.fromString(key);
            JobsPlayer player = new JobsPlayer(uuid, entry.getString("name"), this::save);
            read(player, entry.getConfigurationSection("jobs"), true);
            read(player, entry.getConfigurationSection("archived"), false);
            players.put(uuid, player);
        }
    }

    private void read(JobsPlayer player, ConfigurationSection levels, boolean holding) {
        if (levels == null) return;
        for (String name : levels.getKeys(false)) {
            Job job = Jobs.getJob(name);
            if (job == null) logger.warning("players.yml: no job named " + name + ", skipped.");
            else player.load(job, levels.getInt(name, 1), holding);
        }
    }

    /** Writes every player who holds or left a job. */
    synchronized void save() {
        YamlConfiguration yml = new YamlConfiguration();
        for (JobsPlayer player : players.values()) {
            if (player.getJobProgression().isEmpty() && player.getArchived().isEmpty()) continue;
            String key = player.getUniqueId().toString();
            yml.set(key + ".name", player.getName());
            for (JobProgression progression : player.getJobProgression()) {
                yml.set(key + ".jobs." + progression.getJob().getName(), progression.getLevel());
            }
            for (Map.Entry<Job, Integer> e : player.getArchived().entrySet()) {
                yml.set(key + ".archived." + e.getKey().getName(), e.getValue());
            }
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    /** The Jobs record of an online player; one with no jobs when they never had any. */
    public synchronized JobsPlayer getJobsPlayer(Player player) {
        if (player == null) return null;
        JobsPlayer jp = players.computeIfAbsent(player.getUniqueId(),
                uuid -> new JobsPlayer(uuid, player.getName(), this::save));
        if (!player.getName().equals(jp.getName())) jp.setName(player.getName());
        return jp;
    }
}
