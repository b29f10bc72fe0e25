// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Paper API's configuration section: values by dotted path, keys in file order, numbers
 * converted between int, long and double, {@code set(path, null)} removes.
 */
public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final String name;

    public ConfigurationSection() {
        this("");
    }

    protected ConfigurationSection(String name) {
        this.name = name;
    }

    /** The last part of this section's path, empty for a whole file. */
    public String getName() {
        return name;
    }

    /** The keys of this section, or with {@code deep} every path below it. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        // An empty path gives the default in this stub, unlike Bukkit, which returns the section
        // itself for an empty path.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Sets a value; a map becomes a section, and null removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, wrap(path, value));
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = new ConfigurationSection(head);
            map.put(head, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    private static Object wrap(String key, Object value) {
        if (value instanceof Map<?, ?> raw) {
            ConfigurationSection section = new ConfigurationSection(key);
            for (Map.Entry<?, ?> e : raw.entrySet()) {
                if (e.getValue() != null) section.map.put(String.valueOf(e.getKey()), wrap(String.valueOf(e.getKey()), e.getValue()));
            }
            return section;
        }
        return value;
    }

    /** This section as plain maps and lists, for writing out. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? s.toMap() : e.getValue());
        }
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        // This stub keeps no defaults section, so a missing path gives only the default passed in,
        // whereas Bukkit first looks in the configuration's defaults.
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /** A list's entries as text; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Nested lists and other non-map items are kept as text in this stub, unlike Bukkit,
            // which keeps only strings and primitive wrappers.
            for (Object item : list) if (item != null && !(item instanceof Map<?, ?>)) out.add(String.valueOf(item));
        }
        return out;
    }
}
