package com.zenvaza.economy.client;

import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.config.BrandingSettings;
import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.network.payloads.BrandingPayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client side of the server-pushed currency branding. Applying a payload swaps the active
 * {@link CurrencySettings}, which reinstalls the label override through {@link CurrencyLanguage}.
 */
@EventBusSubscriber(modid = ZenvazaEconomyMod.MOD_ID, value = Dist.CLIENT)
public final class ClientBrandingHooks {

    private ClientBrandingHooks() {
    }

    /**
     * Applies currency and shop-title branding sent by the server, on the client main thread.
     */
    public static void apply(BrandingPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            CurrencySettings incoming = CurrencySettings.of(
                    payload.displayName(), payload.symbol(), payload.symbolPosition(), payload.chatPrefix());
            // Skips the language reinstall when the received currency matches the active one.
            if (!incoming.equals(CurrencySettings.active())) {
                CurrencySettings.setActive(incoming);
                CurrencyLanguage.install();
            }
            // The shop title carries no currency wording, so it needs no label install.
            BrandingSettings brandingIncoming = BrandingSettings.of(payload.shopTitle());
            if (!brandingIncoming.equals(BrandingSettings.active())) {
                BrandingSettings.setActive(brandingIncoming);
            }
        });
    }

    /** Keeps the label override applied even if something else re-installed the vanilla language. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        CurrencyLanguage.install();
    }

    /** Back on the main menu the defaults return so the next server starts from a known state. */
    @SubscribeEvent
    public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // This is a reference comparison, so any active instance other than the defaults object is
        // replaced and the label override is reinstalled or removed.
        if (CurrencySettings.active() != CurrencySettings.defaults()) {
            CurrencySettings.setActive(CurrencySettings.defaults());
            CurrencyLanguage.install();
        }
        if (BrandingSettings.active() != BrandingSettings.defaults()) {
            BrandingSettings.setActive(BrandingSettings.defaults());
        }
    }
}
