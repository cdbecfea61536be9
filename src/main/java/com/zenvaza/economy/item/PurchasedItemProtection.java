/*
 * Keeps purchased items that are marked as protected from being lost on death or taken from a
 * corpse by another player. Marking writes a flag, a random per-stack id and optionally an owner
 * UUID into the stack's custom data, and adds a lore line. When no mod with id corpse is loaded,
 * the death and drops handlers pull marked stacks into STORED_ITEMS, keyed by player UUID, and the
 * clone handler gives them back after respawn. When such a mod is loaded, opening someone else's
 * corpse menu starts a CorpseLootSession that snapshots the protected items the looter already
 * holds. The open, tick and close handlers then use reflection to move any protected items beyond
 * that snapshot back into the corpse.
 */
package com.zenvaza.economy.item;

import com.zenvaza.economy.ZenvazaEconomyMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PurchasedItemProtection {
    /**
     * Custom-data keys. KEEP_TAG flags the stack, KEEP_ID_TAG holds a random id that copies of the
     * stack carry along, and KEEP_OWNER_TAG holds the purchaser's UUID.
     */
    private static final String KEEP_TAG = "zenvaza_keep_item";
    private static final String KEEP_ID_TAG = "zenvaza_keep_item_id";
    private static final String KEEP_OWNER_TAG = "zenvaza_keep_item_owner";
    /**
     * Stacks held back from a death, keyed by player UUID. They stay here from the death or drops
     * event until the clone event after respawn removes them.
     */
    private static final Map<UUID, List<ItemStack>> STORED_ITEMS = new HashMap<>();
    /**
     * At most one active session per looting player's UUID. There is no entry while the player has
     * no foreign corpse menu open.
     */
    private static final Map<UUID, CorpseLootSession> CORPSE_LOOT_SESSIONS = new HashMap<>();

    private PurchasedItemProtection() {
    }

    /**
     * Marks the stack without an owner, so any existing KEEP_OWNER_TAG is left as it is.
     */
    public static void mark(ItemStack stack) {
        mark(stack, null);
    }

    public static void mark(ItemStack stack, UUID purchaserUuid) {
        if (stack.isEmpty()) {
            return;
        }

        // An existing id is kept, so marking a stack again still matches allowances captured
        // earlier. The owner is overwritten only when a UUID is given.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(KEEP_TAG, true);
            if (!tag.contains(KEEP_ID_TAG)) {
                tag.putString(KEEP_ID_TAG, UUID.randomUUID().toString());
            }
            if (purchaserUuid != null) {
                tag.putUUID(KEEP_OWNER_TAG, purchaserUuid);
            }
        });

        Component label = Component.translatable("tooltip.zenvaza_economy.keep_item")
                .withStyle(ChatFormatting.GRAY);

        ItemLore existingLore = stack.get(DataComponents.LORE);
        if (existingLore == null) {
            // With no lore yet, the label becomes the only line, used for both the plain and the
            // styled line lists.
            stack.set(DataComponents.LORE, new ItemLore(List.of(label), List.of(label)));
            return;
        }

        List<Component> lines = new ArrayList<>(existingLore.lines());
        // Lines are compared by their rendered text, so marking a stack twice never adds a second
        // label line.
        boolean alreadyPresent = lines.stream()
                .anyMatch(line -> line.getString().equals(label.getString()));
        if (!alreadyPresent) {
            lines.add(label);
            stack.set(DataComponents.LORE, new ItemLore(lines, lines));
        }
    }

    /**
     * A stack counts as marked if its custom-data flag is set. Failing that, it counts if a lore
     * line's component text contains the translation key, or if its rendered text contains one of
     * two fixed labels. An empty stack never counts as marked.
     */
    public static boolean isMarked(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.copyTag().getBoolean(KEEP_TAG)) {
            return true;
        }

        // Fallback for stacks that only carry the protection lore line
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            for (Component line : lore.lines()) {
                if (line.toString().contains("tooltip.zenvaza_economy.keep_item")
                        || line.getString().contains("Protected item")
                        || line.getString().contains("Objet protégé")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for an empty stack, missing custom data, a missing id key or a blank value. The
     * loot checks treat a marked stack with a null id as a legacy item.
     */
    private static String getProtectionId(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        CompoundTag tag = data.copyTag();
        if (!tag.contains(KEEP_ID_TAG)) {
            return null;
        }
        String value = tag.getString(KEEP_ID_TAG);
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Any error thrown while asking the mod list is read as the mod not being loaded.
     */
    private static boolean isCorpseLoaded() {
        try {
            return ModList.get().isLoaded("corpse");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs at highest priority, and only when no corpse mod is loaded and keepInventory is off.
     * Each marked slot is copied into a list and then emptied, so the stack is not dropped with
     * the rest. The list replaces any earlier entry for the player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (isCorpseLoaded()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }

        List<ItemStack> keptStacks = new ArrayList<>();
        Inventory inventory = player.getInventory();

        // getContainerSize covers the main, armor and offhand slots, so marked items in any of
        // them are kept.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isMarked(stack)) {
                keptStacks.add(stack.copy());
                inventory.setItem(i, ItemStack.EMPTY);
            }
        }

        if (!keptStacks.isEmpty()) {
            STORED_ITEMS.put(player.getUUID(), keptStacks);
        }
    }

    /**
     * Catches marked stacks that still reach the drop list: their item entities are removed and
     * copies of their stacks are kept.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (isCorpseLoaded()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        List<ItemStack> keptStacks = new ArrayList<>();
        event.getDrops().removeIf(itemEntity -> {
            ItemStack stack = itemEntity.getItem();
            if (isMarked(stack)) {
                keptStacks.add(stack.copy());
                return true;
            }
            return false;
        });

        // Added to what onLivingDeath saved, so the stacks taken from inventory slots are kept too.
        if (!keptStacks.isEmpty()) {
            STORED_ITEMS.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>()).addAll(keptStacks);
        }
    }

    /**
     * Runs at lowest priority, so other clone handlers go first, and only for respawns after
     * death. The stored list is removed in one step, so it is handed back only once. Whatever
     * addItem cannot fit into the new inventory is dropped at the player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (isCorpseLoaded()) return;
        if (!event.isWasDeath()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        List<ItemStack> stored = STORED_ITEMS.remove(player.getUUID());
        if (stored == null || stored.isEmpty()) {
            return;
        }

        for (ItemStack item : stored) {
            if (!player.addItem(item)) {
                player.drop(item, false);
            }
        }

        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Runs on the server side only. A player opening their own corpse gets no session, and any
     * leftover session is cleared. For any other corpse, including one whose owner cannot be read,
     * the looter's current protected items become the allowance, and it is enforced at once.
     */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }

        AbstractContainerMenu menu = event.getContainer();
        Object corpse = getCorpseFromMenu(menu);
        if (corpse == null) {
            return;
        }

        UUID corpseOwner = getCorpseOwner(corpse);
        if (corpseOwner != null && corpseOwner.equals(player.getUUID())) {
            CORPSE_LOOT_SESSIONS.remove(player.getUUID());
            return;
        }

        if (corpseOwner == null) {
            ZenvazaEconomyMod.LOGGER.warn("Unable to resolve Corpse owner for menu {}; protected-item access will be denied.", menu.getClass().getName());
        }

        CORPSE_LOOT_SESSIONS.put(player.getUUID(), new CorpseLootSession(
                corpse,
                captureAllowedProtectionIds(player),
                captureAllowedLegacyItems(player)));
        enforceCorpseLootProtection(player);
    }

    /**
     * Enforces one more time before dropping the session, so protected items moved just before
     * closing are still checked.
     */
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }

        Object corpse = getCorpseFromMenu(event.getContainer());
        if (corpse == null) {
            return;
        }

        enforceCorpseLootProtection(player);
        CORPSE_LOOT_SESSIONS.remove(player.getUUID());
    }

    /**
     * Re-checks on every server tick while a session exists. The session ends once the open menu
     * is no longer a corpse menu. Switching to a different corpse either starts a new allowance
     * from what the player currently holds, or ends the session if the new corpse is the player's
     * own.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }

        CorpseLootSession session = CORPSE_LOOT_SESSIONS.get(player.getUUID());
        if (session == null) {
            return;
        }

        Object currentCorpse = getCorpseFromMenu(player.containerMenu);
        if (currentCorpse == null) {
            CORPSE_LOOT_SESSIONS.remove(player.getUUID());
            return;
        }
        if (!isSameCorpse(session.corpse, currentCorpse)) {
            UUID currentOwner = getCorpseOwner(currentCorpse);
            if (currentOwner != null && currentOwner.equals(player.getUUID())) {
                CORPSE_LOOT_SESSIONS.remove(player.getUUID());
                return;
            }
            CORPSE_LOOT_SESSIONS.put(player.getUUID(), new CorpseLootSession(
                    currentCorpse,
                    captureAllowedProtectionIds(player),
                    captureAllowedLegacyItems(player)));
            enforceCorpseLootProtection(player);
            return;
        }

        enforceCorpseLootProtection(player);
    }

    /**
     * Sums the counts of marked stacks per protection id across every inventory slot and the
     * cursor stack. Legacy stacks pass a null id to ProtectionAllowance.add.
     */
    private static Map<String, Integer> captureAllowedProtectionIds(ServerPlayer player) {
        Map<String, Integer> counts = new HashMap<>();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isMarked(stack)) {
                ProtectionAllowance.add(counts, getProtectionId(stack), stack.getCount());
            }
        }

        // The cursor stack is counted too, so an item being dragged when the snapshot is taken
        // stays allowed.
        ItemStack carried = player.containerMenu.getCarried();
        if (isMarked(carried)) {
            ProtectionAllowance.add(counts, getProtectionId(carried), carried.getCount());
        }

        return counts;
    }

    /**
     * Copies each marked stack that has no id, from both the inventory and the cursor. These
     * copies are later matched by item and components instead of by id.
     */
    private static List<ItemStack> captureAllowedLegacyItems(ServerPlayer player) {
        List<ItemStack> items = new ArrayList<>();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isMarked(stack) && getProtectionId(stack) == null) {
                items.add(stack.copy());
            }
        }

        ItemStack carried = player.containerMenu.getCarried();
        if (isMarked(carried) && getProtectionId(carried) == null) {
            items.add(carried.copy());
        }

        return items;
    }

    /**
     * Works on fresh copies of the session allowance, so each pass starts from the full snapshot.
     * Held stacks consume that allowance in slot order, and the cursor stack goes last.
     */
    private static void enforceCorpseLootProtection(ServerPlayer player) {
        CorpseLootSession session = CORPSE_LOOT_SESSIONS.get(player.getUUID());
        if (session == null) {
            return;
        }

        Map<String, Integer> remainingProtectionAllowed = new HashMap<>(session.allowedProtectionCounts);
        List<ItemStack> remainingLegacyAllowed = copyStacks(session.allowedLegacyItems);
        List<ItemStack> toReturn = new ArrayList<>();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!isMarked(stack)) {
                continue;
            }

            ItemStack removed = removeUnauthorizedPortion(stack, remainingProtectionAllowed, remainingLegacyAllowed);
            if (!removed.isEmpty()) {
                // removeUnauthorizedPortion shrinks the stack in place, so a slot left at zero is
                // replaced with the empty stack.
                if (stack.isEmpty()) {
                    inventory.setItem(i, ItemStack.EMPTY);
                }
                toReturn.add(removed);
            }
        }

        ItemStack carried = player.containerMenu.getCarried();
        if (isMarked(carried)) {
            ItemStack removed = removeUnauthorizedPortion(carried, remainingProtectionAllowed, remainingLegacyAllowed);
            if (!removed.isEmpty()) {
                toReturn.add(removed);
                // A cursor stack shrunk to zero is replaced with the empty stack in the same way.
                if (carried.isEmpty()) {
                    player.containerMenu.setCarried(ItemStack.EMPTY);
                }
            }
        }

        if (toReturn.isEmpty()) {
            return;
        }

        for (ItemStack stack : toReturn) {
            addBackToCorpse(session.corpse, stack);
        }

        // Marks the inventory as changed and syncs both the open menu and the player's own
        // inventory menu, so the client sees the removed items.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        player.inventoryMenu.broadcastChanges();

        // Warnings are limited to one per 10 game ticks. lastWarningTick starts at Long.MIN_VALUE,
        // so the first warning always shows.
        long now = player.level().getGameTime();
        if (now >= session.lastWarningTick + 10L) {
            player.displayClientMessage(Component.translatable("message.zenvaza_economy.keep_item.cannot_take"), true);
            session.lastWarningTick = now;
        }
    }

    /**
     * A stack with an id is limited by its id's remaining count; a legacy stack is limited by
     * matching legacy copies. The method returns a copy of the excess and leaves the allowed part
     * in the stack. Example: with 10 in the stack and 4 allowed, a copy of 6 is returned and the
     * stack drops to 4. With 0 allowed, the whole stack comes back and its count is set to 0.
     */
    private static ItemStack removeUnauthorizedPortion(ItemStack stack, Map<String, Integer> remainingProtectionAllowed, List<ItemStack> remainingLegacyAllowed) {
        String protectionId = getProtectionId(stack);
        if (protectionId != null) {
            int allowed = ProtectionAllowance.consume(remainingProtectionAllowed, protectionId, stack.getCount());
            if (allowed >= stack.getCount()) {
                return ItemStack.EMPTY;
            }
            ItemStack removed = stack.copyWithCount(stack.getCount() - allowed);
            stack.setCount(allowed);
            return removed;
        }

        int allowed = consumeLegacyAllowedCount(remainingLegacyAllowed, stack);
        if (allowed >= stack.getCount()) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = stack.copyWithCount(stack.getCount() - allowed);
        if (allowed <= 0) {
            stack.setCount(0);
        } else {
            stack.setCount(allowed);
        }
        return removed;
    }

    /**
     * Takes from each matching legacy copy in list order until the stack's count is covered. The
     * copies are shrunk, so later stacks cannot reuse the same allowance. Example: copies of 3 and
     * 5 against a stack of 6 take 3 and then 3, return 6, and leave the second copy at 2.
     */
    private static int consumeLegacyAllowedCount(List<ItemStack> remainingLegacyAllowed, ItemStack stack) {
        int remainingNeeded = stack.getCount();
        int allowed = 0;
        for (ItemStack allowedStack : remainingLegacyAllowed) {
            if (remainingNeeded <= 0) {
                break;
            }
            if (allowedStack.isEmpty() || !ItemStack.isSameItemSameComponents(allowedStack, stack)) {
                continue;
            }

            int consume = Math.min(remainingNeeded, allowedStack.getCount());
            remainingNeeded -= consume;
            allowed += consume;
            allowedStack.shrink(consume);
        }
        return allowed;
    }

    /**
     * Makes per-stack copies, so the shrinking in consumeLegacyAllowedCount never changes the
     * session snapshot.
     */
    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copies = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            copies.add(stack.copy());
        }
        return copies;
    }

    /**
     * Tries the death record's main, armor, off-hand and additional-item lists in that order. Any
     * part an earlier list took is already gone from the stack when the next list is tried. Only
     * the additional-item list may grow. Whatever still remains is handed to the drop below and
     * the stack is zeroed.
     */
    private static void addBackToCorpse(Object corpse, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        Object death = getDeath(corpse);
        if (death != null) {
            if (insertIntoDeathInventory(death, "getMainInventory", stack, false)) {
                return;
            }
            if (insertIntoDeathInventory(death, "getArmorInventory", stack, false)) {
                return;
            }
            if (insertIntoDeathInventory(death, "getOffHandInventory", stack, false)) {
                return;
            }
            if (insertIntoDeathInventory(death, "getAdditionalItems", stack, true)) {
                return;
            }
        }

        // No room left in the corpse: drop the stack at the corpse position
        if (corpse instanceof Entity entity && entity.level() instanceof ServerLevel level) {
            dropItemStack(level, entity.getX(), entity.getY(), entity.getZ(), stack.copy());
            stack.setCount(0);
        }
    }

    /**
     * Reads a list through a no-argument accessor and fills it in two passes. The first tops up
     * non-empty slots holding the same item and components, up to their max stack size. The second
     * puts the rest whole into the first empty slot. Example: a slot holding 60 of a 64-size item
     * and a stack of 10 takes 4, and the other 6 go to the first empty slot. Returns true only
     * when nothing is left over; a result that is not a list returns false.
     */
    private static boolean insertIntoDeathInventory(Object death, String accessorMethod, ItemStack stack, boolean allowAppend) {
        if (stack.isEmpty()) {
            return true;
        }

        Object value = invokeZeroArgMethod(death, accessorMethod);
        if (!(value instanceof List<?> rawList)) {
            return false;
        }

        @SuppressWarnings("unchecked")
        List<Object> items = (List<Object>) rawList;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            Object slotValue = items.get(i);
            if (!(slotValue instanceof ItemStack slotStack)) {
                continue;
            }
            if (slotStack.isEmpty() || !ItemStack.isSameItemSameComponents(slotStack, stack)) {
                continue;
            }

            int space = slotStack.getMaxStackSize() - slotStack.getCount();
            if (space <= 0) {
                continue;
            }

            int moved = Math.min(space, stack.getCount());
            slotStack.grow(moved);
            stack.shrink(moved);
        }

        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            Object slotValue = items.get(i);
            if (!(slotValue instanceof ItemStack slotStack)) {
                continue;
            }
            if (!slotStack.isEmpty()) {
                continue;
            }

            items.set(i, stack.copy());
            stack.setCount(0);
            return true;
        }

        // Appending comes last and is used only for lists that are allowed to grow.
        if (!stack.isEmpty() && allowAppend) {
            items.add(stack.copy());
            stack.setCount(0);
            return true;
        }

        return stack.isEmpty();
    }

    private static void dropItemStack(ServerLevel level, double x, double y, double z, ItemStack stack) {
        try {
            Containers.dropItemStack(level, x, y, z, stack);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The same object, or two entities with equal UUIDs, count as the same corpse. Any other pair
     * of distinct objects never does.
     */
    private static boolean isSameCorpse(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if (first instanceof Entity firstEntity && second instanceof Entity secondEntity) {
            return firstEntity.getUUID().equals(secondEntity.getUUID());
        }
        return false;
    }

    // The Corpse mod is an optional dependency, so its menus are accessed via reflection
    private static Object getCorpseFromMenu(AbstractContainerMenu menu) {
        // Only menus whose class lives in the corpse mod's gui package are handled. The corpse is
        // read through a getCorpse method, or else through a field named corpse found up the class
        // chain.
        if (menu == null || !menu.getClass().getName().startsWith("de.maxhenkel.corpse.gui.")) {
            return null;
        }

        Object corpse = invokeZeroArgMethod(menu, "getCorpse");
        if (corpse != null) {
            return corpse;
        }

        Field corpseField = findField(menu.getClass(), "corpse");
        if (corpseField == null) {
            return null;
        }

        try {
            corpseField.setAccessible(true);
            return corpseField.get(menu);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries the player-UUID and corpse-UUID accessors on the corpse, then the player UUID on its
     * death record. Null means no owner could be read, which the open handler treats as a foreign
     * corpse.
     */
    private static UUID getCorpseOwner(Object corpse) {
        UUID owner = invokeUuidMethod(corpse, "getPlayerUuid");
        if (owner != null) {
            return owner;
        }

        owner = invokeUuidMethod(corpse, "getCorpseUUID");
        if (owner != null) {
            return owner;
        }

        Object death = getDeath(corpse);
        if (death != null) {
            owner = invokeUuidMethod(death, "getPlayerUUID");
            if (owner != null) {
                return owner;
            }
        }

        return null;
    }

    /**
     * Reads the death record through getDeath, or else through a field named death. Returns null
     * when neither is found or readable.
     */
    private static Object getDeath(Object corpse) {
        Object death = invokeZeroArgMethod(corpse, "getDeath");
        if (death != null) {
            return death;
        }

        Field deathField = findField(corpse.getClass(), "death");
        if (deathField == null) {
            return null;
        }

        try {
            deathField.setAccessible(true);
            return deathField.get(corpse);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any result that is not a UUID, including null, gives null.
     */
    private static UUID invokeUuidMethod(Object target, String methodName) {
        Object value = invokeZeroArgMethod(target, methodName);
        return value instanceof UUID uuid ? uuid : null;
    }

    /**
     * Searches the class and then each superclass for a declared method with no parameters, and
     * calls it. A missing method moves one level up. Any other failure, including an exception
     * thrown by the called method, returns null.
     */
    private static Object invokeZeroArgMethod(Object target, String methodName) {
        if (target == null) {
            return null;
        }

        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            } catch (Exception ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Walks up the superclass chain and returns null once no class is left to check.
     */
    private static Field findField(Class<?> type, String fieldName) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Snapshot per looter: the corpse being viewed, the allowed counts per protection id, the
     * allowed legacy copies, and the tick of the last warning. Both allowances are fixed when the
     * session is created and are copied before each enforcement pass.
     */
    private static final class CorpseLootSession {
        private final Object corpse;
        private final Map<String, Integer> allowedProtectionCounts;
        private final List<ItemStack> allowedLegacyItems;
        private long lastWarningTick;

        private CorpseLootSession(Object corpse, Map<String, Integer> allowedProtectionCounts, List<ItemStack> allowedLegacyItems) {
            this.corpse = corpse;
            this.allowedProtectionCounts = allowedProtectionCounts;
            this.allowedLegacyItems = allowedLegacyItems;
            this.lastWarningTick = Long.MIN_VALUE;
        }
    }
}
