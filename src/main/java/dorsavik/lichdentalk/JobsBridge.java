package dorsavik.lichdentalk;

import com.gamingmesh.jobs.Jobs;
import com.gamingmesh.jobs.api.JobsJoinEvent;
import com.gamingmesh.jobs.api.JobsLeaveEvent;
import com.gamingmesh.jobs.api.JobsLevelUpEvent;
import com.gamingmesh.jobs.container.BoostMultiplier;
import com.gamingmesh.jobs.container.CurrencyType;
import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobProgression;
import com.gamingmesh.jobs.container.JobsPlayer;
import com.gamingmesh.jobs.container.Title;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Where NPCSpeak and the Jobs plugin meet. Every Jobs event is passed on through a task on the main thread.
 */
final class JobsBridge implements Listener {

    /** The Jobs plugin is present and enabled on this server. */
    static boolean available() {
        // True only when Jobs is enabled, not merely installed.
        return Bukkit.getPluginManager().isPluginEnabled("Jobs");
    }

    /** Someone's current job, level, the job's max level and the title for that level. */
    record Career(String job, int level, int maxLevel, String title) {
        /** A readable title, defaulting to "novice" when there is none. */
        String titleWord() {
            return title == null || title.isBlank() ? "novice" : title.toLowerCase(Locale.ROOT);
        }

        String jobWord() {
            return job.toLowerCase(Locale.ROOT);
        }
    }

    /** The Jobs events NPCSpeak responds to, delivered on the main thread. */
    interface Events {
        void levelUp(Player player, String job, int level, String oldTitle, String newTitle);

        void joined(Player player, String job);

        /** They left the job, having lost {@code levelsLost} levels under the leave penalty (0 for none). */
        void left(Player player, String job, int levelsLost);
    }

    private final Plugin plugin;
    private final Events events;

    JobsBridge(Plugin plugin, Events events) {
        this.plugin = plugin;
        this.events = events;
        // Registers on construction, so every instance is its own listener and would receive each
        // event once more.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /** Their first job and its standing, or null when they hold none or Jobs fails. */
    Career careerOf(Player player) {
        // Any RuntimeException from the Jobs API is reported as null, like having no job.
        try {
            JobsPlayer jp = Jobs.getPlayerManager().getJobsPlayer(player);
            if (jp == null) {
                return null;
            }
            List<JobProgression> progressions = jp.getJobProgression();
            if (progressions == null || progressions.isEmpty()) {
                return null;
            }
            // Only the first progression counts. A player in several jobs is described by the
            // first one in Jobs' list.
            JobProgression progression = progressions.get(0);
            Job job = progression.getJob();
            Title title = Jobs.getTitleManager().getTitle(progression.getLevel(), job.getName());
            return new Career(job.getName(), progression.getLevel(), job.getMaxLevel(),
                    title == null ? "" : strip(title.getName()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The names of the jobs Jobs has configured. */
    List<String> jobNames() {
        List<String> names = new ArrayList<>();
        for (Job job : Jobs.getJobs()) {
            names.add(job.getName());
        }
        return names;
    }

    /**
     * Gives the named job a money boost of this amount. Returns false when no such job is configured.
     */
    boolean setMoneyBoost(String job, double boost) {
        Job target = Jobs.getJob(job);
        if (target == null) {
            return false;
        }
        // Sets a new multiplier carrying only the money boost on the Job object itself, so it
        // applies to everyone in that job.
        target.setBoost(new BoostMultiplier().add(CurrencyType.MONEY, boost));
        return true;
    }

    /** A title's name without the colour and hex codes, so it reads plainly. */
    private static String strip(String text) {
        // Removes "&a" and "§a" style codes in either case, and "{#rrggbb}" hex colours.
        // "&6Master" reads "Master".
        return text == null ? "" : text.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "").replaceAll("\\{#[0-9a-fA-F]{6}}", "").trim();
    }

    private Player playerOf(JobsPlayer jp) {
        // Looked up by exact name. When the player is not online the event is dropped.
        return jp == null ? null : Bukkit.getPlayerExact(jp.getName());
    }

    /**
     * MONITOR with ignoreCancelled runs last and only for events that went through, so the values
     * read here are final.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLevelUp(JobsLevelUpEvent event) {
        Player player = playerOf(event.getPlayer());
        if (player == null) {
            return;
        }
        // Values are read from the event now, and only plain values go into the task, which runs
        // on the main thread on a later tick.
        String job = event.getJob().getName();
        int level = event.getLevel();
        String oldTitle = event.getOldTitle() == null ? "" : strip(event.getOldTitle().getName());
        String newTitle = event.getNewTitle() == null ? "" : strip(event.getNewTitle().getName());
        Bukkit.getScheduler().runTask(plugin, () -> events.levelUp(player, job, level, oldTitle, newTitle));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(JobsJoinEvent event) {
        Player player = playerOf(event.getPlayer());
        if (player == null) {
            return;
        }
        String job = event.getJob().getName();
        Bukkit.getScheduler().runTask(plugin, () -> events.joined(player, job));
    }

    /** Levels taken from a leaver, 0 for no penalty. */
    private int leavePenalty = 0;

    void setLeavePenalty(int levels) {
        // A negative setting is clamped to 0, which means no penalty.
        this.leavePenalty = Math.max(0, levels);
    }

    /** Someone gave a job up. When the leave penalty is set, levels are taken off it before the event is passed on. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeave(JobsLeaveEvent event) {
        Player player = playerOf(event.getPlayer());
        if (player == null) {
            return;
        }
        String job = event.getJob().getName();
        int lost = 0;
        if (leavePenalty > 0) {
            try {
                JobProgression progression = event.getPlayer().getJobProgression(event.getJob());
                // Level 1 is never lowered and the result never drops below 1. Level 7 with a
                // penalty of 10 becomes 1, reporting 6 levels lost.
                if (progression != null && progression.getLevel() > 1) {
                    int before = progression.getLevel();
                    progression.setLevel(Math.max(1, before - leavePenalty));
                    lost = before - progression.getLevel();
                }
            } catch (RuntimeException e) {
                // On failure the leave is still passed on, with 0 levels lost.
                plugin.getLogger().warning("Could not apply the leave penalty for " + player.getName()
                        + ": " + e.getMessage());
            }
        }
        // The lambda needs an effectively final copy of lost.
        int finalLost = lost;
        Bukkit.getScheduler().runTask(plugin, () -> events.left(player, job, finalLost));
    }
}
