/*
 * Tracks timed rank purchases per player and stores them, along with messages still owed to
 * offline players, as JSON files under config. init loads and rewrites both files, then starts one
 * background thread that every 15 seconds hands processDueSubscriptions to the server with
 * server.tell, so the expiry pass runs as a server task. A due subscription is either charged its
 * stored price again and extended, or has its rank removed through FtbRanksIntegration and is
 * dropped. The player is messaged at once if online; otherwise the message is queued until
 * handlePlayerLogin replays it. Records are keyed by player UUID plus lowercase rank.
 */
package com.zenvaza.economy.rank;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.data.BalanceStorage;
import com.zenvaza.economy.data.ModAttachments;
import com.zenvaza.economy.data.PlayerBalance;
import com.zenvaza.economy.network.ServerPayloadHandler;
import com.zenvaza.economy.shop.ShopEntry;
import com.zenvaza.economy.util.AtomicFileWriter;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class RankSubscriptionManager {
    /**
     * Relative paths resolve against the process working directory, not the world folder; both
     * files share the config/zenvaza_economy directory.
     */
    private static final Path FILE = Path.of("config", "zenvaza_economy", "rank_subscriptions.json");
    private static final Path NOTIFICATION_FILE = Path.of("config", "zenvaza_economy", "rank_notifications.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keyed by key(), e.g. a purchase of "VIP" is stored under "<uuid>|vip", so one player holds
     * at most one record per rank regardless of case.
     */
    private static final Map<String, RankSubscription> SUBSCRIPTIONS = new HashMap<>();
    private static final Map<String, LinkedHashSet<String>> PENDING_NOTIFICATIONS = new HashMap<>();

    /**
     * Null before init and after shutdown; the timer task, the expiry pass and the notify/refresh
     * helpers check it before using it.
     */
    private static MinecraftServer server;
    private static ScheduledExecutorService executor;

    private RankSubscriptionManager() {
    }

    public static void init(MinecraftServer minecraftServer) {
        server = minecraftServer;
        load();
        loadNotifications();
        // Writing back right after loading creates missing files and rewrites existing ones from
        // the in-memory maps.
        save();
        saveNotifications();

        // A second init replaces the timer rather than adding another one.
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Zenvaza-Rank-Subscriptions"));
        // The timer thread only enqueues a task; the expiry pass runs when the server processes
        // it, with a 15 s first delay and 15 s between the end of one run and the start of the
        // next.
        executor.scheduleWithFixedDelay(() -> {
            if (server != null) {
                server.tell(new TickTask(server.getTickCount(), RankSubscriptionManager::processDueSubscriptions));
            }
        }, 15L, 15L, TimeUnit.SECONDS);
    }

    /**
     * The timer stops before the final save so no new pass is queued; server is cleared last, so a
     * pass still queued afterwards returns at its null check.
     */
    public static void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        save();
        saveNotifications();
        server = null;
    }

    public static void handlePlayerLogin(ServerPlayer player) {
        String uuid = player.getUUID().toString();
        // Removing the queue before sending means each message is delivered once; the file is
        // rewritten only when something was actually sent.
        LinkedHashSet<String> queue = PENDING_NOTIFICATIONS.remove(uuid);
        if (queue == null || queue.isEmpty()) {
            return;
        }
        for (String message : queue) {
            player.sendSystemMessage(notificationComponent(message));
        }
        saveNotifications();
    }

    /**
     * A duration of zero or less is treated as permanent and isn't tracked. A new purchase
     * replaces any record for the same player and rank, resetting expiry from now instead of
     * adding to the remaining time.
     */
    public static void registerPurchase(ServerPlayer player, ShopEntry entry, boolean renewable) {
        if (entry.rankDurationDays <= 0 || entry.rank == null || entry.rank.isBlank()) {
            return;
        }

        // The 24L literal makes the product a long; 30 days gives 30 × 86,400,000 = 2,592,000,000
        // ms, which is beyond int range.
        long durationMillis = entry.rankDurationDays * 24L * 60L * 60L * 1000L;
        RankSubscription subscription = new RankSubscription();
        subscription.playerUuid = player.getUUID().toString();
        subscription.playerName = player.getName().getString();
        subscription.rank = entry.rank;
        subscription.price = entry.price;
        subscription.durationDays = entry.rankDurationDays;
        subscription.renewable = renewable;
        subscription.expiresAt = System.currentTimeMillis() + durationMillis;

        SUBSCRIPTIONS.put(key(subscription.playerUuid, subscription.rank), subscription);
        save();
        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("RANK_SUBSCRIPTION_REGISTER", subscription.playerName, subscription.rank, CurrencySettings.active().format(subscription.price), "SUCCESS", "durationDays=" + subscription.durationDays + ",renewable=" + subscription.renewable));
    }

    public static String getDurationLabel(ShopEntry entry) {
        // Matches registerPurchase: durations of zero or less are shown as permanent.
        return entry.rankDurationDays <= 0 ? "Permanent" : entry.rankDurationDays + " jour(s)";
    }

    /**
     * Builds copies so callers never hold the stored records; an expired record still appears
     * until the next expiry pass handles it. Order follows HashMap iteration and is unspecified.
     */
    public static java.util.List<ClientSubscriptionView> getSubscriptionsForPlayer(UUID playerUuid) {
        java.util.List<ClientSubscriptionView> result = new java.util.ArrayList<>();
        for (RankSubscription subscription : SUBSCRIPTIONS.values()) {
            if (!subscription.playerUuid.equals(playerUuid.toString())) {
                continue;
            }
            ClientSubscriptionView view = new ClientSubscriptionView();
            view.rank = subscription.rank;
            view.price = subscription.price;
            view.durationDays = subscription.durationDays;
            view.renewable = subscription.renewable;
            view.expiresAt = subscription.expiresAt;
            result.add(view);
        }
        return result;
    }

    public static boolean hasActiveSubscription(UUID playerUuid, String rank) {
        if (playerUuid == null || rank == null || rank.isBlank()) {
            return false;
        }

        // The key lookup already ignores case; the equalsIgnoreCase scan below is a fallback for
        // when it misses.
        RankSubscription subscription = SUBSCRIPTIONS.get(key(playerUuid.toString(), rank));
        if (subscription == null) {
            for (RankSubscription value : SUBSCRIPTIONS.values()) {
                if (value.playerUuid.equals(playerUuid.toString()) && value.rank.equalsIgnoreCase(rank)) {
                    subscription = value;
                    break;
                }
            }
        }

        // Active means expiry strictly in the future, so a record that has lapsed but hasn't been
        // processed yet already counts as inactive.
        return subscription != null && subscription.expiresAt > System.currentTimeMillis();
    }

    /**
     * Checks in order: a live subscription here; then, if FTB Ranks is loaded, the online player's
     * ranks, which returns false for an offline player; only when the integration is unavailable,
     * a text scan of the FTB Ranks players file. With server null, the path lookup throws and the
     * catch returns false.
     */
    public static boolean playerAlreadyHasRank(UUID playerUuid, String rank) {
        if (playerUuid == null || rank == null || rank.isBlank()) {
            return false;
        }

        if (hasActiveSubscription(playerUuid, rank)) {
            return true;
        }

        if (FtbRanksIntegration.isAvailable() && server != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
            if (player != null) {
                return FtbRanksIntegration.hasRank(player, rank);
            }
            return false;
        }

        // Fallback: scan the FTB Ranks players file for the player's block and look for the rank key.
        try {
            Path path = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/ftbranks/players.snbt");
            if (!Files.exists(path)) {
                return false;
            }

            String content = Files.readString(path);
            String uuid = playerUuid.toString();
            // Takes the first occurrence of the UUID and treats the first '{' after it as that
            // player's block.
            int uuidIndex = content.indexOf(uuid);
            if (uuidIndex < 0) {
                return false;
            }

            int blockStart = content.indexOf('{', uuidIndex);
            if (blockStart < 0) {
                return false;
            }

            int blockEnd = findMatchingBrace(content, blockStart);
            if (blockEnd <= blockStart) {
                return false;
            }

            // The braces themselves are excluded, leaving only the block body for the key search.
            String targetSection = content.substring(blockStart + 1, blockEnd);
            return blockContainsRankKey(targetSection, rank);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Splitting on line breaks, commas and braces flattens nested blocks, so any "key: value"
     * piece at any depth is tested. Keys are trimmed, stripped of one pair of surrounding double
     * quotes and compared case-insensitively; e.g. the piece "VIP": 1b yields key VIP and matches
     * rank "vip".
     */
    private static boolean blockContainsRankKey(String playerBlock, String rank) {
        if (playerBlock == null || rank == null || rank.isBlank()) {
            return false;
        }

        String targetRank = rank.trim().toLowerCase(Locale.ROOT);
        String[] lines = playerBlock.split("[\\r\\n,{}]");
        for (String line : lines) {
            String normalized = line.trim();
            int separator = normalized.indexOf(':');
            // Pieces with no colon, or starting with one, have no key and are skipped.
            if (separator <= 0) {
                continue;
            }

            String key = normalized.substring(0, separator).trim();
            if (key.length() >= 2 && key.charAt(0) == '"' && key.charAt(key.length() - 1) == '"') {
                key = key.substring(1, key.length() - 1).trim();
            }

            if (key.toLowerCase(Locale.ROOT).equals(targetRank)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike hasActiveSubscription it has no null guard, so playerUuid and rank must be non-null.
     * Expiry is untouched; the flag only decides what the next pass does once the record is due.
     * Returns false when no record matches.
     */
    public static boolean setRenewable(UUID playerUuid, String rank, boolean renewable) {
        RankSubscription subscription = SUBSCRIPTIONS.get(key(playerUuid.toString(), rank));
        if (subscription == null) {
            for (RankSubscription value : SUBSCRIPTIONS.values()) {
                if (value.playerUuid.equals(playerUuid.toString()) && value.rank.equalsIgnoreCase(rank)) {
                    subscription = value;
                    break;
                }
            }
        }
        if (subscription == null) {
            return false;
        }

        subscription.renewable = renewable;
        save();
        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("RANK_SUBSCRIPTION_UPDATE", subscription.playerName, subscription.rank, String.valueOf(subscription.renewable), "SUCCESS", "field=renewable"));
        return true;
    }

    /**
     * Looks up by player name, not UUID, and moves expiry to now plus the given seconds, at least
     * one; 10 gives now + 10,000 ms, and 0 or negative gives now + 1,000 ms. Because the pass runs
     * every 15 s, the effect can show up to about 15 s later.
     */
    public static void setTestSeconds(String playerName, String rank, int seconds) {
        RankSubscription subscription = findByPlayerNameAndRank(playerName, rank);
        if (subscription == null) {
            throw new IllegalArgumentException("Aucun achat de rank actif trouvé pour ce joueur / rank.");
        }
        subscription.expiresAt = System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
        save();
        ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("RANK_TEST_SET", "system", playerName, seconds + "s", "SUCCESS", "rank=" + rank));
    }

    /**
     * Returns the first match in HashMap order if several records share the name and rank.
     */
    private static RankSubscription findByPlayerNameAndRank(String playerName, String rank) {
        for (RankSubscription subscription : SUBSCRIPTIONS.values()) {
            if (subscription.playerName.equalsIgnoreCase(playerName) && subscription.rank.equalsIgnoreCase(rank)) {
                return subscription;
            }
        }
        return null;
    }

    /**
     * Iterates over a copy of the entries and collects keys to drop, so the map isn't changed
     * during the loop. An expiry exactly equal to now counts as due.
     */
    private static void processDueSubscriptions() {
        if (server == null || SUBSCRIPTIONS.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        java.util.List<String> toRemove = new java.util.ArrayList<>();

        for (Map.Entry<String, RankSubscription> entry : new java.util.ArrayList<>(SUBSCRIPTIONS.entrySet())) {
            RankSubscription subscription = entry.getValue();
            if (subscription.expiresAt > now) {
                continue;
            }

            // Without auto-renew, the rank is removed and the record dropped, with no charge.
            if (!subscription.renewable) {
                removeRankNow(subscription);
                notifyNowOrQueue(subscription.playerUuid, translatedNotification("message.zenvaza_economy.rank.expired_no_renew", subscription.rank));
                refreshOnlinePlayerShopData(subscription.playerUuid);
                ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("RANK_SUBSCRIPTION_EXPIRE", subscription.playerName, subscription.rank, "-", "SUCCESS", "reason=auto_renew_disabled"));
                toRemove.add(entry.getKey());
                continue;
            }

            // Renewed records stay in the map; tryRenew has already saved their new expiry.
            RenewalResult result = tryRenew(subscription);
            if (result == RenewalResult.RENEWED) {
                notifyNowOrQueue(subscription.playerUuid, translatedNotification("message.zenvaza_economy.rank.renewed", subscription.rank));
                refreshOnlinePlayerShopData(subscription.playerUuid);
                ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("RANK_SUBSCRIPTION_RENEW", subscription.playerName, subscription.rank, CurrencySettings.active().format(subscription.price), "SUCCESS", null));
            } else if (result == RenewalResult.INSUFFICIENT_BALANCE) {
                removeRankNow(subscription);
                notifyNowOrQueue(subscription.playerUuid, translatedNotification("message.zenvaza_economy.rank.renew_failed_balance", subscription.rank));
                refreshOnlinePlayerShopData(subscription.playerUuid);
                ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("RANK_SUBSCRIPTION_RENEW", subscription.playerName, subscription.rank, CurrencySettings.active().format(subscription.price), "FAILED", "reason=insufficient_balance"));
                toRemove.add(entry.getKey());
            }
        }

        for (String key : toRemove) {
            SUBSCRIPTIONS.remove(key);
        }

        if (!toRemove.isEmpty()) {
            // Only drops need a save here, because renewals saved themselves.
            save();
        }
        // Always written, because notifyNowOrQueue may have queued messages without saving them.
        saveNotifications();
    }

    /**
     * Debits the stored price through BalanceStorage; a false result is reported as insufficient
     * balance. For an online player, the balance attachment is reloaded from storage and synced to
     * the client so the display matches the debit.
     */
    private static RenewalResult tryRenew(RankSubscription subscription) {
        UUID playerUuid = UUID.fromString(subscription.playerUuid);
        boolean removed = BalanceStorage.tryRemoveCoins(playerUuid, subscription.price);
        if (!removed) {
            return RenewalResult.INSUFFICIENT_BALANCE;
        }

        ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
        if (player != null) {
            PlayerBalance attachment = player.getData(ModAttachments.BALANCE);
            attachment.setCoins(BalanceStorage.getBalance(playerUuid));
            player.setData(ModAttachments.BALANCE, attachment);
            ServerPayloadHandler.syncBalance(player);
        }

        // The new term starts from now, not from the old expiry, so the gap between expiry and
        // processing isn't credited; a 30-day rank renewed 10 s late ends 30 days after the
        // renewal.
        subscription.expiresAt = System.currentTimeMillis() + (subscription.durationDays * 24L * 60L * 60L * 1000L);
        save();
        return RenewalResult.RENEWED;
    }

    /**
     * The removal runs later as a server task, and its outcome is only logged; the caller drops
     * the record regardless. A UUID that fails to parse leaves playerUuid null and falls through
     * to the warning branch.
     */
    private static void removeRankNow(RankSubscription subscription) {
        if (server == null || subscription.playerName == null || subscription.playerName.isBlank() || subscription.rank == null || subscription.rank.isBlank()) {
            return;
        }

        server.execute(() -> {
            UUID playerUuid = null;
            try {
                playerUuid = UUID.fromString(subscription.playerUuid);
            } catch (Exception ignored) {
            }

            if (playerUuid != null && FtbRanksIntegration.isAvailable()) {
                GameProfile profile = new GameProfile(playerUuid, subscription.playerName);
                boolean success = FtbRanksIntegration.removeRank(profile, subscription.rank);
                ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("RANK_REMOVE", "system", subscription.playerName, subscription.rank, success ? "SUCCESS" : "FAILED", "mode=api_direct"));
                return;
            }

            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("RANK_REMOVE", "system", subscription.playerName, subscription.rank, "SKIPPED", "reason=ftbranks_unavailable"));
        });
    }

    /**
     * Counts depth from the opening brace and returns the index that brings it back to zero; for
     * "{a{b}c}" with openIndex 0 it returns 6. Braces inside quoted text are counted too, and an
     * unbalanced block gives -1.
     */
    private static int findMatchingBrace(String value, int openIndex) {
        int depth = 0;
        for (int i = openIndex; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Stored as "@tr:<translation key>:<argument>" so it can be rebuilt as a translatable component later.
    private static String translatedNotification(String translationKey, String argument) {
        // A null argument is stored as an empty string, so the stored form always has a second
        // colon.
        return "@tr:" + translationKey + ":" + (argument == null ? "" : argument);
    }

    private static Component notificationComponent(String stored) {
        if (stored != null && stored.startsWith("@tr:")) {
            int separator = stored.indexOf(':', 4);
            if (separator > 4) {
                String key = stored.substring(4, separator);
                String value = stored.substring(separator + 1);
                return Component.translatable(key, value);
            }
        }
        return Component.literal(stored == null ? "" : stored);
    }

    /**
     * Online players are messaged through a server task; a null server, an offline player or a
     * UUID that doesn't parse leads to queueing. Nothing is saved here.
     */
    private static void notifyNowOrQueue(String playerUuid, String message) {
        if (server == null) {
            queueNotification(playerUuid, message);
            return;
        }

        try {
            UUID uuid = UUID.fromString(playerUuid);
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                server.execute(() -> player.sendSystemMessage(notificationComponent(message)));
                return;
            }
        } catch (Exception ignored) {
        }

        queueNotification(playerUuid, message);
    }

    /**
     * Sends a fresh shop payload so an online client sees the rank change; offline players get
     * nothing, since the shop is rebuilt when they next connect.
     */
    private static void refreshOnlinePlayerShopData(String playerUuid) {
        if (server == null) {
            return;
        }

        try {
            UUID uuid = UUID.fromString(playerUuid);
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                server.execute(() -> player.connection.send(ServerPayloadHandler.buildShopDataPayload(player)));
            }
        } catch (Exception ignored) {
        }
    }

    private static void queueNotification(String playerUuid, String message) {
        // The queue is created on first use; an identical message already waiting is not added
        // again.
        PENDING_NOTIFICATIONS.computeIfAbsent(playerUuid, ignored -> new LinkedHashSet<>()).add(message);
    }

    private static void load() {
        try {
            Files.createDirectories(FILE.getParent());
            // Cleared before the existence check so a missing file leaves the map empty rather
            // than keeping old records.
            SUBSCRIPTIONS.clear();
            if (!Files.exists(FILE)) {
                return;
            }

            try (Reader reader = Files.newBufferedReader(FILE)) {
                // Gson returns null for an empty file, which is handled below as no records.
                java.util.List<RankSubscription> subscriptions = GSON.fromJson(reader, new TypeToken<java.util.List<RankSubscription>>() {}.getType());
                if (subscriptions != null) {
                    for (RankSubscription subscription : subscriptions) {
                        // Keys are rebuilt from each record. If two records differ only in rank
                        // case, the later one wins. A record without a rank has no key and is
                        // skipped.
                        if (subscription != null && subscription.rank != null) {
                            SUBSCRIPTIONS.put(key(subscription.playerUuid, subscription.rank), subscription);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            ZenvazaEconomyMod.LOGGER.error("Failed to load rank_subscriptions.json", exception);
            // init saves right after loading, so the unreadable file is copied aside first.
            AtomicFileWriter.keepUnreadable(FILE);
        }
    }

    /**
     * Writes every record as a JSON list; map keys aren't stored and load rebuilds them from each
     * record.
     */
    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(new java.util.ArrayList<>(SUBSCRIPTIONS.values()), writer);
            }
        } catch (Exception exception) {
            ZenvazaEconomyMod.LOGGER.error("Failed to save rank_subscriptions.json", exception);
        }
    }

    private static void loadNotifications() {
        try {
            Files.createDirectories(NOTIFICATION_FILE.getParent());
            PENDING_NOTIFICATIONS.clear();
            if (!Files.exists(NOTIFICATION_FILE)) {
                return;
            }

            try (Reader reader = Files.newBufferedReader(NOTIFICATION_FILE)) {
                Map<String, java.util.List<String>> data = GSON.fromJson(reader, new TypeToken<Map<String, java.util.List<String>>>() {}.getType());
                if (data != null) {
                    for (Map.Entry<String, java.util.List<String>> entry : data.entrySet()) {
                        // Converting each list to a set collapses duplicate messages and keeps
                        // their order.
                        PENDING_NOTIFICATIONS.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
                    }
                }
            }
        } catch (Exception exception) {
            ZenvazaEconomyMod.LOGGER.error("Failed to load rank_notifications.json", exception);
            AtomicFileWriter.keepUnreadable(NOTIFICATION_FILE);
        }
    }

    private static void saveNotifications() {
        try {
            Files.createDirectories(NOTIFICATION_FILE.getParent());
            // Sets are copied into lists so each player's queue is written as a JSON array.
            Map<String, java.util.List<String>> data = new HashMap<>();
            for (Map.Entry<String, LinkedHashSet<String>> entry : PENDING_NOTIFICATIONS.entrySet()) {
                data.put(entry.getKey(), new java.util.ArrayList<>(entry.getValue()));
            }
            try (Writer writer = Files.newBufferedWriter(NOTIFICATION_FILE)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception exception) {
            ZenvazaEconomyMod.LOGGER.error("Failed to save rank_notifications.json", exception);
        }
    }

    private static String key(String playerUuid, String rank) {
        // Rank must be non-null; the lowercasing with Locale.ROOT makes "VIP" and "vip" share one
        // key.
        return playerUuid + "|" + rank.toLowerCase(Locale.ROOT);
    }
    /**
     * processDueSubscriptions handles both outcomes; a renewal either succeeds or fails on
     * balance.
     */
    private enum RenewalResult {
        RENEWED,
        INSUFFICIENT_BALANCE
    }

    /**
     * Copy of one record for a client; expiresAt is epoch milliseconds from
     * System.currentTimeMillis.
     */
    public static class ClientSubscriptionView {
        public String rank;
        public int price;
        public int durationDays;
        public boolean renewable;
        public long expiresAt;
    }

    /**
     * Read and written by Gson through its fields, so field names are the JSON keys and renaming
     * one changes the file format; price is in the units CurrencySettings formats, and expiresAt
     * is epoch milliseconds.
     */
    private static class RankSubscription {
        private String playerUuid;
        private String playerName;
        private String rank;
        private int price;
        private int durationDays;
        private boolean renewable;
        private long expiresAt;
    }
}
