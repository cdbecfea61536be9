/*
 * Carries a single integer balance as a four-byte big-endian value under the sync_balance
 * identifier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncBalancePayload(int balance) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SyncBalancePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "sync_balance")
    );

    /**
     * Being a fixed-width int, any balance from Integer.MIN_VALUE to Integer.MAX_VALUE round-trips
     * exactly, and larger totals cannot be expressed in this field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncBalancePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, SyncBalancePayload::balance,
            SyncBalancePayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
