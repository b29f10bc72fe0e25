// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** Stand-in for the Paper API's YAML configuration, on SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : yaml().dump(map);
    }

    /** Replaces this configuration's values with the document's; its top must be a map. */
    @Override
    public void loadFromString(String contents) {
        for (String key : getKeys(false)) set(key, null);
        Object root = yaml().load(contents);
        if (root == null) return;
        // A top level that is not a map throws an unchecked IllegalArgumentException in this stub,
        // whereas Bukkit's loadFromString throws the checked InvalidConfigurationException.
        if (!(root instanceof Map<?, ?> map)) throw new IllegalArgumentException("Top level is not a map");
        for (Map.Entry<?, ?> e : map.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    /** Reads a file; a missing or broken one gives an empty configuration, as the server does. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.load(file);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }
}
