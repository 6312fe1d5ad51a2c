/*
 * Builds a bStats submitter for the Forge server. The constructor loads or creates the bStats
 * config file under Forge's config directory. It hands MetricsBase the platform name "forge", the
 * server UUID, the enabled flag and the log switches read from that file. Platform fields come
 * from appendPlatformData, and service data is left empty. Custom charts are passed straight
 * through to the base.
 */
package com.belrirex.forge.metrics;

import com.belrirex.lib.bstats.MetricsBase;
import com.belrirex.lib.bstats.charts.CustomChart;
import com.belrirex.lib.bstats.config.MetricsConfig;
import com.belrirex.lib.bstats.json.JsonObjectBuilder;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;

import net.minecraftforge.fml.loading.FMLPaths;
import org.slf4j.Logger;

/**
 * bStats submitter for the Forge server, on the relocated bStats base. The opt-out file is
 * config/bStats/config.txt. Submission errors are not logged, so without network they fail quietly.
 */
public class Metrics {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MetricsBase metricsBase;

    public Metrics(int serviceId) {
        // The path resolves under FMLPaths.CONFIGDIR, and ForgeModTest.startsWithKey checks that
        // the file exists after startup.
        File configFile = FMLPaths.CONFIGDIR.get().resolve("bStats").resolve("config.txt").toFile();
        MetricsConfig config;
        try {
            config = new MetricsConfig(configFile, true);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so a config file that cannot be
            // created fails construction instead of yielding a Metrics without a base.
            throw new IllegalStateException("Failed to create bStats config", e);
        }
        metricsBase = new MetricsBase(
            "forge",
            config.getServerUUID(),
            serviceId,
            config.isEnabled(),
            this::appendPlatformData,
            builder -> {},
            null,
            () -> true,
            (message, error) -> LOGGER.warn(message, error),
            LOGGER::info,
            config.isLogErrorsEnabled(),
            config.isLogSentDataEnabled(),
            config.isLogResponseStatusTextEnabled(),
            false);
    }

    public void addCustomChart(CustomChart chart) {
        metricsBase.addCustomChart(chart);
    }

    /**
     * Runs only through the method reference given to MetricsBase; each call reads the system
     * properties and processor count anew.
     */
    private void appendPlatformData(JsonObjectBuilder builder) {
        builder.appendField("javaVersion", System.getProperty("java.version"));
        builder.appendField("osName", System.getProperty("os.name"));
        builder.appendField("osArch", System.getProperty("os.arch"));
        builder.appendField("osVersion", System.getProperty("os.version"));
        builder.appendField("coreCount", Runtime.getRuntime().availableProcessors());
    }
}
