/*
 * Bundles three JSON documents as plain strings: the shop configuration, the rank suggestions and
 * the NPC suggestions, under shop_config_data.
 */
package com.zenvaza.economy.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShopConfigDataPayload(String json, String rankSuggestionsJson, String npcSuggestionsJson) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShopConfigDataPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "shop_config_data")
    );

    /**
     * The codec does not parse the JSON; each string is written as a VarInt byte length followed
     * by its UTF-8 bytes, in declaration order, so the three texts arrive unchanged and any
     * parsing happens outside this record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopConfigDataPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ShopConfigDataPayload::json,
            ByteBufCodecs.STRING_UTF8, ShopConfigDataPayload::rankSuggestionsJson,
            ByteBufCodecs.STRING_UTF8, ShopConfigDataPayload::npcSuggestionsJson,
            ShopConfigDataPayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
