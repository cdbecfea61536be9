// Stand-in for Minecraft's AbstractContainerMenu: an open container screen's server side, holding the cursor (carried) stack.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { this.carried = stack == null ? ItemStack.EMPTY : stack; }

    /** There is no remote screen to update; the state id counts the syncs. */
    public void broadcastChanges() { stateId++; }
    public int getStateId() { return stateId; }

    public boolean stillValid(Player player) { return true; }

    /** The menu closed: the carried stack goes back to the player (or is dropped). */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.addItem(carried)) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }
}
