/*
 * Covers deaths with the Corpse mod absent: ordinary items drop into the level and protected
 * purchased stacks are given back on respawn. The helper places dirt in the first slot before
 * buying, so the diamond lands in slot 1 and the printed slot positions can be checked. One test
 * adds a late death listener to show that marked stacks that only reach the drop list are brought
 * back too.
 */
package com.zenvaza.economy.item;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.network.payloads.ShopBuyPayload;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.NetworkRouter;

/** Death without the Corpse mod: purchased stacks come back after respawn. */
class DeathTest extends HostTestBase {

    /** Buys the default shop's diamond (entry 0) with 5 dirt already in the first slot. */
    private ItemStack buyDiamondAfterDirt() {
        host.player("Dev").addItem(new ItemStack(Items.DIRT, 5));
        run("/ocsadmin add 100");
        NetworkRouter.toServer(host.player("Dev"), new ShopBuyPayload(0, false));
        host.tick();
        // Slot 1, because the dirt already took slot 0.
        return host.player("Dev").getInventory().getItem(1);
    }

    @Test
    void purchasedStackComesBackWhileOrdinaryItemsDrop() {
        buyDiamondAfterDirt();
        List<String> out = run("die");
        assertPrinted(out, "[host] Dev died; dropped into the level: 5 Dirt");
        assertPrinted(out, "[host] Dev respawned holding 0: 1 Diamond {Protected item (kept on death)}");
    }

    @Test
    void keepInventoryMovesNothing() {
        run("gamerule keepInventory true");
        // A copy of the diamond goes into the offhand and slot 1 is then emptied, so the only
        // protected stack sits in slot 40, the offhand index shown in the output.
        host.player("Dev").setItemInHand(InteractionHand.OFF_HAND, buyDiamondAfterDirt().copy());
        host.player("Dev").getInventory().setItem(1, ItemStack.EMPTY);
        List<String> out = run("die");
        // With keepInventory nothing drops, and the offhand diamond must stay in slot 40 rather
        // than be moved to a regular slot.
        assertPrinted(out, "dropped into the level: nothing");
        assertPrinted(out, "respawned holding 0: 5 Dirt, 40: 1 Diamond {Protected item (kept on death)}");
    }

    @Test
    void markedStacksFromSlotsAndFromTheDropListAllComeBack() {
        buyDiamondAfterDirt();
        // A marked stack that reaches the inventory after the death pass ends up in the drop list.
        Consumer<LivingDeathEvent> late = event -> {
            ItemStack apple = new ItemStack(Items.APPLE);
            PurchasedItemProtection.mark(apple);
            host.player("Dev").addItem(apple);
        };
        // LOWEST priority makes this listener run after higher-priority death listeners, so the
        // apple arrives after the slots were already handled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, late);
        List<String> out;
        try {
            out = run("die");
        } finally {
            // Unregistering in finally stops the listener from firing on later deaths even when
            // run throws.
            NeoForge.EVENT_BUS.unregister(late);
        }
        assertPrinted(out, "respawned holding 0: 1 Diamond {Protected item (kept on death)}, 1: 1 Apple {Protected item (kept on death)}");
    }
}
