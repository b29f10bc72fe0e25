// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.api;

import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobsPlayer;
import com.gamingmesh.jobs.container.Title;

import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

/**
 * Fired before a player's level in a job rises, with the titles of the old and the new level;
 * cancelling it keeps the old level.
 */
public class JobsLevelUpEvent extends CancellableEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final JobsPlayer player;
    private final Job job;
    private final int level;
    private final Title oldTitle;
    private final Title newTitle;

    public JobsLevelUpEvent(JobsPlayer player, Job job, int level, Title oldTitle, Title newTitle) {
        this.player = player;
        this.job = job;
        this.level = level;
        this.oldTitle = oldTitle;
        this.newTitle = newTitle;
    }

    public JobsPlayer getPlayer() {
        return player;
    }

    public Job getJob() {
        return job;
    }

    /** The new level. */
    public int getLevel() {
        return level;
    }

    /** The title of the old level, null when it has none. */
    public Title getOldTitle() {
        return oldTitle;
    }

    /** The title of the new level, null when it has none. */
    public Title getNewTitle() {
        return newTitle;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
