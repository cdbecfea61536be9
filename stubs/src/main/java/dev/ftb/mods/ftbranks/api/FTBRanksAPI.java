// Stand-in for FTB Ranks' API entry point: hands out the rank manager of the running server.
package dev.ftb.mods.ftbranks.api;

public final class FTBRanksAPI {
    private static volatile RankManager manager;

    private FTBRanksAPI() {
    }

    /** The running server's rank manager; null while no server runs. */
    public static RankManager manager() { return manager; }

    /** Host hook: the manager of a server that started, or null when it stopped. */
    public static void setManager(RankManager rankManager) { manager = rankManager; }
}
