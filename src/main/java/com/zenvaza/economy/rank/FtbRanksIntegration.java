/*
 * Connects the economy mod to an external ranks API that it reaches only through reflection, so
 * listing, granting, revoking and checking ranks work when that API is present and return false or
 * empty results when it is not. isAvailable is called first by each public operation; on its first
 * call it resolves and caches every Method handle. Each operation then gets the manager through
 * the static manager() call, looks the rank up by id in resolveRank and invokes the cached handle.
 * Add and remove check the return value with isSuccessfulMutationResult, and only on success call
 * forceSavePlayers and log a SUCCESS line through actionLog.
 */
package com.zenvaza.economy.rank;

import com.mojang.authlib.GameProfile;
import com.zenvaza.economy.ZenvazaEconomyMod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * Compatibility bridge for the FTB Ranks backend.
 *
 * <p>The API is accessed via reflection so the economy mod can boot even if
 * the API is unavailable at runtime; rank operations then simply return
 * {@code false} or an empty list.
 */
public final class FtbRanksIntegration {

    /**
     * Class.forName loads these with initialize=false, so probing runs none of their static
     * initialisers; if any one class is absent, the whole integration is marked unavailable.
     */
    private static final String API_CLASS          = "dev.ftb.mods.ftbranks.api.FTBRanksAPI";
    private static final String RANK_MANAGER_CLASS = "dev.ftb.mods.ftbranks.api.RankManager";
    private static final String RANK_CLASS         = "dev.ftb.mods.ftbranks.api.Rank";

    /**
     * Null means not yet probed. After the first probe it holds true or false for the rest of the
     * process, and a failed probe is never retried.
     */
    private static Boolean available;

    /**
     * apiManager is always invoked with a null receiver, so it must resolve to a static method;
     * getMethod only finds public methods.
     */
    private static Method apiManager;
    private static Method managerGetRank;
    private static Method managerGetAllRanks;
    private static Method rankGetId;
    private static Method rankAdd;
    private static Method rankRemove;
    private static Method rankIsAdded;

    /** Cached handle to the manager's internal save method; looked up lazily. */
    private static Method savePlayersNow;

    private FtbRanksIntegration() {}

    /** Initialises reflection handles once and caches the result. Thread-safe. */
    public static synchronized boolean isAvailable() {
        // Later calls return the cached answer without doing any reflection.
        if (available != null) return available;

        try {
            ClassLoader classLoader = FtbRanksIntegration.class.getClassLoader();
            Class<?> api    = Class.forName(API_CLASS,          false, classLoader);
            Class<?> manager = Class.forName(RANK_MANAGER_CLASS, false, classLoader);
            Class<?> rank    = Class.forName(RANK_CLASS,         false, classLoader);

            apiManager      = api.getMethod("manager");
            managerGetRank  = manager.getMethod("getRank", String.class);

            // Rank listing is optional. If either method is missing, both are set to null, so
            // getRankIds returns an empty list while add, remove and has still work.
            try {
                managerGetAllRanks = manager.getMethod("getAllRanks");
                rankGetId          = rank.getMethod("getId");
            } catch (NoSuchMethodException ignored) {
                managerGetAllRanks = null;
                rankGetId          = null;
            }

            // add and remove take a GameProfile but isAdded takes a ServerPlayer. If any of the
            // three is missing, the NoSuchMethodException reaches the outer catch and the API is
            // marked unavailable.
            rankAdd       = rank.getMethod("add",    com.mojang.authlib.GameProfile.class);
            rankRemove    = rank.getMethod("remove",  com.mojang.authlib.GameProfile.class);
            rankIsAdded   = rank.getMethod("isAdded", net.minecraft.server.level.ServerPlayer.class);

            available = true;
            ZenvazaEconomyMod.LOGGER.info("FTB Ranks API detected — using direct API integration for ranks.");
        } catch (Throwable e) {
            available = false;
            ZenvazaEconomyMod.LOGGER.info("FTB Ranks API not found — rank purchases/removals will be disabled.");
        }

        return available;
    }

    /** Returns the list of rank IDs registered in the live FTB Ranks backend. */
    public static List<String> getRankIds() {
        if (!isAvailable() || managerGetAllRanks == null || rankGetId == null) return List.of();
        try {
            Object manager = apiManager.invoke(null);
            if (manager == null) return List.of();
            Object allRanks = managerGetAllRanks.invoke(manager);
            // If the manager returns a null or non-Collection value, the result is an empty list
            // and no exception is raised.
            if (!(allRanks instanceof Collection<?> collection)) return List.of();

            List<String> out = new ArrayList<>();
            for (Object rank : collection) {
                if (rank == null) continue;
                Object id = rankGetId.invoke(rank);
                // Null, blank or non-String ids are skipped without error.
                if (id instanceof String s && !s.isBlank()) out.add(s);
            }
            // Duplicates are removed, then ids are sorted ignoring case, giving an unmodifiable
            // list. Example: ["vip", "Admin", "vip"] becomes ["Admin", "vip"].
            return out.stream().distinct().sorted(String::compareToIgnoreCase).toList();
        } catch (Throwable e) {
            ZenvazaEconomyMod.LOGGER.warn("Unable to query FTBRanks rank IDs from the live API: {}", e.toString());
            return List.of();
        }
    }

