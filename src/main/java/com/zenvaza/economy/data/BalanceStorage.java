/*
 * Keeps each player's coin balance and a set of processed transaction keys in memory and mirrors
 * both to one JSON file. init fills them from disk and rewrites the old flat layout into the
 * versioned one. Each mutator changes memory, saves the whole file, and undoes its change when the
 * save fails, so memory matches the last successful write. Every public method is synchronized on
 * the class, so no two run at once. Stored balances are only visible after init has run.
 */
package com.zenvaza.economy.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.util.AtomicFileWriter;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class BalanceStorage {
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final Path FILE = Path.of("config", "zenvaza_economy", "player_balances.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keys are UUID strings from UUID.toString. Loading and the UUID-based setters accept only
     * non-negative values.
     */
    private static final Map<String, Integer> BALANCES = new HashMap<>();
    /**
     * Keys take the form "paypal:" plus an order id. Keys read from the file are kept only if they
     * are non-blank and at most 256 characters.
     */
    private static final Set<String> PROCESSED_TRANSACTIONS = new HashSet<>();

    /**
     * Written into every save, but init does not read it: it tells the two layouts apart only by
     * whether a "balances" key is present.
     */
    private static final int SCHEMA_VERSION = 2;

    private BalanceStorage() {
    }

    /**
     * Outcome of creditPayPalTransaction. Only CREDITED leaves memory and the file changed.
     */
    public enum CreditResult {
        CREDITED,
        ALREADY_CREDITED,
        INVALID,
        OVERFLOW,
        PERSISTENCE_FAILED
    }

    /**
     * Clears both maps before reading, so calling this again never merges old data. Any failure is
     * logged and not rethrown, which leaves only the entries read before the error; the file is
     * then copied aside, so the next save does not erase what it held.
     */
    public static synchronized void init() {
        try {
            Files.createDirectories(FILE.getParent());
            BALANCES.clear();
            PROCESSED_TRANSACTIONS.clear();

            if (!Files.exists(FILE)) {
                return;
            }

            // Set for the flat layout so the file is rewritten in the new layout once the reader
            // has closed.
            boolean legacyFormat = false;

            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                JsonElement parsedRoot = JsonParser.parseReader(reader);
                if (!parsedRoot.isJsonObject()) {
                    throw new IllegalStateException("player_balances.json root must be an object");
                }

                JsonObject root = parsedRoot.getAsJsonObject();
                // A file such as {"<uuid>": 50} has no "balances" key, so it takes the else branch
                // and is read as the legacy map.
                if (root.has("balances")) {
                    Map<String, Integer> loaded = GSON.fromJson(root.get("balances"), new TypeToken<Map<String, Integer>>() {
                    }.getType());
                    if (loaded != null) {
                        loadValidatedBalances(loaded);
                    }

                    JsonElement processed = root.get("processedTransactions");
                    // When "processedTransactions" is absent, nothing is added and the set stays
                    // empty.
                    Set<String> transactions = processed == null
                            ? null
                            : GSON.fromJson(processed, new TypeToken<Set<String>>() {
                            }.getType());
                    if (transactions != null) {
                        transactions.stream()
                                .filter(value -> value != null && !value.isBlank() && value.length() <= 256)
                                .forEach(PROCESSED_TRANSACTIONS::add);
                    }
                } else {
                    Map<String, Integer> loaded = GSON.fromJson(root, new TypeToken<Map<String, Integer>>() {
                    }.getType());
                    if (loaded != null) {
                        loadValidatedBalances(loaded);
                    }
                    legacyFormat = true;
                }
            }

            // A failed rewrite here is logged by saveInternal, and the loaded data stays in
            // memory.
            if (legacyFormat) {
                saveInternal();
            }
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("Failed to load player_balances.json", e);
            AtomicFileWriter.keepUnreadable(FILE);
        }
    }

    /**
     * A key that is not a UUID makes fromString throw, which is caught per entry so the remaining
     * entries still load. Null or negative values are dropped without a warning.
     */
    private static void loadValidatedBalances(Map<String, Integer> loaded) {
        for (Map.Entry<String, Integer> entry : loaded.entrySet()) {
            try {
                UUID.fromString(entry.getKey());
                Integer balance = entry.getValue();
                if (balance != null && balance >= 0) {
                    BALANCES.put(entry.getKey(), balance);
                }
            } catch (Exception ignored) {
                ZenvazaEconomyMod.LOGGER.warn("Ignored invalid player balance entry for key {}", entry.getKey());
            }
        }
    }

    /**
     * Reports nothing to the caller; a failure only shows in the log.
     */
    public static synchronized void save() {
        saveInternal();
    }

    /**
     * Serializes both collections in full on each call and returns false on any exception, so
     * callers can roll back.
     */
    private static boolean saveInternal() {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("schemaVersion", SCHEMA_VERSION);
            root.add("balances", GSON.toJsonTree(BALANCES));
            root.add("processedTransactions", GSON.toJsonTree(PROCESSED_TRANSACTIONS));
            AtomicFileWriter.writeString(FILE, GSON.toJson(root), StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("Failed to save player_balances.json", e);
            return false;
        }
    }

    /**
     * Copies the coin count from the player's attachment. If the save fails, the earlier stored
     * value, or its absence, is restored, while the attachment itself is left as it was.
     */
    public static synchronized void syncFromPlayer(ServerPlayer player) {
        String key = player.getUUID().toString();
        Integer previous = BALANCES.put(key, player.getData(ModAttachments.BALANCE).getCoins());
        if (!saveInternal()) {
            restoreBalance(key, previous);
        }
    }

    public static synchronized boolean hasStoredBalance(UUID uuid) {
        return uuid != null && BALANCES.containsKey(uuid.toString());
    }

    /**
     * An unknown or null player reads as 0, the same as a stored 0; hasStoredBalance tells the two
     * apart.
     */
    public static synchronized int getBalance(UUID uuid) {
        if (uuid == null) {
            return 0;
        }
        return BALANCES.getOrDefault(uuid.toString(), 0);
    }

    /**
     * A negative balance or null UUID is refused before anything is changed.
     */
    public static synchronized boolean setBalance(UUID uuid, int balance) {
        if (uuid == null || balance < 0) {
            return false;
        }

        String key = uuid.toString();
        Integer previous = BALANCES.put(key, balance);
        if (saveInternal()) {
            return true;
        }

        restoreBalance(key, previous);
        return false;
    }

    /**
     * A missing entry counts as 0. With current 30, removing 50 returns false, while removing 30
     * stores 0. Removing 0 always succeeds and writes an entry with the current value.
     */
    public static synchronized boolean tryRemoveCoins(UUID uuid, int amount) {
        if (uuid == null || amount < 0) {
            return false;
        }

        String key = uuid.toString();
        int current = BALANCES.getOrDefault(key, 0);
        if (current < amount) {
            return false;
        }

        Integer previous = BALANCES.put(key, current - amount);
        if (saveInternal()) {
            return true;
        }

        restoreBalance(key, previous);
        return false;
    }

    public static synchronized boolean addCoins(UUID uuid, int amount) {
        if (uuid == null || amount < 0) {
            return false;
        }

        String key = uuid.toString();
        int current = BALANCES.getOrDefault(key, 0);
        // The subtraction form cannot overflow. With current 2147483600 and amount 100, 100 > 47,
        // so the add is refused.
        if (amount > Integer.MAX_VALUE - current) {
            return false;
        }

        Integer previous = BALANCES.put(key, current + amount);
        if (saveInternal()) {
            return true;
        }

        restoreBalance(key, previous);
        return false;
    }

    /**
     * Checks run in order: invalid input, then duplicate order, then overflow. Unlike addCoins, an
     * amount of 0 is INVALID. A repeated order id returns ALREADY_CREDITED without crediting
     * again.
     */
    public static synchronized CreditResult creditPayPalTransaction(UUID uuid, int amount, String orderId) {
        if (uuid == null || amount <= 0 || orderId == null || orderId.isBlank() || orderId.length() > 128) {
            return CreditResult.INVALID;
        }

        String key = "paypal:" + orderId;
        if (PROCESSED_TRANSACTIONS.contains(key)) {
            return CreditResult.ALREADY_CREDITED;
        }

        String balanceKey = uuid.toString();
        int current = BALANCES.getOrDefault(balanceKey, 0);
        if (amount > Integer.MAX_VALUE - current) {
            return CreditResult.OVERFLOW;
        }

        Integer previous = BALANCES.put(balanceKey, current + amount);
        // The order key is added before saving so the credit and its marker land in the same
        // write. On failure both are undone, so the same order can be retried.
        PROCESSED_TRANSACTIONS.add(key);
        if (saveInternal()) {
            return CreditResult.CREDITED;
        }
        restoreBalance(balanceKey, previous);
        PROCESSED_TRANSACTIONS.remove(key);
        return CreditResult.PERSISTENCE_FAILED;
    }

    /**
     * A null previous value means no entry existed, so the key is removed rather than mapped to
     * null.
     */
    private static void restoreBalance(String key, Integer previous) {
        if (previous == null) {
            BALANCES.remove(key);
        } else {
            BALANCES.put(key, previous);
        }
    }
}
