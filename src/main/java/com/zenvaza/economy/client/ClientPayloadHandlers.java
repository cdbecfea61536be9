/*
 * Client-side handlers for payloads sent by the server. Each one defers its work to the client
 * main thread through enqueueWork. That work then updates the static ClientShopData or opens or
 * closes screens.
 */
package com.zenvaza.economy.client;

import com.zenvaza.economy.gui.ClientShopData;
import com.zenvaza.economy.gui.ZenvazaAdminScreen;
import com.zenvaza.economy.gui.ZenvazaPayPalRedirectScreen;
import com.zenvaza.economy.gui.ZenvazaShopEditorScreen;
import com.zenvaza.economy.gui.ZenvazaShopScreen;
import com.zenvaza.economy.network.payloads.OpenGuiPayload;
import com.zenvaza.economy.network.payloads.PayPalSuccessPayload;
import com.zenvaza.economy.network.payloads.PayPalUrlPayload;
import com.zenvaza.economy.network.payloads.ShopConfigDataPayload;
import com.zenvaza.economy.network.payloads.ShopDataPayload;
import com.zenvaza.economy.network.payloads.SyncBalancePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientPayloadHandlers {

    private ClientPayloadHandlers() {
    }

    public static void handleSyncBalance(SyncBalancePayload payload, IPayloadContext ctx) {
        // The balance goes into static ClientShopData, where screens read it.
        ctx.enqueueWork(() -> ClientShopData.balance = payload.balance());
    }

    public static void handleShopData(ShopDataPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The balance is set before parsing so that a refreshed shop screen sees both the new
            // balance and the new data.
            ClientShopData.balance = payload.balance();
            ClientShopData.parse(payload.packagesJson(), payload.shopJson(), payload.subscriptionsJson());
            // An already open shop screen is refreshed in place, so openScreen only matters when
            // no shop screen is showing.
            if (Minecraft.getInstance().screen instanceof ZenvazaShopScreen shopScreen) {
                shopScreen.refreshDataFromServer();
            } else if (payload.openScreen()) {
                Minecraft.getInstance().setScreen(new ZenvazaShopScreen());
            }
        });
    }

    public static void handlePayPalUrl(PayPalUrlPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft.getInstance().setScreen(new ZenvazaPayPalRedirectScreen(payload.url()));
        });
    }

    public static void handlePayPalSuccess(PayPalSuccessPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Inside the enqueued work, execute schedules a further client task that shows the
            // message and then closes the redirect screen.
            Minecraft.getInstance().execute(() -> {
                if (Minecraft.getInstance().player != null) {
                    Minecraft.getInstance().player.sendSystemMessage(
                            Component.translatable("message.zenvaza_economy.paypal.received", payload.amount()));
                }
                // The screen is cleared only if the redirect screen is still showing, so any other
                // screen the player opened stays open.
                if (Minecraft.getInstance().screen instanceof ZenvazaPayPalRedirectScreen) {
                    Minecraft.getInstance().setScreen(null);
                }
            });
        });
    }

    public static void handleOpenGui(OpenGuiPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // 1 opens the admin screen; any other value opens the shop.
            if (payload.guiType() == 1) {
                Minecraft.getInstance().setScreen(new ZenvazaAdminScreen());
            } else {
                Minecraft.getInstance().setScreen(new ZenvazaShopScreen());
            }
        });
    }

    public static void handleShopConfigData(ShopConfigDataPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A new editor is built each time, and its data and suggestions are set before
            // setScreen, so the screen has them when it is shown.
            ZenvazaShopEditorScreen editorScreen = new ZenvazaShopEditorScreen();
            editorScreen.setData(payload.json());
            editorScreen.setServerSuggestionsJson(payload.rankSuggestionsJson(), payload.npcSuggestionsJson());
            Minecraft.getInstance().setScreen(editorScreen);
        });
    }
}
