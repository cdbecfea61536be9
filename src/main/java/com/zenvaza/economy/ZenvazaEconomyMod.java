/*
 * Wires the mod into NeoForge and runs its lifecycle. The constructor registers attachments,
 * blocks, items, creative tabs, payload handlers and a server config on the mod bus, and adds
 * game-bus listeners for commands, server start and stop, and player login. Common setup refreshes
 * the currency and branding settings and validates the shop file. Server start reads those
 * settings again, loads credentials, then initializes balance storage, purchase limits, the
 * payment service and rank subscriptions in that order, and server stop shuts three of them down.
 * On login the player's balance attachment is reconciled with stored balances before branding and
 * balance go to the client.
 */
package com.zenvaza.economy;

import com.zenvaza.economy.block.ModBlocks;
import com.zenvaza.economy.command.ModCommands;
import com.zenvaza.economy.config.BrandingSettings;
import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.config.SecureConfig;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.data.BalanceStorage;
import com.zenvaza.economy.data.ModAttachments;
import com.zenvaza.economy.data.PlayerBalance;
import com.zenvaza.economy.data.PurchaseLimitManager;
import com.zenvaza.economy.item.ModCreativeTabs;
import com.zenvaza.economy.item.ModItems;
import com.zenvaza.economy.item.PurchasedItemProtection;
import com.zenvaza.economy.network.NetworkHandler;
import com.zenvaza.economy.network.ServerPayloadHandler;
import com.zenvaza.economy.paypal.PayPalService;
import com.zenvaza.economy.rank.RankSubscriptionManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(ZenvazaEconomyMod.MOD_ID)
public class ZenvazaEconomyMod {

    public static final String MOD_ID = "zenvaza_economy";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    // ── Formatador padronizado de logs de administração ──
    public static String actionLog(String action, String actor, String target, String value, String status, String details) {
        StringBuilder log = new StringBuilder();
        log.append("ACTION=").append(sanitizeLogValue(action))
           .append(" ACTOR=\"").append(sanitizeLogValue(actor)).append("\"")
           .append(" TARGET=\"").append(sanitizeLogValue(target)).append("\"")
           .append(" VALUE=\"").append(sanitizeLogValue(value)).append("\"")
           .append(" STATUS=").append(sanitizeLogValue(status));
        // The other five fields always appear, with "-" standing in for empty ones, but DETAILS is
        // appended only when it has text.
        if (details != null && !details.isBlank()) {
            log.append(" DETAILS=\"").append(sanitizeLogValue(details)).append("\"");
        }
        return log.toString();
    }

    /**
     * Null or blank input becomes "-". CR, LF and tab become spaces so one record stays on one
     * line, and double quotes become single quotes so a quoted field cannot be closed early.
     */
    private static String sanitizeLogValue(String value) {
        if (value == null || value.isBlank()) {
            return "-";
        }
        return value.replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ')
                .replace('"', '\'');
    }

    /**
     * Deferred registers and listeners must be attached here, during mod construction, before the
     * buses fire their events.
     */
    public ZenvazaEconomyMod(IEventBus modEventBus, ModContainer modContainer) {
        ModAttachments.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModCreativeTabs.CREATIVE_MODE_TABS.register(modEventBus);

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(NetworkHandler::registerPayloadHandlers);

        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.register(PurchasedItemProtection.class);

        // The fully qualified name separates the mod's own config class from the imported NeoForge
        // ModConfig, which supplies the SERVER type.
        modContainer.registerConfig(ModConfig.Type.SERVER, com.zenvaza.economy.config.ModConfig.SPEC);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork runs the block on the main thread after the parallel setup phase.
        event.enqueueWork(() -> {
            CurrencySettings.refreshFromConfig();
            BrandingSettings.refreshFromConfig();
            // Validate the shop file; an invalid shop only leaves purchases disabled.
            if (ShopConfig.load()) {
                LOGGER.info("ZenvazaEconomy loaded with {} validated shop entries.", ShopConfig.getEntries().size());
            } else {
                LOGGER.error("ZenvazaEconomy shop configuration is invalid; purchases remain disabled until it is corrected.");
            }
        });
    }

    private void onRegisterCommands(final RegisterCommandsEvent event) {
        ModCommands.register(event.getDispatcher());
    }

    private void onServerStarted(final ServerStartedEvent event) {
        // Server-type config values are loaded with the server, so the settings read in common
        // setup are read again here.
        CurrencySettings.refreshFromConfig();
        BrandingSettings.refreshFromConfig();

        // Credentials are initialized before the isConfigured check and before PayPalService.init,
        // which runs later in this method.
        SecureConfig.init();

        if (SecureConfig.isConfigured()) {
            // Only a masked form of the client id is logged.
            LOGGER.info("PayPal credentials loaded securely. Client ID ends with: {}", SecureConfig.mask(SecureConfig.getPayPalClientId()));
        } else {
            LOGGER.warn("PayPal credentials NOT configured. Use /ocsadmin paypal set or env vars ZENVAZA_PAYPAL_CLIENT_ID / ZENVAZA_PAYPAL_CLIENT_SECRET");
        }

        // Storage and purchase limits are initialized first; the payment and rank services come
        // after and receive the server instance.
        BalanceStorage.init();
        PurchaseLimitManager.init();
        PayPalService.init(event.getServer());
        RankSubscriptionManager.init(event.getServer());
    }

    private void onServerStopped(final ServerStoppedEvent event) {
        // Only three services are shut down here; BalanceStorage gets no shutdown call.
        PayPalService.shutdown();
        RankSubscriptionManager.shutdown();
        PurchaseLimitManager.shutdown();
    }

    private void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A stored balance wins over the attachment. For example, stored 250 with attachment
            // 100 leaves the player at 250. With no stored entry, the attachment value seeds the
            // storage instead.
            if (BalanceStorage.hasStoredBalance(player.getUUID())) {
                PlayerBalance data = player.getData(ModAttachments.BALANCE);
                data.setCoins(BalanceStorage.getBalance(player.getUUID()));
                // The mutated attachment object is written back with setData.
                player.setData(ModAttachments.BALANCE, data);
            } else {
                BalanceStorage.syncFromPlayer(player);
            }
            ServerPayloadHandler.sendBranding(player);
            RankSubscriptionManager.handlePlayerLogin(player);
            PayPalService.handlePlayerLogin(player);
            // The balance is synced last, after the rank and payment login handlers have run.
            ServerPayloadHandler.syncBalance(player);
        }
    }
}
