/*
 * Declares the mod's two blocks through a deferred register keyed by the mod id, so each block
 * object is built only when the register supplies it during registration.
 */
package com.zenvaza.economy.block;

import com.zenvaza.economy.ZenvazaEconomyMod;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ZenvazaEconomyMod.MOD_ID);

    /**
     * The shop block copies iron block properties, then swaps in the amethyst sound and sets
     * hardness 3.0 and blast resistance 6.0.
     */
    public static final DeferredBlock<Block> ZENVAZA_BLOCK = BLOCKS.register("zenvaza_block", () -> new ZenvazaShopBlock(
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                    .sound(SoundType.AMETHYST)
                    .strength(3.0f, 6.0f)
    ));

    /**
     * The admin block starts from obsidian properties with hardness 5.0 and blast resistance
     * 1200.0.
     */
    public static final DeferredBlock<Block> ZENVAZA_ADMIN_BLOCK = BLOCKS.register("zenvaza_admin_block", () -> new ZenvazaAdminBlock(
            BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                    .sound(SoundType.STONE)
                    .strength(5.0f, 1200.0f)
    ));
}
