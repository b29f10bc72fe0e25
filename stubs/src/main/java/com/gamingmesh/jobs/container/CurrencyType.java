// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.container;

/** What a boost can raise; LichdenTalk boosts only MONEY. */
public enum CurrencyType {
    MONEY, EXP, POINTS
}
