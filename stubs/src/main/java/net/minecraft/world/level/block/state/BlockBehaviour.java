// Stand-in for Minecraft's BlockBehaviour: the overridable right-click behaviour; block properties are accepted and not kept.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected BlockBehaviour(Properties properties) { }

    /** Right-click with an empty hand (or an item that did not act); reached through BlockState.useWithoutItem. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) { return this; }

        public Properties sound(SoundType soundType) { return this; }
    }
}
