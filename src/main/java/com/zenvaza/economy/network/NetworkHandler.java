/*
 * Registers the mod's network payloads with NeoForge and routes each one to its handler. Nine
 * client-to-server payloads go to private wrappers that pass the matching ServerPayloadHandler
 * method to the packet context's enqueueWork. Seven server-to-client payloads are registered with
 * the same types and codecs in both distributions. On a client they go to ClientPayloadHandlers or
 * ClientBrandingHooks, and elsewhere to empty methods. The class keeps no state; all the work
 * happens in registerPayloadHandlers when it receives the RegisterPayloadHandlersEvent.
 */
package com.zenvaza.economy.network;

import com.zenvaza.economy.client.ClientBrandingHooks;
import com.zenvaza.economy.client.ClientPayloadHandlers;
import com.zenvaza.economy.network.payloads.AdminActionPayload;
import com.zenvaza.economy.network.payloads.BrandingPayload;
import com.zenvaza.economy.network.payloads.BuyOCPayload;
import com.zenvaza.economy.network.payloads.CancelPayPalOrderPayload;
import com.zenvaza.economy.network.payloads.ChunkBuyPayload;
import com.zenvaza.economy.network.payloads.OpenGuiPayload;
import com.zenvaza.economy.network.payloads.PayPalSuccessPayload;
import com.zenvaza.economy.network.payloads.PayPalUrlPayload;
import com.zenvaza.economy.network.payloads.RequestShopPayload;
import com.zenvaza.economy.network.payloads.ResetPurchasePayload;
import com.zenvaza.economy.network.payloads.ShopBuyPayload;
import com.zenvaza.economy.network.payloads.ShopConfigDataPayload;
import com.zenvaza.economy.network.payloads.ShopConfigUpdatePayload;
import com.zenvaza.economy.network.payloads.ShopDataPayload;
import com.zenvaza.economy.network.payloads.SyncBalancePayload;
import com.zenvaza.economy.network.payloads.ToggleRankRenewalPayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers all payloads for the Zenvaza Economy mod.
 */
public class NetworkHandler {

    /**
     * Registers every payload on one registrar, so all of them share the zenvaza_economy namespace
     * and the version set below. Each registration pairs a payload's TYPE id with its STREAM_CODEC
     * and a handler lambda.
     */
    public static void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // The version string takes part in NeoForge's channel negotiation, so a client and server
        // that register this namespace with different versions are not treated as compatible.
        // Change it when the set of payloads or any payload's codec changes.
        final PayloadRegistrar registrar = event.registrar("zenvaza_economy").versioned("1.1");

        // ── Server-side handlers (client → server) ──────────────────────────────
        registrar.playToServer(
            RequestShopPayload.TYPE,
            RequestShopPayload.STREAM_CODEC,
            (payload, ctx) -> handleRequestShop(payload, ctx)
        );

        registrar.playToServer(
            BuyOCPayload.TYPE,
            BuyOCPayload.STREAM_CODEC,
            (payload, ctx) -> handleBuyOC(payload, ctx)
        );

        registrar.playToServer(
            CancelPayPalOrderPayload.TYPE,
            CancelPayPalOrderPayload.STREAM_CODEC,
            (payload, ctx) -> handleCancelPayPalOrder(payload, ctx)
        );

        registrar.playToServer(
            ShopBuyPayload.TYPE,
            ShopBuyPayload.STREAM_CODEC,
            (payload, ctx) -> handleShopBuy(payload, ctx)
        );

        // The wrapper adds no checks of its own. It forwards the payload and the sender's context
        // exactly as received.
        registrar.playToServer(
            AdminActionPayload.TYPE,
            AdminActionPayload.STREAM_CODEC,
            (payload, ctx) -> handleAdminAction(payload, ctx)
        );

        registrar.playToServer(
            ResetPurchasePayload.TYPE,
            ResetPurchasePayload.STREAM_CODEC,
            (payload, ctx) -> handleResetPurchase(payload, ctx)
        );

