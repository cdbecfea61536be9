/*
 * Buys a one-time item and a rank, then, with the server stopped, adds a null purchase record, a
 * subscription holding only a player id and a non-numeric balance, each for another player.
 */
package com.zenvaza.economy.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.rank.RankSubscriptionManager;
import com.zenvaza.economy.shop.ShopTestBase;

/** Store files damaged while the server was down: the records around a bad one stay, and an unreadable file is kept aside. */
class DamagedStoreTest extends ShopTestBase {

    @Test
    void badRecordsDoNotEraseTheOthersAtStart() throws Exception {
        run("/ocsadmin add 400");
        buy(dev, DIAMONDS, false);
        buy(dev, VIP, false);
        host.stopServer();
        Path dir = Path.of("config", "zenvaza_economy");
        String other = UUID.randomUUID().toString();
        Path purchases = dir.resolve("player_shop_purchases.json");
        // substring(1) drops the file's opening brace or bracket so the extra record is spliced in
        // first.
        Files.writeString(purchases, "{\"" + other + "\": null," + Files.readString(purchases).substring(1));
        Path subscriptions = dir.resolve("rank_subscriptions.json");
        Files.writeString(subscriptions, "[{\"playerUuid\": \"" + other + "\"}," + Files.readString(subscriptions).substring(1));
        String balances = "{\"balances\": {\"" + other + "\": \"many\"}}";
        Files.writeString(dir.resolve("player_balances.json"), balances);
        host.startServer();
        dev = host.player("Dev");
        // After restart Dev's own records still load: the diamond is refused as already bought and
        // one subscription remains.
        assertPrinted(buy(dev, DIAMONDS, false), "[chat Dev] [OCS] You already bought this one-time entry.");
        assertEquals(1, RankSubscriptionManager.getSubscriptionsForPlayer(dev.getUUID()).size());
        run("/ocsadmin add 1");
        // The copy kept beside the unreadable balances file still holds its exact original text.
        assertEquals(balances, Files.readString(dir.resolve("player_balances.json.unreadable")));
    }
}
