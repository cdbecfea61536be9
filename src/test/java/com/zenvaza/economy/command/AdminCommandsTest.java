/*
 * Drives the operator commands that reset purchase counts and chunk purchases, test ranks, store
 * PayPal credentials and change the shop title, checking both the chat replies and the stored
 * state.
 */
package com.zenvaza.economy.command;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.data.ModAttachments;
import com.zenvaza.economy.data.PlayerChunkPurchaseData;
import com.zenvaza.economy.data.PurchaseLimitManager;
import com.zenvaza.economy.shop.ShopEntry;

class AdminCommandsTest extends HostTestBase {

    @Test
    void resetPurchasesForAllOrOneEntry() {
        // The target must be online; before Bob joins, the command only reports that he is not.
        assertPrinted(run("/ocsadmin resetpurchases Bob"), "Player Bob is not online.");
        run("join Bob");
        assertPrinted(run("/ocsadmin resetpurchases Bob"), "Bob has no purchases to reset.");
        // One purchase of the first rank entry is recorded directly, so the reset has a count to
        // clear.
        ShopEntry rank = ShopConfig.getEntries().stream().filter(e -> e.type == ShopEntry.Type.RANK).findFirst().orElseThrow();
        PurchaseLimitManager.recordPurchase(host.player("Bob").getUUID(), rank);
        // A name matching no entry is echoed back and leaves the count at 1, while the entry's
        // name in lower case still matches.
        assertPrinted(run("/ocsadmin resetpurchases Bob No Such Entry"), "No Such Entry");
        assertEquals(1, PurchaseLimitManager.getPurchaseCount(host.player("Bob").getUUID(), rank));
        run("/ocsadmin resetpurchases Bob " + rank.name.toLowerCase());
        assertEquals(0, PurchaseLimitManager.getPurchaseCount(host.player("Bob").getUUID(), rank));
    }

    @Test
    void chunkResetGivesChunksBack() {
        run("join Bob");
        assertPrinted(run("/ocsadmin chunkreset Bob"), "Bob has no purchased chunks.");
        PlayerChunkPurchaseData data = host.player("Bob").getData(ModAttachments.CHUNK_PURCHASE_DATA);
        data.addPurchasedChunks(5);
        // Resetting 2 of 5 purchased chunks leaves 3, and Bob is told in chat.
        List<String> out = run("/ocsadmin chunkreset Bob 2");
        assertPrinted(out, "[chat Bob]");
        assertEquals(3, host.player("Bob").getData(ModAttachments.CHUNK_PURCHASE_DATA).getPurchasedChunks());
    }

    @Test
    void rankTestWithoutSubscriptionIsADecoratedError() {
        // Without a subscription the command fails, and the error carries the red prefix and white
        // body codes.
        assertPrinted(run("/ocsadmin ranktest Bob vip 30"), "[chat Dev] §c[OCS] §f");
    }

    @Test
    void payPalCredentialsAreStoredEncryptedAndShownMasked() throws Exception {
        assertPrinted(run("/ocsadmin paypal status"), "PayPal is not configured");
        // This client ID is refused, so nothing is saved.
        assertPrinted(run("/ocsadmin paypal set VOTRE_CLIENT_ID_ICI s3cret"), "Could not save the PayPal credentials.");
        assertPrinted(run("/ocsadmin paypal set abcd-1234 s3cret"), "(client ID ***1234)");
        String stored = Files.readString(Path.of("config", "zenvaza_economy", "secret.properties"));
        // The file holds an encoded client ID entry and neither plain value; status shows only the
        // last four characters, ***1234.
        assertFalse(stored.contains("abcd-1234") || stored.contains("s3cret"));
        assertTrue(stored.matches("(?s).*paypal\\.client_id_enc=\\S+.*"));
        assertPrinted(run("/ocsadmin paypal status"), "PayPal is configured (client ID ***1234)");
    }

    @Test
    void guiTitleIsSavedToTheConfigAndBroadcast() throws Exception {
        run("join Bob");
        List<String> out = run("/ocsadmin gui title set Ma Boutique");
        // Setting the title sends a branding packet to Bob and writes shop_title to the TOML;
        // reset writes an empty string, and the title shown falls back to Zenvaza Shop.
        assertPrinted(out, "[packet Bob] BrandingPayload[");
        assertPrinted(out, "shopTitle=Ma Boutique]");
        Path toml = Path.of("world", "serverconfig", "zenvaza_economy-server.toml");
        assertTrue(Files.readString(toml).contains("shop_title = \"Ma Boutique\""));
        assertPrinted(run("/ocsadmin gui title"), "Shop title: Ma Boutique");
        assertPrinted(run("/ocsadmin gui title reset"), "Shop title reset to Zenvaza Shop.");
        assertTrue(Files.readString(toml).contains("shop_title = \"\""));
    }
}
