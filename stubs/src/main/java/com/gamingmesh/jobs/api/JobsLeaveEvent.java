// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.api;

import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobsPlayer;

import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

/**
 * Fired while the player still holds the job they are leaving, so its level can still be changed;
 * cancelling it keeps them in.
 */
public class JobsLeaveEvent extends CancellableEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final JobsPlayer player;
    private final Job job;

    public JobsLeaveEvent(JobsPlayer player, Job job) {
        this.player = player;
        this.job = job;
    }

    public JobsPlayer getPlayer() {
        return player;
    }

    public Job getJob() {
        return job;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
