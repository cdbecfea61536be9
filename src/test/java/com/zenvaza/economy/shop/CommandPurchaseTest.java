/*
 * Checks that a command entry runs its command for the buyer and refuses further purchases once
 * the per-player limit of two is reached.
 */
package com.zenvaza.economy.shop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

class CommandPurchaseTest extends ShopTestBase {

    @Test
    void commandRunsForTheBuyerAtLevel4UntilThePerPlayerLimit() {
        run("join Bob"); // not an op: /ocsadmin only runs because the shop runs it at level 4
        ServerPlayer bob = host.player("Bob");
        run("/ocsadmin give Bob 40");
        assertPrinted(buy(bob, CASHBACK, false), "[command] ocsadmin give Bob 7");
        buy(bob, CASHBACK, false);
        // 40 coins, minus the 20 price and plus the 7 cashback, twice, leaves 14.
        assertEquals(14, balance(bob));
        assertPrinted(buy(bob, CASHBACK, false), "[chat Bob] [OCS] You reached the purchase limit for this entry (2).");
        assertEquals(14, balance(bob));
    }
}
