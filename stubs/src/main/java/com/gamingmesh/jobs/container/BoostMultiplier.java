// Stand-in for the Jobs Reborn API, written for this project from how LichdenTalk calls it; not the real plugin.
package com.gamingmesh.jobs.container;

import java.util.EnumMap;
import java.util.Map;

/** A boost per currency, as a fraction: 0.15 is +15%. */
public class BoostMultiplier {

    private final Map<CurrencyType, Double> boosts = new EnumMap<>(CurrencyType.class);

    /** Sets the boost for one currency and returns this multiplier, for chaining. */
    public BoostMultiplier add(CurrencyType type, double boost) {
        boosts.put(type, boost);
        return this;
    }

    /** The boost for one currency, 0 when none was added. */
    public double get(CurrencyType type) {
        return boosts.getOrDefault(type, 0.0);
    }
}
