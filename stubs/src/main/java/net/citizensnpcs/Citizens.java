// Stand-in for the Citizens plugin, written for this project from how LichdenTalk calls it; not the real plugin.
package net.citizensnpcs;

import java.io.File;

import com.l299l.npcspeak.npc.NPCSpeakTrait;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.CitizensEnableEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.CommandTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Spawns the NPCs of saves.yml:
 * <pre>
 * npc:
 *   0:
 *     name: Baker
 *     location: {x: 3, y: 64, z: 3, yaw: 180}
 *     npcspeak: baker            # the NPCSpeak npc-id of its trait
 *     commands: [say hi {player}] # its command trait
 * </pre>
 */
public final class Citizens extends JavaPlugin {

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "saves.yml");
        NPCRegistry registry = new NPCRegistry(file, getLogger());
        // Every NPC is put in the first world; Citizens itself keeps a world name with each saved
        // location.
        World world = Bukkit.getWorlds().get(0);
        ConfigurationSection npcs = YamlConfiguration.loadConfiguration(file).getConfigurationSection("npc");
        if (npcs != null) {
            for (String key : npcs.getKeys(false)) {
                ConfigurationSection entry = npcs.getConfigurationSection(key);
                Location at = new Location(world, entry.getDouble("location.x", 0), entry.getDouble("location.y", 64),
                        entry.getDouble("location.z", 0), (float) entry.getDouble("location.yaw", 0), 0f);
                NPC npc = registry.createNPC(Integer.parseInt(key), entry.getString("name", "NPC"), at);
                if (entry.getString("npcspeak") != null) npc.addTrait(new NPCSpeakTrait(entry.getString("npcspeak")));
                if (entry.contains("commands")) npc.addTrait(new CommandTrait(entry.getStringList("commands")));
            }
        }
        CitizensAPI.setNPCRegistry(registry);
        getLogger().info("Loaded " + registry.sorted().size() + " NPC(s).");
        // The first tick comes after every plugin is enabled.
        Bukkit.getScheduler().runTask(this, () -> Bukkit.getPluginManager().callEvent(new CitizensEnableEvent()));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || !args[0].equalsIgnoreCase("list")) {
            sender.sendMessage("Usage: npc list");
            return true;
        }
        for (NPC npc : CitizensAPI.getNPCRegistry().sorted()) {
            NPCSpeakTrait talk = npc.getTraitNullable(NPCSpeakTrait.class);
            sender.sendMessage("#" + npc.getId() + " " + npc.getName() + " at " + npc.getEntity().getLocation()
                    + (talk == null ? "" : ", npcspeak " + talk.getNpcId())
                    + (npc.getTraitNullable(CommandTrait.class) == null ? "" : ", command menu"));
        }
        return true;
    }
}
