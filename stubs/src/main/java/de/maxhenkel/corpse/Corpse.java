// Stand-in for the Corpse mod's death handling: while the mod is loaded, a dead player's items go into a corpse where they died.
package de.maxhenkel.corpse;

import de.maxhenkel.corpse.entities.CorpseEntity;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class Corpse {
    private static final Map<UUID, Death> PENDING = new ConcurrentHashMap<>();
    private static boolean registered;

    private Corpse() {
    }

    /** Adds the listeners once; they act only while ModList reports "corpse" loaded. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, Corpse::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDropsEvent.class, Corpse::onDrops);
    }

    /** The inventory moves slot by slot into a death record (nothing when keepInventory is on). */
    private static void onDeath(LivingDeathEvent event) {
        if (!ModList.get().isLoaded("corpse") || !(event.getEntity() instanceof ServerPlayer player)
                || player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        Death death = new Death(player.getUUID(), player.getScoreboardName());
        Inventory inv = player.getInventory();
        List<List<ItemStack>> from = List.of(inv.items, inv.armor, inv.offhand), to = death.lists();
        for (int part = 0; part < from.size(); part++) {
            for (int i = 0; i < from.get(part).size(); i++) {
                to.get(part).set(i, from.get(part).get(i));
                from.get(part).set(i, ItemStack.EMPTY);
            }
        }
        PENDING.put(player.getUUID(), death);
    }

    /** Whatever else would drop joins the additional items; the corpse is placed where the player died. */
    private static void onDrops(LivingDropsEvent event) {
        Death death = event.getEntity() instanceof ServerPlayer p ? PENDING.remove(p.getUUID()) : null;
        if (death == null) return;
        for (ItemEntity drop : event.getDrops()) death.getAdditionalItems().add(drop.getItem());
        event.getDrops().clear();
        ServerPlayer player = (ServerPlayer) event.getEntity();
        CorpseEntity corpse = new CorpseEntity(player.level(), death);
        corpse.setPos(player.position());
        player.level().addFreshEntity(corpse);
    }
}
