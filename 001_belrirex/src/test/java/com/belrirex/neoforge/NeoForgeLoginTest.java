/*
 * Starts one shared host with the per-IP account limit capped at two and staff IP protection on,
 * then drives joins, leaves and console commands against it and checks the text each call returns
 * with has and hasNot. Every test reuses the same host, so each one first sets the enforcement
 * mode or action it depends on through configure. Each test also uses its own addresses, so
 * sessions left open by another test do not count toward its limit.
 */
package com.belrirex.neoforge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.belrirex.neoforge.NeoForgeHost.has;
import static com.belrirex.neoforge.NeoForgeHost.hasNot;

/** Logins: the account-per-IP limit, sessions ending on leave, and staff IP protection (registered at start). */
class NeoForgeLoginTest {
    @TempDir
    static Path dir;
    static NeoForgeHost host;

    @BeforeAll
    static void start() throws Exception {
        // Settings are passed as key and value pairs; the cap of two is what makes the third
        // account from one address the first one refused.
        host = NeoForgeHost.start(dir, "account-per-ip-limit.enabled", true, "account-per-ip-limit.max-accounts", 2,
                "staff-ip-protection.enabled", true);
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    @Test
    void accountLimitBlocksUntilASessionEnds() throws Exception {
        host.configure("account-per-ip-limit.enforcement", "BLOCK");
        host.server.join("First", "198.51.100.60", false);
        host.server.join("Second", "198.51.100.60", false);
        // Two sessions from the address are already open, so the third account reaches the cap of
        // two and the refusal reports both numbers.
        has(host.server.join("Third", "198.51.100.60", false), "[Third disconnected] Connection Limit Reached",
                "Maximum accounts per IP: 2", "Current connections from your IP: 2");
        // Leaving ends that session and drops the count from two to one, which is why the next
        // join of the refused account succeeds.
        has(host.server.leave("First"), "First left the game");
        hasNot(host.server.join("Third", "198.51.100.60", false), "disconnected");
        // A reconnect of a name already counted is not a new account.
        hasNot(host.server.join("Third", "198.51.100.60", false), "Connection Limit");
    }

    @Test
    void kickOldestMakesRoomForTheNewAccount() throws Exception {
        host.configure("account-per-ip-limit.enforcement", "KICK_OLDEST");
        host.server.join("Old", "198.51.100.61", false);
        // The pause gives the first account a strictly earlier join time than the second, so the
        // oldest session is unambiguous.
        Thread.sleep(20);
        host.server.join("Mid", "198.51.100.61", false);
        String out = host.server.join("New", "198.51.100.61", false);
        has(out, "[Old disconnected] You have been disconnected | A new account connected from your IP address.");
        hasNot(out, "[New disconnected]");
        hasNot(out, "[Mid disconnected]");
    }

    @Test
    void staffIpProtectionTrustsFirstAddressThenActs() throws Exception {
        host.server.join("Watcher", "198.51.100.70", true);
        // No trusted address is recorded for this staff account yet, so its first login is
        // accepted and that address becomes trusted, as the list below shows.
        hasNot(host.server.join("Staff", "198.51.100.71", true), "disconnected");
        has(host.cmd("belrirex trustip list Staff"), "1. 198.51.100.71");
        host.server.leave("Staff");

        has(host.server.join("Staff", "203.0.113.80", true), "[Staff disconnected] [IP MISMATCH]",
                "[Watcher] [BelriRex] [IP MISMATCH] Staff logged in from unrecognized IP: 203.0.113.80");
        // The check applies only to staff logins, so a normal account from the same unrecognized
        // address gets in.
        hasNot(host.server.join("Player", "203.0.113.80", false), "disconnected");

        host.configure("staff-ip-protection.action", "alert-only");
        String alertOnly = host.server.join("Staff", "203.0.113.80", true);
        has(alertOnly, "[Watcher] [BelriRex] [IP MISMATCH] Staff logged in from unrecognized IP");
        hasNot(alertOnly, "[Staff disconnected]");
        host.server.leave("Staff");

        host.configure("staff-ip-protection.action", "auto-ban");
        has(host.server.join("Staff", "203.0.113.81", true), "[Staff disconnected] [IP MISMATCH]", "[Watcher] [BelriRex] [IP MISMATCH]");
        // In auto-ban mode the mismatched address itself is banned, so any account joining from it
        // is refused until the unban below.
        has(host.server.join("Other", "203.0.113.81", false), "[Other disconnected] [BANNED]", "Your IP address is banned");
        has(host.cmd("belrirex unban 203.0.113.81"), "IP address 203.0.113.81 has been unbanned.");
        // After all three modes, the originally trusted address still lets the staff account in.
        hasNot(host.server.join("Staff", "198.51.100.71", true), "disconnected");
    }
}
