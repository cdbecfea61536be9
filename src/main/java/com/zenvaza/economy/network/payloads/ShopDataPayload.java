/*
 * Packs a balance, three JSON strings for packages, shop and subscriptions, and an openScreen flag
 * into one shop_data packet.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShopDataPayload(int balance, String packagesJson, String shopJson, String subscriptionsJson, boolean openScreen) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShopDataPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "shop_data")
    );

    /**
     * The five fields are encoded in declaration order: a four-byte balance, three length-prefixed
     * UTF-8 strings, then one boolean byte; with "{}" in each string the body is 4 + 3 + 3 + 3 + 1
     * = 14 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopDataPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ShopDataPayload::balance,
            ByteBufCodecs.STRING_UTF8, ShopDataPayload::packagesJson,
            ByteBufCodecs.STRING_UTF8, ShopDataPayload::shopJson,
            ByteBufCodecs.STRING_UTF8, ShopDataPayload::subscriptionsJson,
            ByteBufCodecs.BOOL, ShopDataPayload::openScreen,
            ShopDataPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
