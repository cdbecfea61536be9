/*
 * Block that, when used with an empty hand, checks on the server whether the player has permission
 * level 4. If so, it sends OpenGuiPayload(1) so that player's client opens the admin screen;
 * otherwise the player gets a denial message.
 */
package com.zenvaza.economy.block;

import com.zenvaza.economy.network.payloads.OpenGuiPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public class ZenvazaAdminBlock extends Block {

    public ZenvazaAdminBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client side nothing is done here, and the permission check happens only on the
        // server.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // Level 4 is the highest operator permission level.
            if (!serverPlayer.hasPermissions(4)) {
                serverPlayer.sendSystemMessage(Component.translatable("message.zenvaza_economy.admin_block.denied"));
                return InteractionResult.SUCCESS;
            }

            // ClientPayloadHandlers.handleOpenGui maps guiType 1 to ZenvazaAdminScreen.
            PacketDistributor.sendToPlayer(serverPlayer, new OpenGuiPayload(1));
        }
        // SUCCESS is returned on every path, including denial and the client side.
        return InteractionResult.SUCCESS;
    }
}
