// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen, always present.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public final Player owner;

    public InventoryMenu(Player owner) {
        super(0);
        this.owner = owner;
    }
}
