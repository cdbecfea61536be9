/*
 * Runs deaths with the Corpse mod reported as loaded. A second player then opens the dead player's
 * corpse and takes slots, to show that protected purchased stacks stay in the corpse or go back to
 * it, while ordinary items move freely. Each test starts with the corpse flag set and a second
 * player joined. The flag is cleared afterwards so later tests see the mod as absent. The helpers
 * fund a player and buy shop entry 0 over the network route, read one corpse slot, and list a
 * player's non-empty stacks.
 */
package com.zenvaza.economy.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.network.payloads.ShopBuyPayload;

import de.maxhenkel.corpse.entities.CorpseEntity;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.NetworkRouter;

/** Death with the Corpse mod: everything goes into the corpse; a looter cannot keep another player's purchased stacks. */
class CorpseLootTest extends HostTestBase {
    /**
     * The action-bar text the looter sees each time a take is refused; tests match it exactly,
     * including the player prefix.
     */
    private static final String WARNING = "[actionbar Bob] [OCS] You cannot take the purchased items of another player.";

    @BeforeEach
    void loadCorpse() {
        // Setting the flag before anyone dies makes the corpse handling active for the whole test;
        // unloadCorpse resets it so it does not leak into other tests.
        ModList.get().setLoaded("corpse", true);
        run("join Bob");
    }

    @AfterEach
    void unloadCorpse() {
        ModList.get().setLoaded("corpse", false);
    }

    /**
     * Gives the named player 100 OCS and sends a buy request for entry 0, then ticks once so the
     * server handles the payload before the player is returned.
     */
    private ServerPlayer buyDiamond(String name) {
        run("/ocsadmin give " + name + " 100");
        NetworkRouter.toServer(host.player(name), new ShopBuyPayload(0, false));
        host.tick();
        return host.player(name);
    }

    private ItemStack corpseSlot(int slot) {
        // Takes the first corpse entity in the overworld; each test causes one death, so there is
        // a single corpse, and orElseThrow fails the test if none spawned.
        CorpseEntity corpse = (CorpseEntity) host.server.overworld().getAllEntities().stream().filter(CorpseEntity.class::isInstance).findFirst().orElseThrow();
        return corpse.getDeath().getMainInventory().get(slot);
    }

    private List<ItemStack> held(String name) {
        Inventory inv = host.player(name).getInventory();
        List<ItemStack> out = new ArrayList<>();
        // Walks every container slot, armour and offhand included, and keeps only non-empty stacks
        // so the list shows just what is held.
        for (int i = 0; i < inv.getContainerSize(); i++) if (!inv.getItem(i).isEmpty()) out.add(inv.getItem(i));
        return out;
    }

    @Test
    void looterCannotKeepPurchasedStackButKeepsOrdinaryItems() {
        // The purchase lands in slot 0 and the dirt in slot 1, which is the corpse slot order the
        // take commands rely on.
        buyDiamond("Dev").addItem(new ItemStack(Items.DIRT, 5));
        List<String> death = run("die");
        assertPrinted(death, "Dev's corpse at 0 0 0 holds 0: 1 Diamond {Protected item (kept on death)}, 1: 5 Dirt");
        assertPrinted(death, "Dev respawned holding nothing");
        run("corpse Bob open Dev");
        assertPrinted(run("corpse Bob take 0"), WARNING);
        run("corpse Bob take 1");
        run("corpse Bob close");
        // The refused take left the diamond in the corpse, still carrying its mark after the menu
        // closed.
        assertTrue(PurchasedItemProtection.isMarked(corpseSlot(0)));
        assertEquals("[5 minecraft:dirt]", held("Bob").toString());
    }

    @Test
    void looterKeepsPurchasedStackHeldBeforeOpening() {
        buyDiamond("Dev");
        // Copied before the death so it can be compared after the take, when the same slot may
        // have changed.
        ItemStack own = buyDiamond("Bob").getInventory().getItem(0).copy();
        run("die");
        run("corpse Bob open Dev");
        assertPrinted(run("corpse Bob take 0"), WARNING);
        run("corpse Bob close");
        assertEquals(1, held("Bob").size());
        // Only the stack held before opening remains, and the corpse still holds its one diamond,
        // so the taken diamond went back.
        assertTrue(ItemStack.matches(own, held("Bob").get(0)));
        assertEquals(1, corpseSlot(0).getCount());
    }

    @Test
    void ownerTakesEverythingFromOwnCorpse() {
        buyDiamond("Dev").addItem(new ItemStack(Items.DIRT, 5));
        run("die");
        run("corpse Dev open Dev");
        List<String> out = new ArrayList<>(run("corpse Dev take 0"));
        out.addAll(run("corpse Dev take 1"));
        out.addAll(run("corpse Dev close"));
        // Not a single action-bar line means the owner was never refused.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[actionbar")), out::toString);
        assertEquals(2, held("Dev").size());
        assertTrue(PurchasedItemProtection.isMarked(held("Dev").get(0)));
    }

    /** Of one protected stack split 2 (Dev) and 1 (Bob), Bob may keep only the 1 he held when he opened the corpse. */
    @Test
    void allowanceCountsPartOfSameStackAlreadyHeld() {
        ItemStack stack = new ItemStack(Items.DIAMOND, 3);
        // Marking before splitting gives both halves the same protection data, because split
        // copies the components, so the corpse part and the looter's part count as one stack.
        PurchasedItemProtection.mark(stack, host.player("Dev").getUUID());
        host.player("Dev").addItem(stack.split(2));
        host.player("Bob").addItem(stack);
        run("die");
        run("corpse Bob open Dev");
        run("corpse Bob take 0"); // merges into Bob's stack: 3 held, 1 allowed
        // The allowance is what the looter held at opening, so of the 3 after merging, 1 stays and
        // 2 go back to the corpse.
        assertEquals(1, held("Bob").get(0).getCount());
        assertEquals(2, corpseSlot(0).getCount());
    }

    @Test
    void carriedStackGoesBackToCorpse() {
        buyDiamond("Dev");
        run("die");
        run("corpse Bob open Dev");
        // With the cursor option the stack is picked onto the menu cursor instead of the
        // inventory, and the refusal has to clear the cursor as well.
        assertPrinted(run("corpse Bob take 0 cursor"), WARNING);
        assertTrue(host.player("Bob").containerMenu.getCarried().isEmpty());
        assertTrue(PurchasedItemProtection.isMarked(corpseSlot(0)));
    }

    /** Stacks marked only by the lore line (no protection id) are matched by item and components. */
    @Test
    void legacyLoreOnlyStacksAreCountedByItemAndComponents() {
        ItemStack legacy = new ItemStack(Items.DIAMOND, 3);
        // Only the lore line is set and mark is never called, so the stack has no protection id
        // and must be matched by item and components.
        legacy.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable("tooltip.zenvaza_economy.keep_item"))));
        host.player("Dev").addItem(legacy.split(2));
        host.player("Bob").addItem(legacy);
        run("die");
        run("corpse Bob open Dev");
        run("corpse Bob take 0");
        // This is the same 2 and 1 split as the marked case: 1 is allowed and 2 go back.
        assertEquals(1, held("Bob").get(0).getCount());
        assertEquals(2, corpseSlot(0).getCount());
    }
}
