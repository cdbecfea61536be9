/*
 * Carries one URL as a length-prefixed UTF-8 string under the paypal_url identifier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PayPalUrlPayload(String url) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PayPalUrlPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "paypal_url")
    );

    /**
     * The codec treats the URL as plain text and does not check its form, so the record holds
     * whatever string was decoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PayPalUrlPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PayPalUrlPayload::url,
            PayPalUrlPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
