/*
 * Tells the receiver which interface to open by an integer code, encoded as one four-byte int
 * under the open_gui identifier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Serveur -> Client : ouvre une interface.
 */
public record OpenGuiPayload(int guiType) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenGuiPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "open_gui")
    );

    /**
     * Decoding builds the record straight from the int, so codes that no screen uses are not
     * rejected at this layer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenGuiPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, OpenGuiPayload::guiType,
            OpenGuiPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
