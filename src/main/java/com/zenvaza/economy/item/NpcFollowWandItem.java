/*
 * Implements a wand item that, used on an Easy NPC on the server, toggles whether it follows its
 * owner. Ownership and current follow state come from the EasyNpcIntegration bridge. When the
 * bridge cannot tell, the code falls back to a scan of the entity's saved NBT and to an entity tag
 * kept by this item. If the bridge cannot apply the change, the toggle is retried through a server
 * command and re-checked. The entity tag changes only after a confirmed update, and both
 * successful and failed toggles go to the action log.
 */
package com.zenvaza.economy.item;

import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.integration.EasyNpcIntegration;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class NpcFollowWandItem extends Item {
    /**
     * Entity tag marking that this wand enabled following; read as the current state only when the
     * bridge cannot report it.
     */
    private static final String FOLLOW_TAG = "zenvaza_follow_enabled";

    public NpcFollowWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity interactionTarget, InteractionHand usedHand) {
        // On the client nothing happens, but SUCCESS is returned so the interaction is consumed
        // there as well.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }

        // PASS leaves entities that are not Easy NPCs to other handlers.
        if (!isEasyNpc(interactionTarget)) {
            return InteractionResult.PASS;
        }

        // The NBT scan runs only when the bridge returns empty; a definite false from the bridge
        // is final.
        boolean isOwner = EasyNpcIntegration.isOwnedBy(interactionTarget, serverPlayer)
                .orElseGet(() -> isOwnedByNbt(interactionTarget, serverPlayer));
        if (!isOwner) {
            serverPlayer.sendSystemMessage(Component.translatable("message.zenvaza_economy.npc.not_owner"));
            return InteractionResult.SUCCESS;
        }

        // enable is the inverse of the current state; with the bridge state unreadable, a missing
        // wand tag means this use enables following.
        boolean enable = !EasyNpcIntegration.isFollowingOwner(interactionTarget)
                .orElse(interactionTarget.getTags().contains(FOLLOW_TAG));
        boolean followChanged = EasyNpcIntegration.setFollowOwner(
                interactionTarget,
                enable
        ) == EasyNpcIntegration.OperationResult.SUCCESS;
        if (!followChanged) {
            String uuid = interactionTarget.getUUID().toString();
            // Fallback through the mod's command, run from a silent source with permission level
            // 4, placed at the NPC in the player's level.
            String command = enable
                    ? "easy_npc objective " + uuid + " set follow owner"
                    : "easy_npc objective " + uuid + " remove follow owner";
            try {
                serverPlayer.server.getCommands().performPrefixedCommand(
                        serverPlayer.server.createCommandSourceStack()
                                .withLevel(serverPlayer.serverLevel())
                                .withPosition(interactionTarget.position())
                                .withPermission(4)
                                .withSuppressedOutput(),
                        command
                );
                // Re-reads the state to confirm the command; if it cannot be read the command is
                // assumed to have worked.
                followChanged = EasyNpcIntegration.isFollowingOwner(interactionTarget)
                        .map(state -> state == enable)
                        .orElse(true);
            } catch (Exception ex) {
                ZenvazaEconomyMod.LOGGER.error(
                        "Easy NPC follow command failed for {}",
                        interactionTarget.getUUID(),
                        ex
                );
            }
        }
        if (!followChanged) {
            serverPlayer.sendSystemMessage(Component.translatable("message.zenvaza_economy.npc.follow_failed"));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("NPC_FOLLOW_TOGGLE", serverPlayer.getName().getString(),
                    interactionTarget.getUUID().toString(), enable ? "ON" : "OFF", "FAILED",
                    "easy_npc_update_failed"));
            return InteractionResult.SUCCESS;
        }
        // Tag and message follow only a confirmed change, keeping the tag in step with the NPC for
        // the next fallback read.
        if (enable) {
            interactionTarget.addTag(FOLLOW_TAG);
            serverPlayer.sendSystemMessage(Component.translatable("message.zenvaza_economy.npc.follow_enabled"));
        } else {
            interactionTarget.removeTag(FOLLOW_TAG);
            serverPlayer.sendSystemMessage(Component.translatable("message.zenvaza_economy.npc.follow_disabled"));
        }

        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("NPC_FOLLOW_TOGGLE", serverPlayer.getName().getString(),
                interactionTarget.getUUID().toString(), enable ? "ON" : "OFF", "SUCCESS", null));
        return InteractionResult.SUCCESS;
    }

    private boolean isEasyNpc(Entity entity) {
        return EasyNpcIntegration.isEasyNpc(entity);
    }

    private boolean isOwnedByNbt(Entity entity, ServerPlayer player) {
        // Serializes the whole entity to NBT and searches it for any reference to the player.
        CompoundTag tag = entity.saveWithoutId(new CompoundTag());
        return containsOwnerReference(tag,
                player.getUUID().toString(),
                player.getName().getString(),
                player.getUUID());
    }

    /**
     * Depth-first walk over compounds and lists; a value under a key containing "owner" or
     * "player" in any case is tested with matchesOwnerTag, and every value is also searched
     * further, so matches nested at any depth count.
     */
    private boolean containsOwnerReference(Tag tag, String uuidString, String playerName, UUID playerUuid) {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                Tag value = compound.get(key);
                if (value == null) {
                    continue;
                }

                String normalizedKey = key.toLowerCase();
                if (normalizedKey.contains("owner") || normalizedKey.contains("player")) {
                    if (matchesOwnerTag(value, uuidString, playerName, playerUuid)) {
                        return true;
                    }
                }

                if (containsOwnerReference(value, uuidString, playerName, playerUuid)) {
                    return true;
                }
            }
            return false;
        }

        if (tag instanceof ListTag list) {
            for (Tag child : list) {
                if (containsOwnerReference(child, uuidString, playerName, playerUuid)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean matchesOwnerTag(Tag tag, String uuidString, String playerName, UUID playerUuid) {
        if (tag instanceof StringTag stringTag) {
            String value = stringTag.getAsString();
            // String values match the dashed UUID text or the player name, ignoring case.
            return value.equalsIgnoreCase(uuidString) || value.equalsIgnoreCase(playerName);
        }
        if (tag instanceof IntArrayTag intArrayTag) {
            int[] uuidInts = intArrayTag.getAsIntArray();
            int[] playerInts = uuidToIntArray(playerUuid);
            // An int array matches only when it equals the player's four UUID ints; any other
            // length falls through to false.
            if (uuidInts.length == playerInts.length) {
                for (int i = 0; i < uuidInts.length; i++) {
                    if (uuidInts[i] != playerInts[i]) {
                        return false;
                    }
                }
                return true;
            }
        }
        // A compound under an owner-like key matches if any of its values matches, recursively.
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                if (matchesOwnerTag(compound.get(key), uuidString, playerName, playerUuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits the UUID into four ints, high half of each long first, as in NBT int-array UUIDs;
     * most significant bits 0x0000000100000002 give 1 and 2 as the first two ints.
     */
    private int[] uuidToIntArray(UUID uuid) {
        return new int[] {
                (int) (uuid.getMostSignificantBits() >> 32),
                (int) uuid.getMostSignificantBits(),
                (int) (uuid.getLeastSignificantBits() >> 32),
                (int) uuid.getLeastSignificantBits()
        };
    }
}
