/*
 * Sends shop configuration JSON together with a flag that controls player notification, under the
 * shop_config_update identifier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShopConfigUpdatePayload(String json, boolean notifyPlayer) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShopConfigUpdatePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "shop_config_update")
    );

    /**
     * Both fields are always written, and decoding uses the canonical two-argument constructor, so
     * the one-argument form below only affects code that builds the record directly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopConfigUpdatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ShopConfigUpdatePayload::json,
            ByteBufCodecs.BOOL, ShopConfigUpdatePayload::notifyPlayer,
            ShopConfigUpdatePayload::new
    );

    /**
     * Shorthand constructor that sets notifyPlayer to true.
     */
    public ShopConfigUpdatePayload(String json) { this(json, true); }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