        registrar.playToServer(
            ShopConfigUpdatePayload.TYPE,
            ShopConfigUpdatePayload.STREAM_CODEC,
            (payload, ctx) -> handleShopConfigUpdate(payload, ctx)
        );

        registrar.playToServer(
            ChunkBuyPayload.TYPE,
            ChunkBuyPayload.STREAM_CODEC,
            (payload, ctx) -> handleChunkBuy(payload, ctx)
        );

        // This is the last serverbound registration. Any payload added here also needs a wrapper
        // method further down that defers to ServerPayloadHandler.
        registrar.playToServer(
            ToggleRankRenewalPayload.TYPE,
            ToggleRankRenewalPayload.STREAM_CODEC,
            (payload, ctx) -> handleToggleRankRenewal(payload, ctx)
        );

        // ── Client-side handlers (server → client) ──────────────────────────────
        // Client handler classes are only referenced when running on the client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The seven types in this branch must mirror the else branch one for one, with the
            // same TYPE and STREAM_CODEC, so both distributions agree on which clientbound
            // payloads exist and how they are encoded.
            registrar.playToClient(
                SyncBalancePayload.TYPE,
                SyncBalancePayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.handleSyncBalance(payload, ctx)
            );

            registrar.playToClient(
                ShopDataPayload.TYPE,
                ShopDataPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.handleShopData(payload, ctx)
            );

            registrar.playToClient(
                PayPalUrlPayload.TYPE,
                PayPalUrlPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.handlePayPalUrl(payload, ctx)
            );

            registrar.playToClient(
                PayPalSuccessPayload.TYPE,
                PayPalSuccessPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.handlePayPalSuccess(payload, ctx)
            );

            registrar.playToClient(
                OpenGuiPayload.TYPE,
                OpenGuiPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.handleOpenGui(payload, ctx)
            );

            registrar.playToClient(
                ShopConfigDataPayload.TYPE,
                ShopConfigDataPayload.STREAM_CODEC,
                (payload, ctx) -> ClientPayloadHandlers.handleShopConfigData(payload, ctx)
            );

