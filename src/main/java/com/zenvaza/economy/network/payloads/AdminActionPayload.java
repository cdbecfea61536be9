/*
 * Carries an administrative action as an integer action code, a target player name and an integer
 * amount. STREAM_CODEC turns it into bytes, and TYPE tags it so the receiver can pick the matching
 * codec.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AdminActionPayload(int actionType, String playerName, int amount) implements CustomPacketPayload {

    /**
     * Both sides must register this same namespace and path, or the packet is not recognized.
     */
    public static final CustomPacketPayload.Type<AdminActionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "admin_action")
    );

    /**
     * Fields are written as actionType, playerName, amount and read back in that order into the
     * canonical constructor; for playerName "Bob" the body is 4 + 1 + 3 + 4 = 12 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, AdminActionPayload::actionType,
            ByteBufCodecs.STRING_UTF8, AdminActionPayload::playerName,
            ByteBufCodecs.INT, AdminActionPayload::amount,
            AdminActionPayload::new
    );

    /**
     * Returns the shared TYPE so the networking layer matches this instance to the codec
     * registered under the same identifier.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
