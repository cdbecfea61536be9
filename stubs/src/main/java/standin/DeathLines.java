// Stand-in host part for Minecraft's death and respawn, the keepInventory game rule and the Corpse mod's screen, as console lines.
package standin;

import de.maxhenkel.corpse.Corpse;
import de.maxhenkel.corpse.Death;
import de.maxhenkel.corpse.entities.CorpseEntity;
import de.maxhenkel.corpse.gui.CorpseMenu;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.GameRules;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.NetworkRouter;

/**
 * {@code die [NAME]}, {@code gamerule keepInventory [true|false]}, and with --with-corpse
 * {@code corpse PLAYER open OWNER | take SLOT [cursor] | show | close}.
 */
public final class DeathLines {

    private DeathLines() {
    }

    public static void install() {
        GameHost.LINES.put("die", (host, rest) -> die(host, rest.isEmpty() ? host.localName : rest));
        GameHost.LINES.put("gamerule", DeathLines::gamerule);
        GameHost.LINES.put("corpse", DeathLines::corpse);
        Corpse.register();
    }

    /** Death as in the game: LivingDeathEvent, the inventory turned into drops (LivingDropsEvent), respawn with Clone(wasDeath). */
    static List<String> die(GameHost host, String name) {
        ServerPlayer old = host.player(name);
        if (old == null) return List.of("[host] no online player " + name);
        List<String> out = new ArrayList<>();
        if (old.containerMenu != old.inventoryMenu) old.closeContainer();
        old.setHealth(0);
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(old)).isCanceled()) {
            old.setHealth(old.getMaxHealth());
            return List.of("[host] the death of " + name + " was cancelled");
        }
        List<ItemEntity> drops = new ArrayList<>();
        if (!old.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            // Each stack becomes one ItemEntity at the player's exact position. Minecraft first
            // destroys Curse of Vanishing items and throws the rest out with a random spread.
            for (ItemStack s : old.getInventory().removeAllItems()) drops.add(new ItemEntity(old.level(), old.getX(), old.getY(), old.getZ(), s));
        }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(old, drops)).isCanceled()) drops.forEach(old.level()::addFreshEntity);
        else drops.clear();
        out.add("[host] " + name + " died; dropped into the level: " + describe(drops.stream().map(ItemEntity::getItem).toList()));
        for (Entity e : old.level().getAllEntities()) {
            if (e instanceof CorpseEntity c && c.getDeath().getPlayerUUID().equals(old.getUUID())) out.add("[host] " + contents(c));
        }
        ServerPlayer fresh = host.server.getPlayerList().respawn(old, false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, true));
        if (NetworkRouter.localPlayer == old) NetworkRouter.localPlayer = fresh;
        List<ItemStack> held = new ArrayList<>();
        for (int i = 0; i < fresh.getInventory().getContainerSize(); i++) held.add(fresh.getInventory().getItem(i));
        out.add("[host] " + name + " respawned holding " + numbered(held));
        return out;
    }

    static List<String> gamerule(GameHost host, String rest) {
        String[] p = rest.split(" +");
        if (!p[0].equals("keepInventory") || p.length > 2 || (p.length == 2 && !p[1].matches("true|false"))) {
            return List.of("[host] usage: gamerule keepInventory [true|false]");
        }
        GameRules.BooleanValue rule = host.server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY);
        if (p.length == 2) rule.set(Boolean.parseBoolean(p[1]));
        return List.of("[host] keepInventory = " + rule.get());
    }

    static List<String> corpse(GameHost host, String rest) {
        String[] p = rest.split(" +");
        String usage = "[host] usage: corpse PLAYER open OWNER | take SLOT [cursor] | show | close";
        if (!ModList.get().isLoaded("corpse")) return List.of("[host] the Corpse mod is not loaded (start with --with-corpse)");
        ServerPlayer player = p.length >= 2 ? host.player(p[0]) : null;
        if (player == null) return List.of(p.length < 2 ? usage : "[host] no online player " + p[0]);
        CorpseMenu menu = player.containerMenu instanceof CorpseMenu m ? m : null;
        switch (p[1]) {
            case "open" -> {
                if (p.length != 3) return List.of(usage);
                CorpseEntity found = null;
                for (Entity e : player.level().getAllEntities()) {
                    if (e instanceof CorpseEntity c && c.getDeath().getPlayerName().equalsIgnoreCase(p[2])) found = c;
                }
                if (found == null) return List.of("[host] no corpse of " + p[2]);
                if (player.containerMenu != player.inventoryMenu) player.closeContainer();
                // Unlike ServerPlayer.openMenu, this assigns no container id and sends nothing to
                // the client; it only swaps the menu and posts the Open event.
                player.containerMenu = new CorpseMenu(found);
                NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, player.containerMenu));
                return List.of("[host] " + p[0] + " opened " + contents(found));
            }
            case "take" -> {
                if (menu == null) return List.of("[host] " + p[0] + " has no corpse open");
                int slot;
                try {
                    slot = Integer.parseInt(p.length > 2 ? p[2] : "");
                } catch (NumberFormatException e) {
                    return List.of(usage);
                }
                ItemStack stack = menu.getSlotItem(slot);
                if (stack.isEmpty()) return List.of("[host] slot " + slot + " of the corpse is empty");
                boolean cursor = p.length > 3 && p[3].equals("cursor");
                if (cursor && !menu.getCarried().isEmpty()) return List.of("[host] the cursor already holds " + describe(List.of(menu.getCarried())));
                String what;
                if (cursor) {
                    what = describe(List.of(stack));
                    menu.setCarried(stack);
                    menu.setSlotItem(slot, ItemStack.EMPTY);
                } else {
                    ItemStack moved = stack.copy();
                    player.getInventory().add(stack); // what does not fit stays in the slot
                    moved.shrink(stack.getCount());
                    what = describe(List.of(moved));
                    if (stack.isEmpty()) menu.setSlotItem(slot, ItemStack.EMPTY);
                }
                return List.of("[host] " + p[0] + " took " + what + " from slot " + slot + (cursor ? " onto the cursor" : ""));
            }
            case "show" -> {
                if (menu == null) return List.of("[host] " + p[0] + " has no corpse open");
                return List.of("[host] " + contents(menu.getCorpse()), "[host] cursor: " + describe(List.of(menu.getCarried())));
            }
            case "close" -> {
                if (menu == null) return List.of("[host] " + p[0] + " has no corpse open");
                player.closeContainer();
                return List.of("[host] " + p[0] + " closed the corpse");
            }
            default -> {
                return List.of(usage);
            }
        }
    }

    private static String contents(CorpseEntity corpse) {
        Death d = corpse.getDeath();
        return d.getPlayerName() + "'s corpse at " + corpse.blockPosition() + " holds " + numbered(d.lists().stream().flatMap(List::stream).toList());
    }

    /** "0: 5 Dirt, 40: 1 Diamond {lore}" for the non-empty slots, or "nothing". */
    private static String numbered(List<ItemStack> slots) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) if (!slots.get(i).isEmpty()) parts.add(i + ": " + describe(List.of(slots.get(i))));
        return parts.isEmpty() ? "nothing" : String.join(", ", parts);
    }

    /** "2 Diamond {lore lines}, 5 Dirt", or "nothing". */
    static String describe(List<ItemStack> stacks) {
        List<String> parts = new ArrayList<>();
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            ItemLore lore = s.get(DataComponents.LORE);
            parts.add(s.getCount() + " " + s.getHoverName().getString()
                    + (lore == null ? "" : " {" + String.join("; ", lore.lines().stream().map(Component::getString).toList()) + "}"));
        }
        return parts.isEmpty() ? "nothing" : String.join(", ", parts);
    }
}
