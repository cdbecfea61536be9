/*
 * Checks item entries: a paid purchase delivers a diamond stack that carries the keep flag and
 * lore, a one-time entry refuses a second buy, and a purchase that does not fit in the inventory
 * is dropped as a marked item entity.
 */
package com.zenvaza.economy.shop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.item.PurchasedItemProtection;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class ItemPurchaseTest extends ShopTestBase {

    @Test
    void protectedStackIsDeliveredOnlyWhenPaidAndOnlyOnce() {
        // This first attempt comes before any coins are added, so it must fail and leave the
        // inventory empty.
        assertPrinted(buy(dev, DIAMONDS, false), "[chat Dev] [OCS] Not enough OCS for this purchase.");
        assertTrue(dev.getInventory().isEmpty());
        run("/ocsadmin add 60");
        assertPrinted(buy(dev, DIAMONDS, false), "[chat Dev] [OCS] You bought 3 Diamonds.");
        ItemStack got = dev.getInventory().getItem(0);
        assertTrue(got.is(Items.DIAMOND) && got.getCount() == 3);
        assertTrue(got.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean("zenvaza_keep_item"));
        assertEquals("Protected item (kept on death)", got.get(DataComponents.LORE).lines().get(0).getString());
        assertPrinted(buy(dev, DIAMONDS, false), "[chat Dev] [OCS] You already bought this one-time entry.");
        // The 60 added minus the 50 price leaves 10, and the refused repeat takes nothing.
        assertEquals(10, balance(dev));
    }

    @Test
    void fullInventoryDropsThePurchaseAtThePlayer() {
        run("fill dirt");
        run("/ocsadmin add 50");
        buy(dev, DIAMONDS, false);
        // The stack must be found as a dropped ItemEntity in the player's level that still carries
        // the protection mark.
        assertTrue(dev.level().getAllEntities().stream().anyMatch(e -> e instanceof ItemEntity drop
                && drop.getItem().is(Items.DIAMOND) && PurchasedItemProtection.isMarked(drop.getItem())));
    }
}
