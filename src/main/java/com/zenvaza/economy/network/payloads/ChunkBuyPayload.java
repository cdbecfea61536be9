/*
 * Carries an entry index and a quantity as two four-byte integers, a fixed eight-byte body, under
 * the chunk_buy identifier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChunkBuyPayload(int entryIndex, int quantity) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ChunkBuyPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "chunk_buy")
    );

    /**
     * The pair order sets the wire layout, entryIndex first and then quantity; if the two pairs
     * were swapped, a decoder built from the old order would read each value as the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChunkBuyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ChunkBuyPayload::entryIndex,
            ByteBufCodecs.INT, ChunkBuyPayload::quantity,
            ChunkBuyPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
