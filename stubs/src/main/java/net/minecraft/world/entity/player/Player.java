// Stand-in for Minecraft's Player: a named living entity with an inventory, open menus, chat output and a permission level.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public String getScoreboardName() { return gameProfile.getName(); }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public Inventory getInventory() { return inventory; }

    /** Puts the stack into the inventory; false (with the rest left in the stack) when it did not all fit. */
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** Throws the stack into the level at the player's position; returns the item entity, or null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack.copy());
        if (level() != null) level().addFreshEntity(entity);
        return entity;
    }

    @Override
    public ItemStack getMainHandItem() { return inventory.getSelected(); }

    @Override
    public ItemStack getOffhandItem() { return inventory.offhand.get(0); }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /** Right-clicks an entity with the item in hand: the entity reacts first, then the item. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        InteractionResult result = target.interact(this, hand);
        if (result.consumesAction()) return result;
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            return stack.getItem().interactLivingEntity(stack, this, living, hand);
        }
        return InteractionResult.PASS;
    }

    /** Closes the open menu as the server does: removed (the carried stack goes back), PlayerContainerEvent.Close, then the inventory menu. */
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        menu.removed(this);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
        containerMenu = inventoryMenu;
    }

    public int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[chat " + gameProfile.getName() + "] " + message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) System.out.println("[actionbar " + gameProfile.getName() + "] " + message.getString());
        else sendSystemMessage(message);
    }
}
