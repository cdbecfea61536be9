/*
 * Counts how often each player has bought each shop entry, in a nested map from player UUID string
 * to purchase id to count, stored as JSON. init loads the file and writes it straight back, and
 * each method that changes a count saves the whole map at once. Entries are looked up by
 * purchaseId, which ensurePurchaseId is called to set before any access. An entry's limit comes
 * from getEffectivePurchaseLimit, and a limit of zero or less is never reached.
 */
package com.zenvaza.economy.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.shop.ShopEntry;
import com.zenvaza.economy.util.AtomicFileWriter;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PurchaseLimitManager {
    private static final Path FILE = Path.of("config", "zenvaza_economy", "player_shop_purchases.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Outer keys are player UUID strings, inner keys are purchase ids. resetPlayerEntry removes an
     * inner map once it becomes empty.
     */
    private static final Map<String, Map<String, Integer>> PURCHASES = new HashMap<>();

    private PurchaseLimitManager() {
    }

    /**
     * When no file existed, or loading failed and left the map empty, this save writes an empty
     * JSON object.
     */
    public static void init() {
        load();
        save();
    }

    public static void shutdown() {
        save();
    }

    /**
     * A negative count stored in the file reads as 0.
     */
    public static int getPurchaseCount(UUID playerUuid, ShopEntry entry) {
        if (playerUuid == null || entry == null) {
            return 0;
        }
        entry.ensurePurchaseId();
        Map<String, Integer> playerPurchases = PURCHASES.get(playerUuid.toString());
        if (playerPurchases == null) {
            return 0;
        }
        return Math.max(0, playerPurchases.getOrDefault(entry.purchaseId, 0));
    }

    /**
     * With limit 3 and count 3 this returns true. With limit 0 it returns false whatever the
     * count.
     */
    public static boolean hasReachedLimit(UUID playerUuid, ShopEntry entry) {
        int limit = entry == null ? 0 : entry.getEffectivePurchaseLimit();
        return limit > 0 && getPurchaseCount(playerUuid, entry) >= limit;
    }

    public static void recordPurchase(UUID playerUuid, ShopEntry entry) {
        // Only purchase-limited types and RANK entries are counted; any other entry returns
        // without touching the map or the file.
        if (playerUuid == null || entry == null || (!entry.isPurchaseLimitedType() && entry.type != ShopEntry.Type.RANK)) {
            return;
        }

        entry.ensurePurchaseId();
        Map<String, Integer> playerPurchases = PURCHASES.computeIfAbsent(playerUuid.toString(), ignored -> new HashMap<>());
        // A stored negative count is treated as 0, so the next purchase records 1. A stored 2
        // becomes 3.
        int currentCount = Math.max(0, playerPurchases.getOrDefault(entry.purchaseId, 0));
        playerPurchases.put(entry.purchaseId, currentCount + 1);
        save();
    }

    /**
     * Returns true only when the player had recorded purchases, and only then is the file
     * rewritten.
     */
    public static boolean resetPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }
        boolean removed = PURCHASES.remove(playerUuid.toString()) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    public static boolean resetPlayerEntry(UUID playerUuid, ShopEntry entry) {
        if (playerUuid == null || entry == null) {
            return false;
        }
        entry.ensurePurchaseId();
        Map<String, Integer> playerPurchases = PURCHASES.get(playerUuid.toString());
        if (playerPurchases == null) {
            return false;
        }
        boolean removed = playerPurchases.remove(entry.purchaseId) != null;
        // Dropping the empty inner map keeps the player key from staying in the file with no
        // counts.
        if (playerPurchases.isEmpty()) {
            PURCHASES.remove(playerUuid.toString());
        }
        if (removed) {
            save();
        }
        return removed;
    }

    private static void load() {
        try {
            Files.createDirectories(FILE.getParent());
            PURCHASES.clear();
            if (!Files.exists(FILE)) {
                return;
            }

            try (Reader reader = Files.newBufferedReader(FILE)) {
                Map<String, Map<String, Integer>> loaded = GSON.fromJson(reader, new TypeToken<Map<String, Map<String, Integer>>>() {
                }.getType());
                if (loaded != null) {
                    for (Map.Entry<String, Map<String, Integer>> playerEntry : loaded.entrySet()) {
                        // Each player's map is copied into its own HashMap, so later edits change
                        // only the stored copy. A null entry holds no counts and is skipped.
                        if (playerEntry.getValue() != null) {
                            PURCHASES.put(playerEntry.getKey(), new HashMap<>(playerEntry.getValue()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("Failed to load player_shop_purchases.json", e);
            // init saves right after loading, so the unreadable file is copied aside first.
            AtomicFileWriter.keepUnreadable(FILE);
        }
    }

    /**
     * Overwrites the file directly through a new writer. Errors are logged and not rethrown, so
     * callers cannot tell that a write failed and the in-memory counts stay as they are.
     */
    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(PURCHASES, writer);
            }
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("Failed to save player_shop_purchases.json", e);
        }
    }
}
