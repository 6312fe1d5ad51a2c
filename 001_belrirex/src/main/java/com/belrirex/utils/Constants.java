/*
 * Holds fixed values shared across the plugin: file names, the startup delay in server ticks, HTTP
 * timeout and success-status bounds, the admin permission node and username length limits. The
 * private constructor keeps the class from being instantiated, so every member is used statically.
 */
package com.belrirex.utils;

public final class Constants {

    private Constants() {
    }

    public static final String PLACEHOLDER_API_KEY = "********";
    public static final int BSTATS_PLUGIN_ID = 24623;

    /**
     * Measured in server ticks; at the standard rate of 20 ticks per second this is one second.
     */
    public static final long STARTUP_DELAY_TICKS = 20L;

    public static final String WHITELIST_FILE = "whitelist.txt";
    public static final String CONFIG_FILE = "config.yml";

    public static final String PRIMARY_API_BASE = "https://api.guardlink.example/";
    public static final String SECONDARY_API_BASE = "https://api2.guardlink.example/";
    public static final String LATEST_INFO_URL = "https://guardlink.example/latest.json";
    public static final String DEFAULT_DISCORD_LINK = "https://guardlink.example/discord";
    public static final String DEFAULT_VERSION = "2.0.0";

    /**
     * Given in milliseconds, so 15000 is fifteen seconds.
     */
    public static final int HTTP_TIMEOUT_MS = 15000;
    /**
     * Together with HTTP_SUCCESS_MAX this spans the 2xx status codes, both ends inclusive.
     */
    public static final int HTTP_SUCCESS_MIN = 200;
    public static final int HTTP_SUCCESS_MAX = 299;

    public static final String COMMAND_PERMISSION = "belrirex.admin";

    /**
     * Lower and upper bounds on username length, used as a pair.
     */
    public static final int MIN_USERNAME_LENGTH = 3;
    public static final int MAX_USERNAME_LENGTH = 16;
}
