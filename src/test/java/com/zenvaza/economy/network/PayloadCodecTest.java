package com.zenvaza.economy.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import com.zenvaza.economy.network.payloads.*;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

class PayloadCodecTest {

    static Stream<CustomPacketPayload> everyPayload() {
        return Stream.of(new AdminActionPayload(4, "Bob", -250), new BrandingPayload("Pearls", "PR", "before", "[Bank]", "{currency} Market"),
                new BuyOCPayload(2), new CancelPayPalOrderPayload(), new ChunkBuyPayload(6, 3), new OpenGuiPayload(1),
                new PayPalSuccessPayload(500, "Paiement reçu ✓"), new PayPalUrlPayload("https://www.sandbox.paypal.com/checkoutnow?token=5O1"),
                new RequestShopPayload(), new ResetPurchasePayload("Bob", "Rank VIP"), new ShopBuyPayload(7, true),
                new ShopConfigDataPayload("{\"shopItems\":[]}", "[\"vip\"]", "[]"), new ShopConfigUpdatePayload("{\"coinPackages\":[]}", false),
                new ShopDataPayload(4990, "[]", "[{\"name\":\"Gem\"}]", "[]", true), new SyncBalancePayload(123456),
                new ToggleRankRenewalPayload("vip", false));
    }

    @ParameterizedTest
    @MethodSource("everyPayload")
    @SuppressWarnings("unchecked")
    void survivesItsCodec(CustomPacketPayload payload) throws ReflectiveOperationException {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) payload.getClass().getField("STREAM_CODEC").get(null);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        assertEquals(payload, codec.decode(buf));
        assertEquals(0, buf.readableBytes());
    }
}
