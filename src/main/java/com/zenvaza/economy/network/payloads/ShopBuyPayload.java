/*
 * Identifies a shop entry by index, together with a renewable flag, encoded as a four-byte int
 * followed by a one-byte boolean.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShopBuyPayload(int entryIndex, boolean renewable) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShopBuyPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "shop_buy")
    );

    /**
     * The boolean takes a single byte after the index, so the body is always five bytes whatever
     * the values are.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopBuyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ShopBuyPayload::entryIndex,
            ByteBufCodecs.BOOL, ShopBuyPayload::renewable,
            ShopBuyPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
