/*
 * Declares the mod's three items through a deferred item register: two block items wrapping blocks
 * from ModBlocks, and a wand item that does not stack. Each supplier runs only at registration,
 * and ModCreativeTabs later reads these holders to fill its tab.
 */
package com.zenvaza.economy.item;

import com.zenvaza.economy.block.ModBlocks;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    /**
     * Every name registered here becomes zenvaza_economy:<name>.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("zenvaza_economy");

    /**
     * The supplier delays ModBlocks.ZENVAZA_BLOCK.get() until item registration, so the block must
     * already be registered by then.
     */
    public static final DeferredItem<BlockItem> ZENVAZA_BLOCK_ITEM = ITEMS.register(
            "zenvaza_block",
            () -> new BlockItem(ModBlocks.ZENVAZA_BLOCK.get(), new Item.Properties())
    );

    /**
     * This block item follows the same lazy pattern as the one above, so
     * ModBlocks.ZENVAZA_ADMIN_BLOCK must be registered before items are.
     */
    public static final DeferredItem<BlockItem> ZENVAZA_ADMIN_BLOCK_ITEM = ITEMS.register(
            "zenvaza_admin_block",
            () -> new BlockItem(ModBlocks.ZENVAZA_ADMIN_BLOCK.get(), new Item.Properties())
    );

    /**
     * The wand uses stacksTo(1), so each wand takes up its own inventory slot.
     */
    public static final DeferredItem<Item> NPC_FOLLOW_WAND = ITEMS.register(
            "npc_follow_wand",
            () -> new NpcFollowWandItem(new Item.Properties().stacksTo(1))
    );
}
