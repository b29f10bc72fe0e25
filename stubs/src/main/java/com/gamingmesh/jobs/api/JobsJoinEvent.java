// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.api;

import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobsPlayer;

import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

/** Fired before a player takes up a job; cancelling it keeps them out. */
public class JobsJoinEvent extends CancellableEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final JobsPlayer player;
    private final Job job;

    public JobsJoinEvent(JobsPlayer player, Job job) {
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
