// Stand-in for the player's hands in the world: console lines to hold items, right-click placed blocks and entities, and list inventories, entities and creative tabs; places the mod's blocks and hooks the FTB Ranks and FTB Chunks stand-ins to the server's life.
package standin;

import dev.ftb.mods.ftbchunks.FTBChunksCommands;
import dev.ftb.mods.ftbranks.api.FTBRanksAPI;
import dev.ftb.mods.ftbranks.api.RankManager;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Lines (a trailing "by NAME" acts as that online player instead of the local one):
 * {@code hold ITEM_ID [COUNT]}, {@code fill ITEM_ID}, {@code use BLOCK_ID} (e.g. zenvaza_block), {@code use entity UUID},
 * {@code inv [NAME]}, {@code entities}, {@code tabs}.
 */
public final class WorldLines {
    /** Where the mod's blocks stand in the overworld after each server start. */
    private static final Map<String, BlockPos> PLACED = Map.of(
            "zenvaza_economy:zenvaza_block", new BlockPos(2, 64, 0),
            "zenvaza_economy:zenvaza_admin_block", new BlockPos(-2, 64, 0));

    private WorldLines() {
    }

    public static void install() {
        GameHost.LINES.put("hold", (host, rest) -> hold(host, rest, false));
        GameHost.LINES.put("fill", (host, rest) -> hold(host, rest, true));
        GameHost.LINES.put("use", WorldLines::use);
        GameHost.LINES.put("inv", (host, rest) -> inventory(host, rest.isEmpty() ? host.localName : rest));
        GameHost.LINES.put("entities", (host, rest) -> entities(host.server));
        GameHost.LINES.put("tabs", (host, rest) -> tabs());
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ServerStartedEvent.class, e -> started(e.getServer()));
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class, e -> FTBRanksAPI.setManager(null));
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RegisterCommandsEvent.class, e -> FTBChunksCommands.register(e.getDispatcher()));
    }

    private static void started(MinecraftServer server) {
        PLACED.forEach((id, pos) -> {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
            if (block != null) server.overworld().setBlockAndUpdate(pos, block.defaultBlockState());
        });
        try {
            FTBRanksAPI.setManager(new RankManager(server.getWorldPath(LevelResource.ROOT)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Splits off a trailing "by NAME"; returns the words left and sets actor[0] (null when that player is not online). */
    private static List<String> words(GameHost host, String rest, ServerPlayer[] actor) {
        List<String> words = new ArrayList<>(Arrays.asList(rest.split("\\s+")));
        String name = host.localName;
        if (words.size() >= 2 && words.get(words.size() - 2).equals("by")) {
            name = words.remove(words.size() - 1);
            words.remove(words.size() - 1);
        }
        actor[0] = host.server == null ? null : host.player(name);
        return words;
    }

    /** hold: a stack in the main hand; fill: a full stack in every empty main inventory slot. */
    private static List<String> hold(GameHost host, String rest, boolean fill) {
        ServerPlayer[] actor = new ServerPlayer[1];
        List<String> w = words(host, rest, actor);
        if (actor[0] == null || w.get(0).isEmpty() || w.size() > (fill ? 1 : 2))
            return List.of("[host] usage: " + (fill ? "fill ITEM_ID" : "hold ITEM_ID [COUNT]") + " [by ONLINE_PLAYER]");
        Item item = BuiltInRegistries.ITEM.entrySet().stream().filter(e -> e.getKey().toString().equals(w.get(0)) || e.getKey().getPath().equals(w.get(0)))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        if (item == null || item == Items.AIR) return List.of("[host] unknown item " + w.get(0));
        int count;
        try {
            count = fill ? item.getDefaultMaxStackSize() : w.size() > 1 ? Integer.parseInt(w.get(1)) : 1;
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1 || count > item.getDefaultMaxStackSize()) return List.of("[host] count must be 1 to " + item.getDefaultMaxStackSize());
        ItemStack stack = new ItemStack(item, count);
        Inventory inv = actor[0].getInventory();
        if (!fill) actor[0].setItemInHand(InteractionHand.MAIN_HAND, stack);
        else for (int i = 0; i < inv.items.size(); i++) if (inv.items.get(i).isEmpty()) inv.setItem(i, stack.copy());
        return List.of("[host] " + actor[0].getScoreboardName() + (fill ? " has every empty slot filled with " : " holds ") + describe(stack));
    }

    private static List<String> use(GameHost host, String rest) {
        ServerPlayer[] actor = new ServerPlayer[1];
        List<String> w = words(host, rest, actor);
        ServerPlayer player = actor[0];
        if (player == null || w.get(0).isEmpty()) return List.of("[host] usage: use BLOCK_ID|entity UUID [by ONLINE_PLAYER]");
        ServerLevel level = player.serverLevel();
        String who = "[host] " + player.getScoreboardName() + " right-clicks ";
        if (w.get(0).equals("entity")) {
            Entity target = null;
            try {
                target = w.size() == 2 ? level.getEntity(UUID.fromString(w.get(1))) : null;
            } catch (IllegalArgumentException ignored) {
            }
            if (target == null) return List.of("[host] no entity " + (w.size() > 1 ? w.get(1) : "given"));
            ItemStack held = player.getMainHandItem();
            // The entity is looked up by UUID anywhere in the player's level and interacted with
            // directly, so the interaction range the game checks for a real click is not checked
            // here.
            return List.of(who + target.getType() + " " + target.getUUID() + " with " + (held.isEmpty() ? "an empty hand" : describe(held))
                    + ": " + player.interactOn(target, InteractionHand.MAIN_HAND));
        }
        // The block is found by searching the level's placed blocks for the given id, not by where
        // the player is looking, so reach and line of sight are never checked here, unlike a real
        // right-click in the game.
        for (Map.Entry<BlockPos, BlockState> placed : level.getPlacedBlocks().entrySet()) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(placed.getValue().getBlock());
            if (id != null && (id.toString().equals(w.get(0)) || id.getPath().equals(w.get(0)))) {
                BlockPos pos = placed.getKey();
                return List.of(who + id + " at " + pos + ": "
                        + placed.getValue().useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), pos)));
            }
        }
        return List.of("[host] no placed block " + w.get(0));
    }

    private static List<String> inventory(GameHost host, String name) {
        ServerPlayer player = host.server == null ? null : host.player(name);
        if (player == null) return List.of("[host] no online player " + name);
        List<String> out = new ArrayList<>();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty()) out.add("[inv " + name + "] " + i + (i == inv.selected ? " (held)" : "") + ": " + describe(stack));
        }
        if (out.isEmpty()) out.add("[inv " + name + "] empty");
        return out;
    }

    private static List<String> entities(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                Vec3 p = e.position();
                out.add(String.format(Locale.ROOT, "[entity] %s %s at %.1f %.1f %.1f \"%s\"%s %s", e.getType(), e.getUUID(), p.x, p.y, p.z,
                        e.getName().getString(), e instanceof ItemEntity item ? " " + describe(item.getItem()) : "", e.saveWithoutId(new CompoundTag())));
            }
        }
        return out;
    }

    private static List<String> tabs() {
        List<String> out = new ArrayList<>();
        BuiltInRegistries.CREATIVE_MODE_TAB.entrySet().forEach(tab -> out.add("[tab " + tab.getKey() + "] " + tab.getValue().getDisplayName().getString()
                + ": " + String.join(", ", tab.getValue().getDisplayItems().stream().map(s -> s.getItem().toString()).toList())));
        return out;
    }

    /** "COUNT ITEM_ID", then the custom name, custom data and lore lines when present. */
    static String describe(ItemStack stack) {
        StringBuilder s = new StringBuilder(stack.getCount() + " " + stack.getItem());
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        ItemLore lore = stack.get(DataComponents.LORE);
        if (name != null) s.append(" named \"").append(name.getString()).append('"');
        if (data != null) s.append(" custom_data=").append(data);
        if (lore != null) s.append(" lore=").append(lore.lines().stream().map(l -> '"' + l.getString() + '"').toList());
        return s.toString();
    }
}
