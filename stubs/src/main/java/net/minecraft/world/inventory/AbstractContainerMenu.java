// Stand-in for Minecraft's AbstractContainerMenu: an open container screen's server side, holding the cursor (carried) stack.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private ItemStack carried = ItemStack.EMPTY;

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { this.carried = stack == null ? ItemStack.EMPTY : stack; }

    /** There is no remote screen to update. */
    public void broadcastChanges() { }

    /** The menu closed: the carried stack goes back to the player (or is dropped). */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.addItem(carried)) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }
}
