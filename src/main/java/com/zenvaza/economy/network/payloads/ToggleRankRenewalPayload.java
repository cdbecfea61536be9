/*
 * Carries a rank name and a renewable flag between game and server as a custom payload, identified
 * by a fixed namespaced id.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ToggleRankRenewalPayload(String rank, boolean renewable) implements CustomPacketPayload {
    public static final Type<ToggleRankRenewalPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "toggle_rank_renewal")
    );
    /**
     * The rank is written as a UTF-8 string, then the flag as a boolean. Decoding reads them back
     * in that same order into the record constructor, so both sides must keep this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleRankRenewalPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ToggleRankRenewalPayload::rank,
            ByteBufCodecs.BOOL, ToggleRankRenewalPayload::renewable,
            ToggleRankRenewalPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
