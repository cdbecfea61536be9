// Stand-in for Minecraft's Blocks: the vanilla blocks the mod copies properties from (and the host can place), registered under minecraft: ids.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class Blocks {
    private static final Map<String, Block> VANILLA = new LinkedHashMap<>();
    public static final Block AIR = block("air");
    public static final Block STONE = block("stone");
    public static final Block DIRT = block("dirt");
    public static final Block COBBLESTONE = block("cobblestone");
    public static final Block OAK_LOG = block("oak_log");
    public static final Block IRON_BLOCK = block("iron_block");
    public static final Block GOLD_BLOCK = block("gold_block");
    public static final Block DIAMOND_BLOCK = block("diamond_block");
    public static final Block OBSIDIAN = block("obsidian");
    public static final Block CHEST = block("chest");
    public static final Block COMMAND_BLOCK = block("command_block");
    public static final Block TORCH = block("torch");

    private Blocks() {
    }

    private static Block block(String id) {
        // Each block is a plain Block with default properties, so the chest, torch and command
        // block lack the behaviour of their vanilla classes.
        Block block = new Block(Properties.of());
        VANILLA.put(id, block);
        return block;
    }

    /** Called once by BuiltInRegistries' static initializer. */
    public static void bootstrap() {
        VANILLA.forEach((id, block) -> BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), block));
    }
}
