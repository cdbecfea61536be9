/*
 * Checks the follow wand. On the owner's NPC it toggles following off and on. On another player's
 * NPC it is refused. On an entity that is not an NPC it passes the use on.
 */
package com.zenvaza.economy.item;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.integration.EasyNpcIntegration;
import com.zenvaza.economy.shop.ShopTestBase;

import net.minecraft.world.entity.Entity;

class NpcWandTest extends ShopTestBase {

    @Test
    void wandTogglesFollowForTheOwnerRefusesOthersAndPassesOnNonNpcs() throws IOException {
        Entity npc = buyGuard();
        run("hold zenvaza_economy:npc_follow_wand");
        assertPrinted(run("use entity " + npc.getUUID()), "[chat Dev] [OCS] Your NPC no longer follows you.");
        // Off means both the integration's follow state and the follow-enabled tag are cleared.
        assertFalse(EasyNpcIntegration.isFollowingOwner(npc).orElseThrow() || npc.getTags().contains("zenvaza_follow_enabled"));
        assertPrinted(run("use entity " + npc.getUUID()), "[chat Dev] [OCS] Your NPC now follows you.");
        assertTrue(EasyNpcIntegration.isFollowingOwner(npc).orElseThrow());

        run("join Bob");
        run("hold zenvaza_economy:npc_follow_wand by Bob");
        assertPrinted(run("use entity " + npc.getUUID() + " by Bob"), "[chat Bob] [OCS] This NPC does not belong to you.");
        // The target is a player, not an NPC, so the wand answers PASS and does nothing.
        assertPrinted(run("use entity " + dev.getUUID() + " by Bob"), "zenvaza_economy:npc_follow_wand: PASS");
    }
}
