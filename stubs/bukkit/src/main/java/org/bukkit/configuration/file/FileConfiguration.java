// Stand-in for the Bukkit API class org.bukkit.configuration.file.FileConfiguration: values under dotted paths
// ("protection.blockVpns"), with a second set of defaults behind them.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FileConfiguration {

    protected Map<String, Object> values = new LinkedHashMap<>();
    protected Map<String, Object> defaults = new LinkedHashMap<>();
    protected boolean copyDefaults;
    protected String header;

    /** The value at the path, from the file or else from the defaults; null when neither has it. */
    private Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    /** def is used when the file does not set the path. */
    public String getString(String path, String def) {
        Object value = find(values, path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    /** def is used when the file does not set the path to a boolean. */
    public boolean getBoolean(String path, boolean def) {
        return find(values, path) instanceof Boolean b ? b : def;
    }

    /** Whether the file or the defaults hold the path. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Whether the file holds the path, or the defaults do and are copied into it. */
    public boolean isSet(String path) {
        return find(values, path) != null || (copyDefaults && find(defaults, path) != null);
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults.values;
    }

    /** Writes the values (and the defaults, when they are copied) with the header as comment lines. */
    public void save(File file) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        if (copyDefaults) {
            merge(out, defaults);
        }
        merge(out, values);
        StringBuilder text = new StringBuilder();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) {
                text.append("# ").append(line).append('\n');
            }
            text.append('\n');
        }
        text.append(dump(out));
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), text.toString(), StandardCharsets.UTF_8);
    }

    protected abstract String dump(Map<String, Object> map);

    private static Object find(Map<String, Object> root, String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        node.put(keys[keys.length - 1], value);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((key, value) -> {
            if (value instanceof Map && into.get(key) instanceof Map) {
                merge((Map<String, Object>) into.get(key), (Map<String, Object>) value);
            } else if (value instanceof Map) {
                Map<String, Object> copy = new LinkedHashMap<>();
                merge(copy, (Map<String, Object>) value);
                into.put(key, copy);
            } else {
                into.put(key, value);
            }
        });
    }
}
