/*
 * Checks chunk purchases through the chunk payload. The mod's own limit and the FTB Chunks limit
 * refuse before any debit. A valid purchase runs the claim command and records the extra claims,
 * and chunkreset sets the purchased count back to zero. A second test shows the generic shop route
 * refuses the chunk entry and silently drops bad or wrong indices.
 */
package com.zenvaza.economy.shop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.data.ModAttachments;
import com.zenvaza.economy.network.payloads.ChunkBuyPayload;

class ChunkPurchaseTest extends ShopTestBase {

    @Test
    void limitsRefuseBeforeDebitThenTheGrantRunsAndChunkresetGivesBack() throws IOException {
        run("/ocsadmin add 1000");
        assertPrinted(send(dev, new ChunkBuyPayload(CHUNK, 11)), "You can buy only 10 more chunks (limit: 10).");
        // A max of 3 in the world config puts the FTB Chunks limit below the mod's 10, so a
        // request for 4 fails on that check.
        Files.writeString(Files.createDirectories(Path.of("world/serverconfig")).resolve("ftbchunks-world.snbt"), "{\n\tmax_claimed_chunks: 3\n}\n");
        assertPrinted(send(dev, new ChunkBuyPayload(CHUNK, 4)), "You can claim only 3 more chunks (FTB Chunks limit: 3).");
        // Both refusals left the balance untouched.
        assertEquals(1000, balance(dev));
        List<String> out = send(dev, new ChunkBuyPayload(CHUNK, 3));
        assertPrinted(out, "[command] ftbchunks claim_for Dev 3");
        assertTrue(Files.readString(Path.of("world/ftbchunks/extra_claims.properties")).contains(dev.getStringUUID() + "=3"));
        // 1000 less 700 is 300 for 3 chunks, so 100 each.
        assertEquals(700, balance(dev));
        assertPrinted(run("/ocsadmin chunkreset Dev"), "Dev: 3 purchased chunks reset, now 0 of 10.");
        assertEquals(0, dev.getData(ModAttachments.CHUNK_PURCHASE_DATA).getPurchasedChunks());
    }

    @Test
    void chunkEntryOnTheGenericRouteIsRefusedAndBadIndicesAreIgnored() {
        run("/ocsadmin add 1000");
        assertPrinted(buy(dev, CHUNK, false), "[chat Dev] [OCS] Chunks are bought from the chunk purchase screen.");
        List<List<String>> ignored = List.of(buy(dev, 99, false), buy(dev, -1, false), send(dev, new ChunkBuyPayload(7, 1)), send(dev, new ChunkBuyPayload(DIAMONDS, 1)));
        // An empty output for each call means nothing was printed or sent.
        assertTrue(ignored.stream().allMatch(List::isEmpty), ignored::toString);
        assertEquals(1000, balance(dev));
    }
}
