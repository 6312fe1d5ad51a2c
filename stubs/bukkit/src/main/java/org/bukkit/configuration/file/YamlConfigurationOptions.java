// Stand-in for the Bukkit API class org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private final YamlConfiguration config;

    YamlConfigurationOptions(YamlConfiguration config) {
        this.config = config;
    }

    /** When true, the defaults count as set and are written by save. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        config.copyDefaults = value;
        return this;
    }

    /** Text written as comment lines at the top of the saved file. */
    public YamlConfigurationOptions header(String value) {
        config.header = value;
        return this;
    }
}
