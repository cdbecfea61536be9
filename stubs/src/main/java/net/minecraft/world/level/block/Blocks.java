// Stand-in for Minecraft's Blocks: the vanilla blocks the mod copies properties from, registered under minecraft: ids.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class Blocks {
    private static final Map<String, Block> VANILLA = new LinkedHashMap<>();
    public static final Block AIR = block("air", Properties.of());
    public static final Block STONE = block("stone", Properties.of().strength(1.5f, 6.0f).requiresCorrectToolForDrops());
    public static final Block DIRT = block("dirt", Properties.of().strength(0.5f).sound(SoundType.GRAVEL));
    public static final Block COBBLESTONE = block("cobblestone", Properties.of().strength(2.0f, 6.0f).requiresCorrectToolForDrops());
    public static final Block OAK_LOG = block("oak_log", Properties.of().strength(2.0f).sound(SoundType.WOOD));
    public static final Block IRON_BLOCK = block("iron_block", Properties.of().strength(5.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops());
    public static final Block GOLD_BLOCK = block("gold_block", Properties.of().strength(3.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops());
    public static final Block DIAMOND_BLOCK = block("diamond_block", Properties.of().strength(5.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops());
    public static final Block OBSIDIAN = block("obsidian", Properties.of().strength(50.0f, 1200.0f).requiresCorrectToolForDrops());
    public static final Block CHEST = block("chest", Properties.of().strength(2.5f).sound(SoundType.WOOD));
    public static final Block COMMAND_BLOCK = block("command_block", Properties.of().strength(-1.0f, 3600000.0f).sound(SoundType.METAL));
    public static final Block TORCH = block("torch", Properties.of().sound(SoundType.WOOD));

    private Blocks() {
    }

    private static Block block(String id, Properties properties) {
        Block block = new Block(properties);
        VANILLA.put(id, block);
        return block;
    }

    /** Called once by BuiltInRegistries' static initializer. */
    public static void bootstrap() {
        VANILLA.forEach((id, block) -> BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), block));
    }
}
