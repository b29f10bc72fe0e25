// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for the Paper API's plugin.yml: name, version, main class, dependencies and commands. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> commands;

    public PluginDescriptionFile(String name, String version, String main, List<String> depend,
            List<String> softDepend, List<String> commands) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.depend = depend;
        this.softDepend = softDepend;
        this.commands = commands;
    }

    /** Reads a loaded plugin.yml; the names under {@code commands} are the commands. */
    public PluginDescriptionFile(ConfigurationSection yml) {
        // In this stub a missing name or main gives null and a missing version gives 1.0, whereas
        // Bukkit rejects a plugin.yml that lacks any of the three.
        this(yml.getString("name"), yml.getString("version", "1.0"), yml.getString("main"),
                yml.getStringList("depend"), yml.getStringList("softdepend"), keys(yml.getConfigurationSection("commands")));
    }

    private static List<String> keys(ConfigurationSection section) {
        return section == null ? List.of() : new ArrayList<>(section.getKeys(false));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /**
     * Only the command names are kept in this stub, where Bukkit gives a map from each command to
     * its settings.
     */
    public List<String> getCommands() {
        return commands;
    }
}
