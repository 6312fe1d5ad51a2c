/*
 * Wraps bStats' MetricsBase for a NeoForge server. The constructor reads the bStats config file,
 * then builds the base with callbacks for platform and service data and with logging routed to
 * SLF4J. addCustomChart and shutdown only forward to that base, so both need a fully constructed
 * object.
 */
package com.belrirex.neoforge.metrics;

import com.belrirex.lib.bstats.MetricsBase;
import com.belrirex.lib.bstats.charts.CustomChart;
import com.belrirex.lib.bstats.config.MetricsConfig;
import com.belrirex.lib.bstats.json.JsonObjectBuilder;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * bStats submitter for NeoForge servers, on the relocated bStats base. The server's bStats id and
 * opt-out live in config/bStats/config.txt. Submissions run on bStats' own daemon thread and their
 * failures are logged only when that file asks for it.
 */
public class Metrics {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final MetricsBase metricsBase;

    public Metrics(int serviceId, MinecraftServer server, String name, String version) {
        File configFile = FMLPaths.CONFIGDIR.get().resolve("bStats").resolve("config.txt").toFile();
        MetricsConfig config;
        try {
            config = new MetricsConfig(configFile, true);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create bStats config", e);
        }

        // Platform data comes from appendPlatformData, and service data adds only pluginVersion.
        // Errors are logged at warn and messages at info, each prefixed with the given name.
        this.metricsBase = new MetricsBase(
                "neoforge",
                config.getServerUUID(),
                serviceId,
                config.isEnabled(),
                builder -> appendPlatformData(server, builder),
                builder -> builder.appendField("pluginVersion", version),
                null,
                () -> true,
                (message, error) -> LOGGER.warn("[" + name + "] " + message, error),
                message -> LOGGER.info("[" + name + "] " + message),
                config.isLogErrorsEnabled(),
                config.isLogSentDataEnabled(),
                config.isLogResponseStatusTextEnabled(),
                false);
    }

    public void addCustomChart(CustomChart chart) {
        metricsBase.addCustomChart(chart);
    }

    public void shutdown() {
        metricsBase.shutdown();
    }

    /**
     * Runs each time the base invokes the callback, so playerAmount is the online count at that
     * moment. The other fields are JVM system properties and the available processor count.
     */
    private static void appendPlatformData(MinecraftServer server, JsonObjectBuilder builder) {
        builder.appendField("playerAmount", server.getPlayerList().getPlayers().size());
        builder.appendField("javaVersion", System.getProperty("java.version"));
        builder.appendField("osName", System.getProperty("os.name"));
        builder.appendField("osArch", System.getProperty("os.arch"));
        builder.appendField("osVersion", System.getProperty("os.version"));
        builder.appendField("coreCount", Runtime.getRuntime().availableProcessors());
    }
}
