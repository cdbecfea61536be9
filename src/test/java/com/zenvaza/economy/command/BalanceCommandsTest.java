package com.zenvaza.economy.command;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;

class BalanceCommandsTest extends HostTestBase {

    @Test
    void addThenBalanceAndConsoleIsRefused() {
        run("/ocsadmin add 500");
        assertPrinted(run("/ocs"), "[chat Dev] [OCS] Your balance: 500 OCS");
        List<String> out = run("console /ocs");
        assertPrinted(out, "[console]");
    }
}
