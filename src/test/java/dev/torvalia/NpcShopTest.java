/*
 * Tests NPC traders through host runs: spawning a broker, opening its screen with interact, buying
 * with gate shards, and the refusals for distance and for a daily stock of two, plus the scholar's
 * offers.
 */
package dev.torvalia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcShopTest {
    /** The broker is the first entity summoned (id 3); the respec token costs 25 shards, 2 a day. */
    @Test
    void interactOpensTheShopAndBuyHandsOverTheItem(@TempDir Path dir) {
        // Shards are given only after the first screen dump, so every Buy button starts inactive.
        String out = HostRun.run(dir, "close", "/torvalia npc spawn broker", "/tp 3 64 0.5", "interact 3", "screen",
                "/give torvalia:gate_shard 60", "click Buy", "wait 2", "screen", "inv");

        assertTrue(out.contains("[feedback] Spawned a Skill Broker"), out);
        String first = out.substring(out.indexOf("[screen] NpcTradeScreen: Skill Broker"));
        // Without shards every Buy is greyed out.
        assertTrue(first.contains("[screen] button [Buy] (inactive)\n[screen] button [Buy] (inactive)"), out);
        assertTrue(first.contains("[screen] text Respec Token\n[screen] text Refunds all your spent stat points.\n"
                + "[screen] text x25\n[screen] text Stock 2/2"), out);
        assertTrue(out.contains("[overlay Player] Bought Respec Token"), out);
        String after = out.substring(out.lastIndexOf("[screen] NpcTradeScreen"));
        // 60 - 25 = 35 shards remain, and stock falls from 2 to 1.
        assertTrue(after.contains("text Gate Shards: 35") && after.contains("text Stock 1/2"), out);
        assertTrue(out.contains("[inv] 0: 35 torvalia:gate_shard") && out.contains("[inv] 1: 1 torvalia:respec_token"), out);
    }

    @Test
    void buyingChecksDistanceAndDailyStockAndTheScholarSellsScrolls(@TempDir Path dir) {
        // The first buy, from 20 blocks away, is refused; two buys back at spawn spend 50 of 60
        // shards and empty the day's stock. The scholar, spawned second, has id 4.
        String out = HostRun.run(dir, "close", "/torvalia npc spawn broker", "/give torvalia:gate_shard 60",
                "interact 3", "/tp 20 64 0.5", "click Buy", "/tp 0.5 64 0.5", "click Buy", "click Buy", "screen",
                "/torvalia npc spawn scholar", "interact 4", "screen");

        assertTrue(out.contains("[overlay Player] You are too far away."), out);
        String broker = out.substring(out.lastIndexOf("[screen] NpcTradeScreen: Skill Broker"));
        // Two sold today: the offer is out of stock and its button greyed out, though 10 shards are left.
        assertTrue(broker.contains("[screen] button [Buy] (inactive)\n") && broker.contains("text Stock 0/2"), out);
        String scholar = out.substring(out.lastIndexOf("[screen] NpcTradeScreen: Scholar"));
        assertTrue(scholar.contains("text Info Scroll") && scholar.contains("text Tome of Intellect"), out);
    }
}
