// Stand-in for Minecraft's BlockBehaviour: block properties and the overridable right-click behaviour.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties.copy(); }

    public Properties properties() { return properties; }

    /** Right-click with an empty hand (or an item that did not act); reached through BlockState.useWithoutItem. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.STONE;
        boolean requiresCorrectToolForDrops;

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) { return block.properties.copy(); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0f, explosionResistance);
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }

        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public SoundType soundType() { return soundType; }
        public boolean requiresCorrectTool() { return requiresCorrectToolForDrops; }

        Properties copy() {
            Properties p = new Properties();
            p.destroyTime = destroyTime;
            p.explosionResistance = explosionResistance;
            p.soundType = soundType;
            p.requiresCorrectToolForDrops = requiresCorrectToolForDrops;
            return p;
        }
    }
}
