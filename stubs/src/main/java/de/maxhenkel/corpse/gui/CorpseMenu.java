// Stand-in for the Corpse mod's corpse menu: the server side of an open corpse screen.
package de.maxhenkel.corpse.gui;

import de.maxhenkel.corpse.entities.CorpseEntity;
import java.util.List;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class CorpseMenu extends AbstractContainerMenu {
    private final CorpseEntity corpse;

    public CorpseMenu(CorpseEntity corpse) { this.corpse = corpse; }

    public CorpseEntity getCorpse() { return corpse; }

    /** The corpse's slot (main, armour, off-hand, then additional items), or EMPTY past the end. */
    public ItemStack getSlotItem(int slot) {
        for (List<ItemStack> list : corpse.getDeath().lists()) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void setSlotItem(int slot, ItemStack stack) {
        for (List<ItemStack> list : corpse.getDeath().lists()) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }
}
