/*
 * Request with no data, identified only by the request_shop TYPE, so it acts as a trigger rather
 * than a data carrier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestShopPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestShopPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "request_shop")
    );

    /**
     * Like the other unit codecs, this one reads and writes no bytes, and every decode yields this
     * same instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestShopPayload> STREAM_CODEC = StreamCodec.unit(new RequestShopPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
