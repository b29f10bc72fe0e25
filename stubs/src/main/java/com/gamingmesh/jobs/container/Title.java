// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.container;

/** A job title, held from a level on (the titles of jobs.yml). */
public class Title {

    private final String name;
    private final int levelReq;

    public Title(String name, int levelReq) {
        this.name = name;
        this.levelReq = levelReq;
    }

    /** The title as written in jobs.yml, colour codes and all. */
    public String getName() {
        return name;
    }

    /** The lowest level that carries this title. */
    public int getLevelReq() {
        return levelReq;
    }
}
