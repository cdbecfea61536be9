// Stand-in for the Corpse mod's death record: whose death it was and the item lists the corpse holds.
package de.maxhenkel.corpse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class Death {
    private final UUID playerUUID;
    private final String playerName;
    private final List<ItemStack> mainInventory = slots(Inventory.INVENTORY_SIZE), armorInventory = slots(4), offHandInventory = slots(1);
    private final List<ItemStack> additionalItems = new ArrayList<>();

    public Death(UUID playerUUID, String playerName) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
    }

    private static List<ItemStack> slots(int size) {
        ItemStack[] slots = new ItemStack[size];
        Arrays.fill(slots, ItemStack.EMPTY);
        return Arrays.asList(slots); // fixed size; only the additional list grows
    }

    public UUID getPlayerUUID() { return playerUUID; }
    public String getPlayerName() { return playerName; }
    public List<ItemStack> getMainInventory() { return mainInventory; }
    public List<ItemStack> getArmorInventory() { return armorInventory; }
    public List<ItemStack> getOffHandInventory() { return offHandInventory; }
    public List<ItemStack> getAdditionalItems() { return additionalItems; }

    /** The lists in screen order: slot 0-35 main, 36-39 armour, 40 off-hand, 41 on the additional items. */
    public List<List<ItemStack>> lists() { return List.of(mainInventory, armorInventory, offHandInventory, additionalItems); }
}
