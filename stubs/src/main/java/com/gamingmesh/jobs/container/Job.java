// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.container;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/** One job of jobs.yml: its name, max level, titles by level and the boost set on it. */
public class Job {

    private final String name;
    private final int maxLevel;
    private final NavigableMap<Integer, Title> titles = new TreeMap<>();
    private volatile BoostMultiplier boost = new BoostMultiplier();

    public Job(String name, int maxLevel, Map<Integer, String> titlesByLevel) {
        this.name = name;
        this.maxLevel = maxLevel;
        for (Map.Entry<Integer, String> e : titlesByLevel.entrySet()) {
            titles.put(e.getKey(), new Title(e.getValue(), e.getKey()));
        }
    }

    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** Replaces the job's boost; it applies to everyone in the job. */
    public void setBoost(BoostMultiplier boost) {
        this.boost = boost == null ? new BoostMultiplier() : boost;
    }

    /** The boost last set, none (all 0) at first; shown by {@code jobs boosts}. */
    public BoostMultiplier getBoost() {
        return boost;
    }

    /** The title with the highest level requirement not above the level, null when none. */
    public Title getTitle(int level) {
        Map.Entry<Integer, Title> entry = titles.floorEntry(level);
        return entry == null ? null : entry.getValue();
    }
}
