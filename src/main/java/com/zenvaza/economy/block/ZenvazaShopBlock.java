/*
 * Opens the shop for any player who uses this block with an empty hand: on the server it builds
 * that player's shop data payload with the open flag set and sends it only to them.
 */
package com.zenvaza.economy.block;

import com.zenvaza.economy.network.ServerPayloadHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public class ZenvazaShopBlock extends Block {

    public ZenvazaShopBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Open to every player: the server sends the shop data with the open flag, as /ocs shop
        // does.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, ServerPayloadHandler.buildShopDataPayload(serverPlayer, true));
        }
        // SUCCESS is returned on both sides, so the client also treats the click as handled, while
        // the packet goes out only from the server side.
        return InteractionResult.SUCCESS;
    }
}
