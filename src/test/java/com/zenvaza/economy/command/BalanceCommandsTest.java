/*
 * Checks add, remove, give and take on oneself and on others, keeping the stored balance equal to
 * the attachment, the online and operator rules, and the cap at the int maximum.
 */
package com.zenvaza.economy.command;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.data.BalanceStorage;
import com.zenvaza.economy.data.ModAttachments;

class BalanceCommandsTest extends HostTestBase {

    /**
     * Reads coins from the player's balance attachment, not from the store.
     */
    private int coins(String name) {
        return host.player(name).getData(ModAttachments.BALANCE).getCoins();
    }

    @Test
    void selfAddRemoveAndBalance() {
        run("/ocsadmin add 500");
        // Adding 500 and removing 120 leaves 380, both in chat and in the store.
        assertPrinted(run("/ocsadmin remove 120"), "[chat Dev] [OCS] Removed 120 OCS from your balance.");
        assertPrinted(run("/ocs"), "[chat Dev] [OCS] Your balance: 380 OCS");
        assertEquals(380, BalanceStorage.getBalance(host.player("Dev").getUUID()));
        assertPrinted(run("console /ocs"), "[console] [OCS] Only players can use this command.");
    }

    @Test
    void giveAndTakeReachAnOnlineTargetOnly() {
        assertPrinted(run("/ocsadmin give Bob 5"), "Player Bob is not online.");
        run("join Bob");
        List<String> out = run("/ocsadmin give Bob 0");
        // The argument parser refuses amounts below 1 before any change, so Bob keeps 0.
        assertPrinted(out, "Integer must not be less than 1, found 0");
        assertEquals(0, coins("Bob"));
        out = run("/ocsadmin give Bob 70");
        assertPrinted(out, "[chat Bob] [OCS] An admin gave you 70 OCS.");
        assertPrinted(out, "[packet Bob] SyncBalancePayload[balance=70]");
        run("console /ocsadmin take Bob 20");
        assertEquals(50, coins("Bob"));
        assertEquals(50, BalanceStorage.getBalance(host.player("Bob").getUUID()));
    }

    @Test
    void aBalanceNeverPassesIntegerMax() {
        // Adding 1 at Integer.MAX_VALUE does not wrap; after taking 5, removing the whole maximum
        // changes nothing, leaving MAX_VALUE - 5.
        run("/ocsadmin add " + Integer.MAX_VALUE);
        run("/ocsadmin add 1");
        assertEquals(Integer.MAX_VALUE, coins("Dev"));
        run("/ocsadmin take Dev 5");
        run("/ocsadmin remove " + Integer.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE - 5, coins("Dev"));
    }

    @Test
    void onlyOpLevelFourRunsAdminCommands() {
        run("join Bob");
        // Without op the admin command is unknown to Bob; after op the same line adds 5.
        assertPrinted(run("as Bob /ocsadmin add 5"), "[chat Bob] Unknown or incomplete command");
        assertPrinted(run("as Bob /ocs"), "[chat Bob] [OCS] Your balance: 0 OCS");
        run("op Bob");
        run("as Bob /ocsadmin add 5");
        assertEquals(5, coins("Bob"));
    }
}
