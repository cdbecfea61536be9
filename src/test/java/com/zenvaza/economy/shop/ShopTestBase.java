/*
 * Shared fixture for shop tests: before each test it passes the inline JSON to
 * ShopConfig.saveAndReload and looks up the player Dev, and after each test it reloads the default
 * shop. Tests purchase through buy, which sends a ShopBuyPayload through the network router, ticks
 * the host once and returns only the output lines printed in between, so each assertion sees the
 * effects of one purchase.
 */
package com.zenvaza.economy.shop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.data.ModAttachments;
import com.zenvaza.economy.network.payloads.ShopBuyPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.NetworkRouter;

/** A shop with one entry of each type (indices below) for Dev; the default shop is restored afterwards. */
public abstract class ShopTestBase extends HostTestBase {
    /**
     * Each constant is the zero-based position of its entry in the shopItems array of SHOP, so
     * reordering the JSON means renumbering these; buy sends the index as the payload's first
     * value.
     */
    protected static final int DIAMONDS = 0, CASHBACK = 1, VIP = 2, MVP = 3, CHUNK = 4, GUARD = 5, GHOST = 6;
    private static final String SHOP = """
            {"coinPackages": [{"amount": 100, "price": 1.00, "currency": "EUR"}], "shopItems": [
             {"type": "item", "item": "minecraft:diamond", "count": 3, "price": 50, "name": "3 Diamonds", "unique_purchase": true},
             {"type": "command", "command": "ocsadmin give {player} 7", "price": 20, "name": "Cashback", "max_purchases_per_player": 2},
             {"type": "rank", "rank": "vip", "price": 300, "name": "VIP", "duration_days": 30, "renewable_allowed": true},
             {"type": "rank", "rank": "mvp", "price": 100, "name": "MVP", "duration_days": 7},
             {"type": "chunk", "count": 1, "price": 100, "name": "Chunk claim"},
             {"type": "npc", "npc_id": "guard", "price": 200, "name": "Guard"},
             {"type": "npc", "npc_id": "ghost", "price": 150, "name": "Ghost"}]}""";
    protected ServerPlayer dev;

    @BeforeEach
    void useTestShop() throws IOException {
        ShopConfig.saveAndReload(SHOP);
        dev = host.player("Dev");
    }

    @AfterEach
    void restoreDefaultShop() throws IOException {
        loadDefaultShop();
    }

    /** Sends the payload from the player's client through the real route, ticks once, returns what was printed. */
    protected List<String> send(ServerPlayer player, CustomPacketPayload payload) {
        // Output size before sending; only the lines added after this mark are returned, so with 5
        // lines before and 7 after, the purchase's 2 lines come back.
        int mark = host.output.size();
        NetworkRouter.toServer(player, payload);
        host.tick();
        // subList is a live view of host.output, so it is copied into a new list while the list's
        // lock is held.
        synchronized (host.output) {
            return new ArrayList<>(host.output.subList(mark, host.output.size()));
        }
    }

    protected List<String> buy(ServerPlayer player, int index, boolean renewable) {
        return send(player, new ShopBuyPayload(index, renewable));
    }

    protected static int balance(ServerPlayer player) {
        return player.getData(ModAttachments.BALANCE).getCoins();
    }

    /** Puts the guard preset in the world and buys it for Dev; returns the NPC. */
    protected Entity buyGuard() throws IOException {
        // The file lies under world/easy_npc/preset/humanoid, where PresetHandler.importPreset
        // looks for WORLD presets, and that method only checks that the file exists, so any
        // content serves.
        Path preset = Files.createDirectories(Path.of("world/easy_npc/preset/humanoid")).resolve("guard.npc.nbt");
        Files.writeString(preset, "preset");
        // 200 coins exactly covers the Guard entry's price.
        run("/ocsadmin add 200");
        assertPrinted(buy(dev, GUARD, false), "You bought Guard.");
        // orElseThrow fails the call when no entity carries the follow tag.
        return dev.serverLevel().getAllEntities().stream().filter(e -> e.getTags().contains("zenvaza_follow_enabled")).findFirst().orElseThrow();
    }
}
