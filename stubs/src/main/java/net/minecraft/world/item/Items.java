// Stand-in for Minecraft's Items: the vanilla items the mod and the host name, registered under minecraft: ids.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private static final Map<String, Item> VANILLA = new LinkedHashMap<>();
    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE);
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG);
    public static final Item IRON_BLOCK = block("iron_block", Blocks.IRON_BLOCK);
    public static final Item GOLD_BLOCK = block("gold_block", Blocks.GOLD_BLOCK);
    public static final Item DIAMOND_BLOCK = block("diamond_block", Blocks.DIAMOND_BLOCK);
    public static final Item OBSIDIAN = block("obsidian", Blocks.OBSIDIAN);
    public static final Item CHEST = block("chest", Blocks.CHEST);
    public static final Item COMMAND_BLOCK = block("command_block", Blocks.COMMAND_BLOCK);
    public static final Item TORCH = block("torch", Blocks.TORCH);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item EMERALD = item("emerald", 64);
    public static final Item GOLD_INGOT = item("gold_ingot", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item COAL = item("coal", 64);
    public static final Item APPLE = item("apple", 64);
    public static final Item BREAD = item("bread", 64);
    public static final Item GOLDEN_APPLE = item("golden_apple", 64);
    public static final Item ENDER_PEARL = item("ender_pearl", 16);
    public static final Item MAP = item("map", 64);
    public static final Item NAME_TAG = item("name_tag", 64);
    /**
     * Here this is a plain Item, but in vanilla the player head is a block item that places a head
     * block.
     */
    public static final Item PLAYER_HEAD = item("player_head", 64);
    public static final Item DIAMOND_SWORD = item("diamond_sword", 1);
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", 1);
    public static final Item ELYTRA = item("elytra", 1);

    private Items() {
    }

    private static Item item(String id, int maxStack) {
        Item item = new Item(new Item.Properties().stacksTo(maxStack));
        VANILLA.put(id, item);
        return item;
    }

    private static Item block(String id, Block block) {
        Item item = new BlockItem(block, new Item.Properties());
        VANILLA.put(id, item);
        return item;
    }

    /** Called once by BuiltInRegistries' static initializer. */
    public static void bootstrap() {
        // Items are registered only when this runs, while in vanilla each field initializer
        // registers its item as the class loads.
        VANILLA.forEach((id, item) -> BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), item));
    }
}