            // Branding is the one clientbound payload handled outside ClientPayloadHandlers. Its
            // id, zenvaza_economy:branding, comes from BrandingPayload.TYPE.
            registrar.playToClient(
                BrandingPayload.TYPE,
                BrandingPayload.STREAM_CODEC,
                (payload, ctx) -> ClientBrandingHooks.apply(payload, ctx)
            );
        } else {
            // On a dedicated server, clientbound payloads are still registered,
            // but with handlers that touch no client-only classes.
            registrar.playToClient(
                SyncBalancePayload.TYPE,
                SyncBalancePayload.STREAM_CODEC,
                (payload, ctx) -> noopSyncBalance(payload, ctx)
            );

            // Registering the clientbound types on the server keeps their types and codecs known
            // there. The handlers in this branch do nothing when invoked.
            registrar.playToClient(
                ShopDataPayload.TYPE,
                ShopDataPayload.STREAM_CODEC,
                (payload, ctx) -> noopShopData(payload, ctx)
            );

            registrar.playToClient(
                PayPalUrlPayload.TYPE,
                PayPalUrlPayload.STREAM_CODEC,
                (payload, ctx) -> noopPayPalUrl(payload, ctx)
            );

            registrar.playToClient(
                PayPalSuccessPayload.TYPE,
                PayPalSuccessPayload.STREAM_CODEC,
                (payload, ctx) -> noopPayPalSuccess(payload, ctx)
            );

            registrar.playToClient(
                OpenGuiPayload.TYPE,
                OpenGuiPayload.STREAM_CODEC,
                (payload, ctx) -> noopOpenGui(payload, ctx)
            );

            registrar.playToClient(
                ShopConfigDataPayload.TYPE,
                ShopConfigDataPayload.STREAM_CODEC,
                (payload, ctx) -> noopShopConfigData(payload, ctx)
            );

            // BrandingPayload's codec writes five UTF-8 strings in a fixed order. The server needs
            // this registration to encode the payload, although the handler here ignores it.
            registrar.playToClient(
                BrandingPayload.TYPE,
                BrandingPayload.STREAM_CODEC,
                (payload, ctx) -> noopBranding(payload, ctx)
            );
        }
    }

    // ── Client-side no-op handlers (server-only registration) ───────────────

    private static void noopSyncBalance(SyncBalancePayload payload, IPayloadContext ctx) {
        // No-op on dedicated server
    }

    /**
     * Each no-op ignores both arguments and returns at once. They let the dedicated-server
     * registrations avoid any reference to client-only classes.
     */
    private static void noopShopData(ShopDataPayload payload, IPayloadContext ctx) {
        // No-op on dedicated server
    }

    private static void noopPayPalUrl(PayPalUrlPayload payload, IPayloadContext ctx) {
        // No-op on dedicated server
    }

    private static void noopPayPalSuccess(PayPalSuccessPayload payload, IPayloadContext ctx) {
        // No-op on dedicated server
    }

    private static void noopOpenGui(OpenGuiPayload payload, IPayloadContext ctx) {
        // No-op on dedicated server
    }

    private static void noopShopConfigData(ShopConfigDataPayload payload, IPayloadContext ctx) {
        // No-op on dedicated server
    }

    /**
     * No-op on the server: branding is applied on the client only.
     */
    private static void noopBranding(BrandingPayload payload, IPayloadContext ctx) {
        // No-op on dedicated server
    }

    // ── Server-side handlers (dispatch to ServerPayloadHandler) ──

    private static void handleRequestShop(RequestShopPayload payload, IPayloadContext ctx) {
        // enqueueWork schedules the call on the main game thread, where the server logic can touch
        // world and player state. Calling ServerPayloadHandler directly here would skip that
        // hand-off.
        ctx.enqueueWork(() -> ServerPayloadHandler.handleRequestShop(payload, ctx));
    }

    private static void handleBuyOC(BuyOCPayload payload, IPayloadContext ctx) {
        // The lambda captures both the payload and ctx, so the server handler still reads the
        // sender from the same context when the queued work runs.
        ctx.enqueueWork(() -> ServerPayloadHandler.handleBuyOC(payload, ctx));
    }

    private static void handleCancelPayPalOrder(CancelPayPalOrderPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ServerPayloadHandler.handleCancelPayPalOrder(payload, ctx));
    }

    private static void handleShopBuy(ShopBuyPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ServerPayloadHandler.handleShopBuy(payload, ctx));
    }

    private static void handleAdminAction(AdminActionPayload payload, IPayloadContext ctx) {
        // Admin actions use the same deferral as purchases. Nothing here distinguishes them by
        // sender or permission before they reach ServerPayloadHandler.
        ctx.enqueueWork(() -> ServerPayloadHandler.handleAdminAction(payload, ctx));
    }

    private static void handleResetPurchase(ResetPurchasePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ServerPayloadHandler.handleResetPurchase(payload, ctx));
    }

    private static void handleShopConfigUpdate(ShopConfigUpdatePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ServerPayloadHandler.handleShopConfigUpdate(payload, ctx));
    }

    private static void handleChunkBuy(ChunkBuyPayload payload, IPayloadContext ctx) {
        // Chunk purchases follow the same path: decoded by ChunkBuyPayload's codec, wrapped here,
        // then run on the main thread by ServerPayloadHandler.handleChunkBuy.
        ctx.enqueueWork(() -> ServerPayloadHandler.handleChunkBuy(payload, ctx));
    }

    private static void handleToggleRankRenewal(ToggleRankRenewalPayload payload, IPayloadContext ctx) {
        // The CompletableFuture returned by enqueueWork is discarded in every wrapper. An
        // exception thrown inside the queued handler therefore surfaces only through that future,
        // not to this method.
        ctx.enqueueWork(() -> ServerPayloadHandler.handleToggleRankRenewal(payload, ctx));
    }
}
