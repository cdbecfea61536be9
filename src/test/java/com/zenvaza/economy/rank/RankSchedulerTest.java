/*
 * Sets up three subscriptions: two for the online buyer, one renewable and one not, and a
 * renewable one for a player who then leaves. The ranktest command is run on each, and the test
 * waits for the scheduler's pass. The renewable one with funds is renewed and charged, and the
 * non-renewable one is removed. The offline player without funds loses the rank and is told at the
 * next join.
 */
package com.zenvaza.economy.rank;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.shop.ShopTestBase;

import net.minecraft.server.level.ServerPlayer;

class RankSchedulerTest extends ShopTestBase {

    @Test
    void dueSubscriptionsAreRenewedWhenPaidForAndRemovedOtherwise() throws InterruptedException {
        run("/ocsadmin add 700");
        buy(dev, VIP, true);
        buy(dev, MVP, false);
        run("join Bob");
        run("/ocsadmin give Bob 300");
        buy(host.player("Bob"), VIP, true);
        run("leave Bob");
        for (String s : List.of("Dev vip", "Dev mvp", "Bob vip")) run("/ocsadmin ranktest " + s + " 1");

        // The scheduler posts its pass to the server thread every 15 s of real time.
        int mark = host.output.size();
        long end = System.currentTimeMillis() + 25_000;
        // Stops at the first expiry line or after 25 s, one 15 s scheduler period plus margin;
        // ticking lets the pass posted to the server thread run.
        while (host.output.stream().skip(mark).noneMatch(l -> l.contains("expired")) && System.currentTimeMillis() < end) {
            host.tick();
            Thread.sleep(50);
        }
        List<String> out = new ArrayList<>(host.output.subList(mark, host.output.size()));
        assertPrinted(out, "[chat Dev] [OCS] Your rank vip was renewed.");
        assertPrinted(out, "[chat Dev] [OCS] Your rank mvp has expired (auto-renewal off).");
        // Zero shows the VIP renewal was charged from what was left after both purchases.
        assertEquals(0, balance(dev));
        assertTrue(FtbRanksIntegration.hasRank(dev, "vip"));
        assertFalse(FtbRanksIntegration.hasRank(dev, "mvp"));
        assertPrinted(run("join Bob"), "[chat Bob] [OCS] Your rank vip could not be renewed: not enough OCS.");
        ServerPlayer bob = host.player("Bob");
        assertFalse(FtbRanksIntegration.hasRank(bob, "vip"));
    }
}
