/*
 * Checks the mod across server stops and starts: registration and the files written at first load,
 * balances that persist through a restart, how the balance store and the player's saved attachment
 * reconcile at login, three ways to reach the shop screen, and how bad server config values are
 * replaced. Each test gets a fresh server from the base class.
 */
package com.zenvaza.economy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.config.ModConfig;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.data.BalanceStorage;
import com.zenvaza.economy.data.ModAttachments;
import com.zenvaza.economy.gui.ClientShopData;
import com.zenvaza.economy.gui.ZenvazaShopScreen;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

class ServerLifecycleTest extends HostTestBase {

    @Test
    void modStartRegistersAndLoadsTheShop() {
        // These hold with no command run: the block and wand are registered, the default shop.json
        // was written and parsed into entries, and the per-world server config exists.
        assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "zenvaza_block")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("zenvaza_economy", "npc_follow_wand")));
        assertTrue(Files.exists(ShopConfig.getShopFile()));
        assertFalse(ShopConfig.getEntries().isEmpty());
        assertTrue(Files.exists(Path.of("world", "serverconfig", "zenvaza_economy-server.toml")));
    }

    @Test
    void balancesSurviveARestartAndStorageWinsAtLogin() throws Exception {
        // After a restart the 42 shows in chat and in the client copy, so it was saved on stop and
        // synced at login.
        run("/ocsadmin add 42");
        host.stopServer();
        host.startServer();
        assertPrinted(run("/ocs"), "Your balance: 42 OCS");
        assertEquals(42, ClientShopData.balance);

        // A stored balance overrides the saved attachment; without one, the attachment seeds it.
        host.stopServer();
        Path balances = Path.of("config", "zenvaza_economy", "player_balances.json");
        String uuid = host.localUuid().toString();
        // The store gives Dev 7 while the attachment still holds 42; after start the attachment
        // reads 7.
        Files.writeString(balances, "{\"schemaVersion\":2,\"balances\":{\"" + uuid + "\":7},\"processedTransactions\":[]}");
        host.startServer();
        assertEquals(7, host.player("Dev").getData(ModAttachments.BALANCE).getCoins());
        host.stopServer();
        // With the store deleted, the attachment's 7 seeds a new store, so the lookup still
        // returns 7.
        Files.delete(balances);
        host.startServer();
        assertEquals(7, BalanceStorage.getBalance(host.localUuid()));
    }

    @Test
    void shopCommandsSendTheShopData() {
        run("/ocs shop");
        assertInstanceOf(ZenvazaShopScreen.class, host.minecraft.screen);
        host.minecraft.setScreen(null);
        run("/ocsadmin shop");
        assertInstanceOf(ZenvazaShopScreen.class, host.minecraft.screen);
        host.minecraft.setScreen(null);
        run("use zenvaza_block");
        assertInstanceOf(ZenvazaShopScreen.class, host.minecraft.screen);
        run("join Bob");
        assertPrinted(run("as Bob /ocs shop"), "[packet Bob] ShopDataPayload[");
        assertPrinted(run("/ocs cancel"), "You have no pending PayPal order.");
    }

    @Test
    void invalidConfigValuesFallBackToDefaultsAndUnloadedReadsUseTheFallback() throws Exception {
        host.stopServer();
        // With the server stopped the config is not loaded, so safeGet returns the given fallback.
        assertEquals("fb", ModConfig.safeGet(ModConfig.CURRENCY_SYMBOL, "fb"));
        assertEquals(-1, ModConfig.safeGet(ModConfig.RATE_LIMIT_SECONDS, -1));
        Path toml = Path.of("world", "serverconfig", "zenvaza_economy-server.toml");
        Files.createDirectories(toml.getParent());
        // The symbol PR is kept, but the position, currency and rate limit are replaced by after,
        // EUR and 30, and the file is rewritten.
        Files.writeString(toml, "[currency]\nsymbol = \"PR\"\nsymbol_position = \"sideways\"\n[paypal]\ncurrency = \"ABC\"\n[security]\nrate_limit_seconds = 1\n");
        host.startServer();
        assertEquals("PR", ModConfig.CURRENCY_SYMBOL.get());
        assertEquals("after", ModConfig.CURRENCY_SYMBOL_POSITION.get());
        assertEquals("EUR", ModConfig.CURRENCY.get());
        assertEquals(30, ModConfig.RATE_LIMIT_SECONDS.get());
        assertTrue(Files.readString(toml).contains("rate_limit_seconds = 30"));
        host.tick();
        assertPrinted(run("/ocs"), "Your balance: 0 PR");
    }
}
