/*
 * Signals a PayPal order cancellation without any data, so the packet's whole meaning comes from
 * its TYPE identifier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CancelPayPalOrderPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CancelPayPalOrderPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "cancel_paypal_order")
    );

    /**
     * The unit codec writes zero bytes and decodes to this one shared instance; encoding another
     * instance still passes its equality check because records without components are all equal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelPayPalOrderPayload> STREAM_CODEC = StreamCodec.unit(new CancelPayPalOrderPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
