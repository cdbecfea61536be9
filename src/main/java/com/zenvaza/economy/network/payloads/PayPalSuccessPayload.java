/*
 * Reports a completed PayPal payment as an integer amount plus a text message, under the
 * paypal_success identifier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PayPalSuccessPayload(int amount, String message) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PayPalSuccessPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "paypal_success")
    );

    /**
     * The layout is a four-byte amount followed by the message as a VarInt byte length and its
     * UTF-8 bytes; a message "OK" gives 4 + 1 + 2 = 7 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PayPalSuccessPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, PayPalSuccessPayload::amount,
            ByteBufCodecs.STRING_UTF8, PayPalSuccessPayload::message,
            PayPalSuccessPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
