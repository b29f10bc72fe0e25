// Stand-in for the Citizens API, written for this project from how LichdenTalk calls it; not the real plugin.
package net.citizensnpcs.api.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/** One NPC: an id, a name, a spot in the world where it stands spawned, and its traits by class. */
public class NPC {

    private final int id;
    private final String name;
    private final NPCRegistry registry;
    private final Map<Class<?>, Object> traits = new LinkedHashMap<>();
    private Entity entity;

    NPC(NPCRegistry registry, int id, String name, Location location) {
        this.registry = registry;
        this.id = id;
        this.name = name;
        this.entity = new Entity() {
            @Override
            public Location getLocation() {
                return location.clone();
            }

            @Override
            public World getWorld() {
                return location.getWorld();
            }
        };
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSpawned() {
        return entity != null;
    }

    /** The body in the world, null once destroyed. */
    public Entity getEntity() {
        return entity;
    }

    public void addTrait(Object trait) {
        traits.put(trait.getClass(), trait);
    }

    public <T> T getTraitNullable(Class<T> type) {
        return type.cast(traits.get(type));
    }

    /** Despawns the NPC and removes it from the registry and its saves for good. */
    public void destroy() {
        entity = null;
        registry.remove(this);
    }
}
