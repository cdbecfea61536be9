/*
 * Renames the currency, its symbol, its position and the chat prefix in the server TOML, then
 * checks the new branding in chat, shop buttons and titles, and that the client text returns to
 * the defaults once the server stops.
 */
package com.zenvaza.economy.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;

import net.minecraft.network.chat.Component;

/** Currency branding from the server config (BrandingPayload at login) and the shop title, undone on quit. */
class BrandingTest extends HostTestBase {

    @Test
    void renamedCurrencyShowsInChatAndScreensUntilQuit() throws Exception {
        host.stopServer();
        Path toml = Path.of("world", "serverconfig", "zenvaza_economy-server.toml");
        Files.writeString(toml, Files.readString(toml).replace("\"ZenvazaCoins\"", "\"Pearls\"").replace("\"OCS\"", "\"PR\"")
                .replace("\"after\"", "\"before\"").replace("\"[OCS]\"", "\"[Bank]\""));
        host.startServer();
        // With position before, the symbol comes first: PR 500 rather than 500 OCS.
        assertPrinted(run("/ocsadmin add 500"), "[chat Dev] [Bank] Added PR 500 to your balance.");
        run("/ocs shop");
        assertPrinted(run("screen"), "button \"Buy PR\"");
        assertPrinted(run("screen"), "text \"Buy Pearls with PayPal\"");
        // The {currency} placeholder in the title is filled with the renamed currency, giving
        // Pearls Market.
        assertPrinted(run("/ocsadmin gui title set {currency} Market"), "[chat Dev] [Bank] Shop title set to Pearls Market.");
        run("click Close");
        run("/ocs shop");
        assertPrinted(run("screen"), "[screen] Pearls Market (ZenvazaShopScreen");
        host.stopServer();
        assertEquals("[OCS] Shop reloaded.", Component.translatable("message.zenvaza_economy.admin.shop_reloaded").getString());
    }
}
