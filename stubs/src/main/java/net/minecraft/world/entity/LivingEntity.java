// Stand-in for Minecraft's LivingEntity: an entity with health and items in its hands.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = getMaxHealth();
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    /**
     * This stub fixes max health at 20, while Minecraft reads it from the max-health attribute.
     */
    public float getMaxHealth() { return 20.0f; }
    public void setHealth(float health) { this.health = Math.max(0.0f, Math.min(health, getMaxHealth())); }
    public boolean isDeadOrDying() { return health <= 0.0f; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offHand; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }
}
