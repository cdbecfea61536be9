package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → Client payload carrying the branding strings: display name,
 * currency symbol and its position, chat prefix and shop title.
 */
public record BrandingPayload(
    String displayName,
    String symbol,
    String symbolPosition,
    String chatPrefix,
    String shopTitle
) implements CustomPacketPayload {

    /**
     * The id zenvaza_economy:branding must be identical on client and server. Renaming it on one
     * side stops delivery to clients that use the other id.
     */
    public static final Type<BrandingPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "branding")
    );

    /**
     * Fields are written and read in exactly this order. Reordering or adding one changes the wire
     * format and calls for a new version string in NetworkHandler.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrandingPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, BrandingPayload::displayName,
            ByteBufCodecs.STRING_UTF8, BrandingPayload::symbol,
            ByteBufCodecs.STRING_UTF8, BrandingPayload::symbolPosition,
            ByteBufCodecs.STRING_UTF8, BrandingPayload::chatPrefix,
            ByteBufCodecs.STRING_UTF8, BrandingPayload::shopTitle,
            BrandingPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
