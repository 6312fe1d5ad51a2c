/*
 * Starts one NeoForge host for the whole class with AutoMod and its swear, caps, flood and unicode
 * rules on, and joins Opal with true as the player who receives AutoMod alerts. Each test joins
 * its own players, sends chat through the server and checks what it printed. configure rewrites
 * the TOML file and reloads, and the host is shared, so tests that change a setting put it back
 * before they end.
 */
package com.belrirex.neoforge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.belrirex.neoforge.NeoForgeHost.has;
import static com.belrirex.neoforge.NeoForgeHost.hasNot;

/** AutoMod on chat: each rule, the swear list with and without regex, and each action. */
class NeoForgeChatTest {
    @TempDir
    static Path dir;
    static NeoForgeHost host;

    @BeforeAll
    static void start() throws Exception {
        host = NeoForgeHost.start(dir, "automod.enabled", true, "automod.anti-swear.enabled", true, "automod.anti-caps.enabled", true,
                "automod.anti-flood.enabled", true, "automod.anti-unicode.enabled", true);
        host.server.join("Opal", "198.51.100.80", true);
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    /**
     * Checks that the sender is told of the block, that Opal is alerted with the rule's name, and
     * that the message never appears as a chat line.
     */
    private static void blocked(String player, String message, String alert) {
        String out = host.server.chat(player, message);
        has(out, "[" + player + "] [BelriRex] Your message was blocked by AutoMod.", "[Opal] [BelriRex] AutoMod blocked " + alert + " from " + player);
        hasNot(out, "<" + player + ">");
    }

    @Test
    void eachRuleBlocksItsMessage() {
        host.server.join("Chatty", "198.51.100.81", false);
        blocked("Chatty", "see evil.com now", "link");
        // An address with a port counts as advertising rather than as a link.
        blocked("Chatty", "join 10.20.30.40:25565", "advertising");
        blocked("Chatty", "you badword1", "swear");
        blocked("Chatty", "THIS IS SHOUTING", "caps");
        blocked("Chatty", "hellooooooo", "flood");
        blocked("Chatty", "zalgo\u0301\u0302\u0303\u0304", "unicode");
        has(host.server.chat("Chatty", "a normal message"), "<Chatty> a normal message");
        // Operators are exempt.
        has(host.server.chat("Opal", "see evil.com now"), "<Opal> see evil.com now");
    }

    @Test
    void spamByRateAndByDuplicates() {
        host.server.join("Rapid", "198.51.100.82", false);
        // Five messages in a row pass and the sixth is blocked, which is the rate limit.
        for (String m : List.of("one", "two", "three", "four", "five")) {
            has(host.server.chat("Rapid", m), "<Rapid> " + m);
        }
        blocked("Rapid", "six", "spam");
        host.server.join("Echo", "198.51.100.83", false);
        // Three identical messages pass and the fourth is blocked as a duplicate, although the
        // count stays below the rate case's five.
        for (int i = 0; i < 3; i++) {
            has(host.server.chat("Echo", "same"), "<Echo> same");
        }
        blocked("Echo", "same", "spam");
        // Leaving forgets the player's chat history.
        host.server.leave("Echo");
        host.server.join("Echo", "198.51.100.83", false);
        has(host.server.chat("Echo", "same"), "<Echo> same");
    }

    @Test
    void swearWordsArePatternsOnlyWithUseRegex() throws Exception {
        host.server.join("Sweary", "198.51.100.84", false);
        // With use-regex false the entry is compared as plain text, so the variant spelling
        // passes.
        host.configure("automod.anti-swear.blocked-words", List.of("b[a4]dw[o0]rd"), "automod.anti-swear.use-regex", false);
        has(host.server.chat("Sweary", "a b4dw0rd here"), "<Sweary> a b4dw0rd here");
        host.configure("automod.anti-swear.use-regex", true);
        blocked("Sweary", "a b4dw0rd here", "swear");
        // Restores the list and flag the other tests expect, because the host is shared.
        host.configure("automod.anti-swear.blocked-words", List.of("badword1", "badword2"), "automod.anti-swear.use-regex", false);
    }

    @Test
    void actionsWarnMuteTempMuteAndKick() throws Exception {
        host.server.join("Actor", "198.51.100.85", false);
        // Warnings expire after one second here, so the sleep below outlasts the first one.
        host.configure("automod.anti-link.action", "WARN", "warnings.expiry.duration", "1s");
        has(host.server.chat("Actor", "x.com"), "This has been recorded as a warning.");
        has(host.cmd("belrirex warnings Actor"), "Total Warnings: 1", "AutoMod violation: ");
        // Kick-on-warn is at 2 by default; the expired first warning does not count toward it.
        Thread.sleep(1200);
        hasNot(host.server.chat("Actor", "x.com"), "disconnected");
        host.configure("automod.anti-link.action", "MUTE");
        has(host.server.chat("Actor", "y.com"), "You have been muted by AutoMod.");
        has(host.server.chat("Actor", "hello"), "You are muted. Reason: AutoMod: ", "This mute is permanent.");
        host.cmd("belrirex unmute Actor");
        host.configure("automod.anti-link.action", "TEMPMUTE", "automod.tempmute-duration", "10m");
        has(host.server.chat("Actor", "z.com"), "You have been temporarily muted by AutoMod for 10m.");
        has(host.server.chat("Actor", "hello"), "Your mute expires:");
        host.cmd("belrirex unmute Actor");
        host.configure("automod.anti-link.action", "KICK");
        has(host.server.chat("Actor", "k.com"), "[Actor disconnected] Kicked by AutoMod");
        // BLOCK is set back because eachRuleBlocksItsMessage expects a plain block rather than a
        // warning, mute or kick, and JUnit does not fix test order.
        host.configure("automod.anti-link.action", "BLOCK");
    }
}
