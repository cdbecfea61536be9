/*
 * Walks the admin screen through its buttons: only operators may open it, then shop and config
 * reload, balance buttons, a player picker that fills the name box, give and take with a typed
 * amount, per-entry and full purchase resets, and the editor link.
 */
package com.zenvaza.economy.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.data.PurchaseLimitManager;

/** The admin screen, opened by right-clicking the admin block (OpenGuiPayload(1)). */
class AdminScreenTest extends HostTestBase {

    @Test
    void adminPanelActions() throws Exception {
        loadDefaultShop(); // written for the editor to read
        run("join Bob");
        assertPrinted(run("use zenvaza_admin_block by Bob"), "[chat Bob] [OCS] Only operators can use this block.");
        UUID bob = host.player("Bob").getUUID();
        // Bob gets one purchase of each of the first two entries, so a per-entry reset can be told
        // apart from a full one.
        PurchaseLimitManager.recordPurchase(bob, ShopConfig.getEntries().get(0));
        PurchaseLimitManager.recordPurchase(bob, ShopConfig.getEntries().get(1));
        run("use zenvaza_admin_block");
        assertInstanceOf(ZenvazaAdminScreen.class, host.minecraft.screen);
        assertPrinted(run("click Reload shop"), "[chat Dev] [OCS] Shop reloaded.");
        assertPrinted(run("click Reload config"), "[chat Dev] [OCS] Config changes take effect after a server restart.");
        run("click +1000");
        run("click -100");
        // The +1000 and -100 buttons change Dev's own balance: 0 + 1000 - 100 = 900.
        assertPrinted(run("/ocs"), "[chat Dev] [OCS] Your balance: 900 OCS");
        assertPrinted(run("click 10"), "(OnlinePlayerPickerScreen)");
        run("type 1 bo");
        assertPrinted(run("click Bob"), "(ZenvazaAdminScreen)");
        assertPrinted(run("screen"), "editbox \"Player\" value=\"Bob\"");
        run("type 11 12x");
        // 12x is not a whole number, so the give button sends nothing and no chat line appears.
        List<String> nothing = run("click Give to player");
        assertFalse(nothing.toString().contains("[chat"), nothing::toString);
        run("type 11 250");
        assertPrinted(run("click Give to player"), "[chat Dev] [OCS] Added 250 OCS to Bob.");
        assertPrinted(run("click Take from player"), "[chat Dev] [OCS] Removed 250 OCS from Bob.");
        run("click 15");
        run("click Bob");
        run("type 16 Diamond");
        assertPrinted(run("click Reset entry"), "[chat Dev] [OCS] Purchases of Diamond reset for Bob.");
        // Only Diamond, the first entry, was reset; the second still counts 1 until the full
        // reset.
        assertEquals(1, PurchaseLimitManager.getPurchaseCount(bob, ShopConfig.getEntries().get(1)));
        assertPrinted(run("click Reset all purchases"), "[chat Dev] [OCS] All purchases of Bob were reset.");
        assertEquals(0, PurchaseLimitManager.getPurchaseCount(bob, ShopConfig.getEntries().get(1)));
        run("click Open shop editor");
        assertInstanceOf(ZenvazaShopEditorScreen.class, host.minecraft.screen);
    }
}
