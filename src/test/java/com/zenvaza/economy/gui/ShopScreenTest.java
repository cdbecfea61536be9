/*
 * Before each test, builds a shop of five gems, a command, a chunk entry and a renewable VIP rank,
 * gives Dev 5000 coins and opens the shop; the tests then check tabs, category filters, paging,
 * the confirm and chunk-quantity screens and subscriptions. The default shop is restored after
 * each test.
 */
package com.zenvaza.economy.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.config.ShopConfig;

/** The shop screen from /ocs shop, on a shop of 8 entries (2 pages of 4) and no coin packs. */
class ShopScreenTest extends HostTestBase {
    @BeforeEach
    void eightEntriesNoPacks() throws Exception {
        StringBuilder items = new StringBuilder();
        // Single quotes become double quotes before saving; prices run 10 to 14 and names Gem 0 to
        // Gem 4.
        for (int i = 0; i < 5; i++) items.append("{'type':'item','item':'minecraft:diamond','price':").append(10 + i).append(",'name':'Gem ").append(i).append("','category':'items'},");
        ShopConfig.saveAndReload(("{'coinPackages':[],'shopItems':[" + items
                + "{'type':'command','command':'say {player}','price':5,'name':'Shout','category':'commands'},"
                + "{'type':'chunk','count':1,'price':100,'name':'Land','category':'chunks'},"
                + "{'type':'rank','rank':'vip','price':1000,'name':'VIP','category':'ranks','duration_days':30,'renewable_allowed':true}]}").replace('\'', '"'));
        run("/ocsadmin add 5000");
        run("/ocs shop");
    }

    @AfterEach
    void restoreDefaultShop() throws Exception {
        loadDefaultShop();
    }

    @Test
    void tabsCategoriesPagingBalanceAndPlaceholders() {
        List<String> packs = run("screen");
        // The first tab shows 5000, and with no packs its button shows Loading...; the menu blur
        // is 0 while the shop is open and back to 5 after Close.
        assertPrinted(packs, "text \"5000\"");
        assertPrinted(packs, "button \"Loading...\"");
        assertEquals(0, host.minecraft.options.menuBackgroundBlurriness().get());
        run("click Catalog");
        // Eight entries at four per page make two pages, so Gem 4 at 14 OCS lands on page 2.
        assertPrinted(run("screen"), "Page 1 / 2");
        run("click Next");
        List<String> page2 = run("screen");
        assertPrinted(page2, "Page 2 / 2");
        assertPrinted(page2, "button \"Gem 4 • 14 OCS\"");
        run("click Commands");
        List<String> commands = run("screen");
        assertPrinted(commands, "button \"Shout • 5 OCS\"");
        assertFalse(commands.toString().contains("Gem"));
        run("click Subscriptions");
        assertPrinted(run("screen"), "button \"No active subscriptions\"");
        run("click Close");
        assertNull(host.minecraft.screen);
        assertEquals(5, host.minecraft.options.menuBackgroundBlurriness().get());
    }

    @Test
    void catalogEntryIsConfirmedAndBoughtWithTheRenewalChoice() {
        run("click Catalog");
        assertPrinted(run("click Gem 0"), "(PurchaseConfirmScreen)");
        // Gem 0 costs 10, so the balance then reads 4990, and VIP's 1000 later leaves 3990.
        assertPrinted(run("click Buy"), "[chat Dev] [OCS] You bought Gem 0.");
        run("/ocs shop");
        assertPrinted(run("screen"), "text \"4990\"");
        run("click Catalog");
        run("click Next");
        run("click VIP");
        assertPrinted(run("click Auto-renew: No"), "Auto-renew: No");
        assertPrinted(run("click Buy"), "[chat Dev] [OCS] You bought VIP.");
        run("/ocs shop");
        run("click Subscriptions");
        List<String> subscriptions = run("screen");
        assertPrinted(subscriptions, "text \"3990\"");
        assertPrinted(subscriptions, "Renew: ON");
    }

    @Test
    void chunkEntryTakesAQuantity() {
        run("click Catalog");
        run("click Next");
        assertPrinted(run("click Land"), "(ChunkBuyScreen)");
        // A non-numeric quantity shows an error and Confirm sends nothing; 3 chunks at 100 each
        // total 300.
        run("type 1 abc");
        assertPrinted(run("screen"), "text \"Invalid quantity\"");
        List<String> refused = run("click Confirm purchase");
        assertFalse(refused.toString().contains("[chat"), refused::toString);
        assertInstanceOf(ChunkBuyScreen.class, host.minecraft.screen);
        run("type 1 3");
        assertPrinted(run("screen"), "text \"Total: 3 chunks for 300 OCS\"");
        assertPrinted(run("click Confirm purchase"), "[chat Dev] [OCS] Bought 3 chunks for 300 OCS.");
    }

    @Test
    void rowsPointAtTheUnfilteredEntryList() {
        run("click Catalog");
        run("click Commands");
        // Shout is the only row under Commands, and buying it from the filtered list reaches the
        // Shout entry.
        run("click Shout");
        assertPrinted(run("click Buy"), "[chat Dev] [OCS] You bought Shout.");
    }
}
