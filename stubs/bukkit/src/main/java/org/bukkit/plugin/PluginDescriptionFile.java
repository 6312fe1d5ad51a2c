// Stand-in for the Bukkit API class org.bukkit.plugin.PluginDescriptionFile: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
    private final Map<String, Map<?, ?>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml().load(stream);
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs 'name' and 'main'");
        }
        this.name = map.get("name").toString();
        this.version = map.get("version") == null ? "" : map.get("version").toString();
        this.main = map.get("main").toString();
        copy(map.get("commands"), commands);
        copy(map.get("permissions"), permissions);
    }

    private static void copy(Object section, Map<String, Map<?, ?>> into) {
        if (section instanceof Map<?, ?> entries) {
            entries.forEach((key, value) -> into.put(key.toString(), value instanceof Map<?, ?> m ? m : Map.of()));
        }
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

    /** "name vversion", as the server names a plugin in its messages. */
    public String getFullName() {
        return name + " v" + version;
    }

    /** Each command under 'commands:' with its entries (usage, permission, aliases, ...). */
    public Map<String, Map<?, ?>> getCommands() {
        return commands;
    }

    /** Each permission under 'permissions:' with its entries (default, description, ...). */
    public Map<String, Map<?, ?>> getPermissions() {
        return permissions;
    }
}