    /** Assigns {@code rankId} to {@code player} and saves. Returns false on failure. */
    public static boolean addRank(ServerPlayer player, String rankId) {
        // The null checks run before the try, so the catch block can call player.getName() safely.
        if (!isAvailable() || player == null || rankId == null || rankId.isBlank()) return false;

        try {
            Object rank = resolveRank(rankId);
            if (rank == null) {
                ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog(
                    "FTBRANKS_API_ADD", player.getName().getString(), rankId, "-", "FAILED", "rank_not_found"));
                return false;
            }
            // The player is passed to the API as its GameProfile, because add takes a profile.
            Object result = rankAdd.invoke(rank, player.getGameProfile());
            if (!isSuccessfulMutationResult(rankAdd, result)) {
                ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog(
                    "FTBRANKS_API_ADD", player.getName().getString(), rankId, "-", "FAILED", "api_returned_false"));
                return false;
            }
            // Saving happens only after a confirmed mutation. A failed save is swallowed inside
            // forceSavePlayers, so this method still returns true.
            forceSavePlayers();
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog(
                "FTBRANKS_API_ADD", player.getName().getString(), rankId, "-", "SUCCESS", "api=direct"));
            return true;
        } catch (Throwable e) {
            ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog(
                "FTBRANKS_API_ADD", player.getName().getString(), rankId, "-", "FAILED",
                e.getClass().getSimpleName() + ":" + e.getMessage()), e);
            return false;
        }
    }

    /** Revokes {@code rankId} from {@code profile} and saves. Returns false on failure. */
    public static boolean removeRank(GameProfile profile, String rankId) {
        if (!isAvailable() || profile == null || rankId == null || rankId.isBlank()) return false;

        try {
            Object rank = resolveRank(rankId);
            if (rank == null) {
                ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog(
                    "FTBRANKS_API_REMOVE", profile.getName(), rankId, "-", "FAILED", "rank_not_found"));
                return false;
            }
            // Unlike addRank, this takes a GameProfile directly, so a rank can be revoked without
            // a ServerPlayer object.
            Object result = rankRemove.invoke(rank, profile);
            if (!isSuccessfulMutationResult(rankRemove, result)) {
                ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog(
                    "FTBRANKS_API_REMOVE", profile.getName(), rankId, "-", "FAILED", "api_returned_false"));
                return false;
            }
            forceSavePlayers();
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog(
                "FTBRANKS_API_REMOVE", profile.getName(), rankId, "-", "SUCCESS", "api=direct"));
            return true;
        } catch (Throwable e) {
            ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog(
                "FTBRANKS_API_REMOVE", profile.getName(), rankId, "-", "FAILED",
                e.getClass().getSimpleName() + ":" + e.getMessage()), e);
            return false;
        }
    }

    /** Returns true if {@code player} already has {@code rankId}. */
    public static boolean hasRank(ServerPlayer player, String rankId) {
        if (!isAvailable() || player == null || rankId == null || rankId.isBlank()) return false;
        try {
            Object rank = resolveRank(rankId);
            if (rank == null) return false;
            Object value = rankIsAdded.invoke(rank, player);
            // A null or non-Boolean return counts as not having the rank.
            return value instanceof Boolean b && b;
        } catch (Throwable e) {
            ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog(
                "FTBRANKS_API_HAS", player.getName().getString(), rankId, "-", "FAILED",
                e.getClass().getSimpleName() + ":" + e.getMessage()), e);
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Package-visible helper
    // -------------------------------------------------------------------------

    /**
     * Interprets the return value of a FTB Ranks mutation method.
     * Void-returning methods are treated as success; boolean methods require
     * an explicit {@code true} return value.
     */
    static boolean isSuccessfulMutationResult(Method method, Object result) {
        // With a null method, whatever the result was counts as failure.
        if (method == null) return false;
        Class<?> returnType = method.getReturnType();
        if (returnType == boolean.class || returnType == Boolean.class) {
            return Boolean.TRUE.equals(result);
        }
        return returnType == void.class;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private static Object resolveRank(String rankId) throws Exception {
        // The manager and the rank are fetched fresh on every call and are never cached.
        Object manager = apiManager.invoke(null);
        if (manager == null) return null;
        Object optional = managerGetRank.invoke(manager, rankId);
        // getRank is expected to return an Optional, and an empty one yields null. A non-Optional
        // value also yields null, which callers report as rank_not_found.
        if (optional instanceof Optional<?> opt) return opt.orElse(null);
        return null;
    }

    /**
     * Calls the manager implementation's declared {@code savePlayersNow()}
     * method via reflection to flush rank changes to disk immediately.
     * Non-fatal: failure is logged at DEBUG level only.
     */
    private static void forceSavePlayers() {
        try {
            Object manager = apiManager.invoke(null);
            if (manager == null) return;
            // The handle is looked up again when nothing is cached or when the current manager is
            // not an instance of the class that declared the cached method, for example after the
            // manager is replaced by a different implementation.
            if (savePlayersNow == null || !savePlayersNow.getDeclaringClass().isInstance(manager)) {
                // getDeclaredMethod searches only the manager's runtime class, not its
                // superclasses. If the method is declared higher up, the lookup throws and the
                // save is skipped with only a debug log.
                Method m = manager.getClass().getDeclaredMethod("savePlayersNow");
                // This allows a non-public method to be invoked. If access is refused, the
                // exception falls into the catch below.
                m.setAccessible(true);
                savePlayersNow = m;
            }
            savePlayersNow.invoke(manager);
        } catch (Throwable e) {
            ZenvazaEconomyMod.LOGGER.debug("FTB Ranks forceSavePlayers failed (non-fatal): {}", e.toString());
        }
    }
}
