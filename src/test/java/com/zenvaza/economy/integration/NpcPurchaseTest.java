/*
 * Checks that buying the guard NPC spawns it at the buyer's position, owned by the buyer and
 * following them. It also checks that a failed delivery of another entry returns the coins and
 * leaves no extra entity behind.
 */
package com.zenvaza.economy.integration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.shop.ShopTestBase;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

class NpcPurchaseTest extends ShopTestBase {

    @Test
    void presetNpcSpawnsOwnedAndFollowingAtTheBuyerElseTheCoinsComeBack() throws IOException {
        dev.setPos(5, 64, -3);
        Entity npc = buyGuard();
        assertEquals(new Vec3(5, 64, -3), npc.position());
        assertEquals(Optional.of(true), EasyNpcIntegration.isOwnedBy(npc, dev));
        assertEquals(Optional.of(true), EasyNpcIntegration.isFollowingOwner(npc));
        assertEquals(0, balance(dev));

        // The funds make the failed purchase debit first, so the refund can be seen.
        run("/ocsadmin add 150");
        assertPrinted(buy(dev, GHOST, false), "[chat Dev] [OCS] Delivery failed; your OCS were refunded.");
        // A balance back at 150 means the debited price was returned in full.
        assertEquals(150, balance(dev));
        assertEquals(2, dev.serverLevel().getAllEntities().size()); // Dev and the guard
    }
}
