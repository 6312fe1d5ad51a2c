// Stand-in for the Bukkit API class org.bukkit.plugin.PluginDescriptionFile: a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands = new LinkedHashSet<>();
    private final Map<String, Map<?, ?>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml().load(stream);
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs 'name' and 'main'");
        }
        this.name = map.get("name").toString();
        this.version = map.get("version") == null ? "" : map.get("version").toString();
        this.main = map.get("main").toString();
        if (map.get("commands") instanceof Map<?, ?> entries) {
            entries.keySet().forEach(key -> commands.add(key.toString()));
        }
        if (map.get("permissions") instanceof Map<?, ?> entries) {
            entries.forEach((key, value) -> permissions.put(key.toString(), value instanceof Map<?, ?> m ? m : Map.of()));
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

    /** The name of each command under 'commands:'. */
    public Set<String> getCommands() {
        return commands;
    }

    /** Each permission under 'permissions:' with its entries (default, description, ...). */
    public Map<String, Map<?, ?>> getPermissions() {
        return permissions;
    }
}
