/*
 * Sends a single package index as a fixed four-byte integer under the zenvaza_economy:buy_oc
 * identifier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BuyOCPayload(int packageIndex) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BuyOCPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "buy_oc")
    );

    /**
     * Only packageIndex is encoded, and the codec applies no range rule, so any int, negative ones
     * included, decodes exactly as sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuyOCPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, BuyOCPayload::packageIndex,
            BuyOCPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
