// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.container;

/** A player's standing in one job they hold. A change of level is saved at once. */
public class JobProgression {

    private final JobsPlayer player;
    private final Job job;
    private volatile int level;

    public JobProgression(JobsPlayer player, Job job, int level) {
        this.player = player;
        this.job = job;
        this.level = level;
    }

    public Job getJob() {
        return job;
    }

    public int getLevel() {
        return level;
    }

    /** Sets the level, kept within 1 and the job's max level, and saves the player. */
    public void setLevel(int level) {
        int bounded = Math.max(1, job.getMaxLevel() > 0 ? Math.min(level, job.getMaxLevel()) : level);
        if (bounded == this.level) return;
        this.level = bounded;
        player.changed();
    }
}
