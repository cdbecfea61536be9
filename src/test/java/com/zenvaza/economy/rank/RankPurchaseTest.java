/*
 * Buys the VIP rank twice and checks that only the first purchase grants it and keeps a price. It
 * then turns the subscription's auto-renewal off through the toggle payload and reads the flag
 * back.
 */
package com.zenvaza.economy.rank;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.network.payloads.ToggleRankRenewalPayload;
import com.zenvaza.economy.shop.ShopTestBase;

class RankPurchaseTest extends ShopTestBase {

    @Test
    void rankIsAddedOnceAndItsSubscriptionRenewalCanBeToggled() throws IOException {
        run("/ocsadmin add 600");
        assertPrinted(buy(dev, VIP, true), "[chat Dev] [OCS] You bought VIP.");
        assertTrue(Files.readString(Path.of("world/serverconfig/ftbranks/players.snbt")).contains("\"vip\": true"));
        assertPrinted(buy(dev, VIP, true), "[chat Dev] [OCS] You already have the rank vip.");
        // 600 less one kept VIP price leaves 300, so the repeat purchase cost nothing.
        assertEquals(300, balance(dev));
        assertTrue(RankSubscriptionManager.getSubscriptionsForPlayer(dev.getUUID()).get(0).renewable);
        // The subscription list is read straight from RankSubscriptionManager, so the toggle is
        // checked on the stored flag and not only on the message.
        assertPrinted(send(dev, new ToggleRankRenewalPayload("vip", false)), "[OCS] Auto-renewal for rank vip: disabled.");
        assertFalse(RankSubscriptionManager.getSubscriptionsForPlayer(dev.getUUID()).get(0).renewable);
    }
}
