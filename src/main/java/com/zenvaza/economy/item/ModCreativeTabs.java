/*
 * Registers one creative-mode tab in the zenvaza_economy namespace, titled by a translation key
 * and filled with the mod's three items from ModItems; the deferred register builds the tab only
 * when its supplier runs.
 */
package com.zenvaza.economy.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "zenvaza_economy");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ZENVAZA_TAB = CREATIVE_MODE_TABS.register(
            "zenvaza_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.zenvaza_economy.zenvaza_tab"))
                    .icon(() -> new ItemStack(ModItems.ZENVAZA_BLOCK_ITEM.get()))
                    .displayItems((parameters, output) -> {
                        // This lambda and the icon supplier run only when the tab's contents are
                        // built, after item registration, so get() on the item holders is valid
                        // here; the accept order sets the display order.
                        output.accept(ModItems.ZENVAZA_BLOCK_ITEM.get());
                        output.accept(ModItems.ZENVAZA_ADMIN_BLOCK_ITEM.get());
                        output.accept(ModItems.NPC_FOLLOW_WAND.get());
                    })
                    .build()
    );
}
