// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player as Jobs knows them: the jobs they hold, in the order they joined, and the levels of the jobs
 * they left (archived, restored when they join again). Every change is reported to the saver.
 */
public class JobsPlayer {

    private final UUID uuid;
    private volatile String name;
    private final Runnable saver;
    private final List<JobProgression> held = new CopyOnWriteArrayList<>();
    private final Map<Job, Integer> archived = new LinkedHashMap<>();

    public JobsPlayer(UUID uuid, String name, Runnable saver) {
        this.uuid = uuid;
        this.name = name;
        this.saver = saver;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /** Keeps the name current when players.yml had none or an old one. */
    public void setName(String name) {
        this.name = name;
    }

    /** The jobs held, first joined first. */
    public List<JobProgression> getJobProgression() {
        return new ArrayList<>(held);
    }

    /** The standing in that job, null when they do not hold it. */
    public JobProgression getJobProgression(Job job) {
        for (JobProgression progression : held) {
            if (progression.getJob() == job) return progression;
        }
        return null;
    }

    /** The levels of the jobs they left, by job. */
    public synchronized Map<Job, Integer> getArchived() {
        return new LinkedHashMap<>(archived);
    }

    /** Takes up a job at its archived level, or at 1; the stand-in calls this once the join event went through. */
    public JobProgression join(Job job) {
        JobProgression progression;
        synchronized (this) {
            Integer kept = archived.remove(job);
            progression = new JobProgression(this, job, kept == null ? 1 : kept);
            held.add(progression);
        }
        changed();
        return progression;
    }

    /** Drops a held job and archives its level as it is now. */
    public void leave(JobProgression progression) {
        synchronized (this) {
            held.remove(progression);
            archived.put(progression.getJob(), progression.getLevel());
        }
        changed();
    }

    /** Loads one entry of players.yml without saving. */
    public synchronized void load(Job job, int level, boolean holding) {
        if (holding) held.add(new JobProgression(this, job, Math.max(1, level)));
        else archived.put(job, Math.max(1, level));
    }

    void changed() {
        saver.run();
    }
}
