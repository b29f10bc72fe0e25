// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.api;

import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobsPlayer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired while the player still holds the job they are leaving, so its level can still be changed;
 * cancelling it keeps them in.
 */
public class JobsLeaveEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final JobsPlayer player;
    private final Job job;
    private boolean cancelled;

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
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
