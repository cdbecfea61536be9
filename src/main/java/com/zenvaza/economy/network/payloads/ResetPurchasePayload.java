/*
 * Names a player and a shop entry by string for resetting a purchase, sent under the
 * reset_purchase identifier.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResetPurchasePayload(String playerName, String entryName) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ResetPurchasePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "reset_purchase")
    );

    /**
     * Both strings carry a length prefix, which is how the decoder knows where playerName ends;
     * for "Al" and "Sword" the body is 1 + 2 + 1 + 5 = 9 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResetPurchasePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ResetPurchasePayload::playerName,
            ByteBufCodecs.STRING_UTF8, ResetPurchasePayload::entryName,
            ResetPurchasePayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
