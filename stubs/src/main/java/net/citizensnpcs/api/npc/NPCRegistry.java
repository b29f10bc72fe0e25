// Stand-in for the Citizens API, written for this project from how LichdenTalk calls it; not the real plugin.
package net.citizensnpcs.api.npc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

/** Every NPC by id, backed by the saves file: a destroyed NPC is taken out of the file too. */
public class NPCRegistry implements Iterable<NPC> {

    private final Map<Integer, NPC> byId = new TreeMap<>();
    private final File saves;
    private final Logger log;

    public NPCRegistry(File saves, Logger log) {
        this.saves = saves;
        this.log = log;
    }

    /** Makes and spawns an NPC at its location. */
    public NPC createNPC(int id, String name, Location location) {
        // The NPC comes back already spawned here; in Citizens, createNPC gives an unspawned NPC
        // that spawn(Location) places.
        NPC npc = new NPC(this, id, name, location);
        byId.put(id, npc);
        return npc;
    }

    public NPC getById(int id) {
        return byId.get(id);
    }

    /** A copy, so an NPC may be destroyed while the registry is walked. */
    @Override
    public Iterator<NPC> iterator() {
        return new ArrayList<>(byId.values()).iterator();
    }

    public List<NPC> sorted() {
        return new ArrayList<>(byId.values());
    }

    void remove(NPC npc) {
        byId.remove(npc.getId());
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(saves);
        yml.set("npc." + npc.getId(), null);
        try {
            yml.save(saves);
        } catch (IOException e) {
            log.warning("Could not save " + saves + ": " + e.getMessage());
        }
    }
}
