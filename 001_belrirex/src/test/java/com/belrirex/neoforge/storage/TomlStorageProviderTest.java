/*
 * Checks that TOML-backed bans, mutes, IP bans and warnings persist through reload and through a
 * new provider on the same files. It also checks that ended temporary records stop applying and
 * that warnings are removed by a 1-based index.
 */
package com.belrirex.neoforge.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomlStorageProviderTest {

    @TempDir
    Path serverDir;

    private final UUID banned = UUID.randomUUID();
    private final UUID tempBanned = UUID.randomUUID();
    private final UUID muted = UUID.randomUUID();

    @BeforeEach
    void configDir() {
        // Points the FML config directory at this test's temporary directory, so each test starts
        // with no stored records.
        FMLPaths.loadAbsolutePaths(serverDir);
    }

    @Test
    void banMuteAndIpBanRecordsSurviveReloadAndRestart() {
        TomlStorageProvider storage = new TomlStorageProvider(null);
        storage.logPlayerIP(banned, "10.0.0.7");
        storage.banPlayer(banned, List.of("griefing"));
        // 3,600,000 ms is one hour, so the ban is still running when the records are read back.
        storage.tempBanPlayer(tempBanned, List.of("spam"), 3_600_000L);
        storage.mutePlayer(muted, "toxic", "Admin");
        // A direct IP ban, separate from the address that reaches the banned list through the
        // player's logged IP.
        storage.banIP("10.0.0.9", null, List.of("alt farm"));

        storage.reload();
        assertRecords(storage);
        storage.close();

        // A second provider on the same files stands for a server restart.
        TomlStorageProvider restarted = new TomlStorageProvider(null);
        assertRecords(restarted);
        // Removing the player's ban also clears the IP ban that came from their logged address.
        restarted.unbanPlayerAndIPs(banned);
        assertFalse(restarted.isBanned(banned));
        assertFalse(restarted.isIPBanned("10.0.0.7"));
        restarted.close();
    }

    private void assertRecords(TomlStorageProvider storage) {
        assertTrue(storage.isBanned(banned));
        assertEquals(List.of("griefing"), storage.getBanReasons(banned));
        // -1 marks a permanent ban, as it does for the mute below.
        assertEquals(-1L, storage.getBanExpiry(banned));
        // A player's ban also bans every IP logged for them.
        assertTrue(storage.isIPBanned("10.0.0.7"));
        assertTrue(storage.isBanned(tempBanned));
        assertTrue(storage.getBanExpiry(tempBanned) > System.currentTimeMillis());
        assertTrue(storage.isMuted(muted));
        assertEquals("toxic", storage.getMuteReason(muted));
        assertEquals(-1L, storage.getMuteExpiry(muted));
        assertTrue(storage.isIPBanned("10.0.0.9"));
        assertEquals(List.of("alt farm"), storage.getIPBanReasons("10.0.0.9"));
    }

    @Test
    void expiredTempRecordsLiftAndWarningsAreNumberedFromOne() {
        TomlStorageProvider storage = new TomlStorageProvider(null);
        // A duration of -1 ms puts the end in the past, so both records count as lifted at once
        // and the mute expiry then reads 0.
        storage.tempMutePlayer(muted, "caps", "AutoMod", -1L);
        storage.tempBanPlayer(tempBanned, List.of("spam"), -1L);
        assertFalse(storage.isMuted(muted));
        assertFalse(storage.isBanned(tempBanned));
        assertEquals(0L, storage.getMuteExpiry(muted));

        storage.addWarning(banned, "first", "Admin");
        storage.addWarning(banned, "second", "Admin");
        // Warnings are numbered from one: 0 removes nothing and 1 removes the first, so after
        // reload the list starts with the second.
        assertFalse(storage.removeWarning(banned, 0));
        assertTrue(storage.removeWarning(banned, 1));
        storage.reload();
        assertEquals("second", storage.getWarningsList(banned).get(0).get("reason"));
        storage.close();
    }
}
