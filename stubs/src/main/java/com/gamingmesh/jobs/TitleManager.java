// Stand-in for the Jobs Reborn plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs;

import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.Title;

/** Looks up the title a level carries in a job. */
public class TitleManager {

    /** The title with the highest level requirement not above the level; null when none or no such job. */
    public Title getTitle(int level, String jobName) {
        Job job = Jobs.getJob(jobName);
        return job == null ? null : job.getTitle(level);
    }
}
