/*
 * Edits the default shop in the editor: adds an item, rank, NPC and coin pack, changes and deletes
 * rows, saves after each step, and checks the final entry and pack lists. A second test shows that
 * an entry missing its price and a Turkish default locale still leave the four default entries
 * listed. The default shop is rewritten before and after each test so edits do not carry over.
 */
package com.zenvaza.economy.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.config.ShopConfig;

/** The shop editor (ShopConfigDataPayload) on the default shop, with one Easy NPC preset in the world. */
class ShopEditorTest extends HostTestBase {
    @BeforeEach
    @AfterEach
    void defaultShop() throws Exception {
        loadDefaultShop();
    }

    /** The widget number of the first listed widget showing this text. */
    private int widget(String shown) {
        String line = run("screen").stream().filter(l -> l.startsWith("  #") && l.contains(shown)).findFirst().orElseThrow();
        // Dump lines look like "  #12 ..."; the regex keeps only the digits after #.
        return Integer.parseInt(line.replaceAll("^\\s*#(\\d+).*", "$1"));
    }

    @Test
    void entriesAndPacksAreEditedThenSaved() throws Exception {
        Files.createDirectories(Path.of("world", "easy_npc", "preset", "humanoid"));
        // An empty preset file in the world is enough for the NPC picker to list it.
        Files.writeString(Path.of("world", "easy_npc", "preset", "humanoid", "guard.npc.nbt"), "");
        run("use zenvaza_admin_block");
        run("click Open shop editor");
        run("click + Item");
        run("type 6 minecraft:nope");
        // The unknown item is refused with an error naming shopItems[4], the new fifth row, and
        // the loaded shop keeps its 4 entries.
        assertPrinted(run("click Save"), "[chat Dev] §c[OCS] §fItem inconnu dans shopItems[4] : minecraft:nope");
        assertEquals(4, ShopConfig.getEntries().size());
        // The search button opens a picker; typing golden filters it and picking golden_apple
        // fills the row.
        run("click ⌕");
        run("type 8 golden");
        run("click minecraft:golden_apple");
        run("type 2 Apple");
        run("type 5 75");
        assertPrinted(run("click Save"), "[actionbar Dev] [OCS] Shop saved automatically.");
        run("click + Rank");
        run("type 2 MVP");
        run("click ⌕");
        run("click mvp");
        run("click Save");
        run("click + NPC");
        run("type 2 Guard");
        run("click ⌕");
        run("click easy_npc:preset/humanoid/guard.npc.nbt");
        run("click Save");
        run("click + PayPal pack");
        run("type 2 2000");
        run("type 3 12.5");
        run("click Save");
        run("click 500 OCS");
        run("type 3 3.5");
        run("click Save");
        // Deletes the 100 pack, leaving 500 repriced at 3.5, the 1000 pack and the new 2000 pack.
        run("click X"); // the first pack, 100 OCS
        for (int i = 0; i < 30; i++) run("scroll down");
        run("click Fly 1h");
        run("type 5 250");
        run("click Save");
        // A row's delete button is three widgets after its name, so this removes 5 Chunk Claims.
        run("click " + (widget("\"5 Chunk Claims\"") + 3)); // the row's delete button
        for (int i = 0; i < 30; i++) run("scroll up");
        List<String> saved = run("click Save");
        assertPrinted(saved, "[chat Dev] [OCS] Shop saved and reloaded.");
        assertInstanceOf(ZenvazaAdminScreen.class, host.minecraft.screen);
        // The default entries minus the chunk row come first, then the added ones; rank and NPC
        // keep price 0 since none was typed.
        assertEquals("[Diamond 50 minecraft:diamond, Fly 1h 250 fly {player}, Rank VIP 1000 vip, Apple 75 minecraft:golden_apple, MVP 0 mvp, "
                + "Guard 0 easy_npc:preset/humanoid/guard.npc.nbt]", ShopConfig.getEntries().stream().map(e -> e.name + " " + e.price + " " + switch (e.type) {
                    case ITEM -> e.itemId;
                    case COMMAND -> e.command;
                    case RANK -> e.rank;
                    case NPC -> e.npcId;
                    case CHUNK -> e.chunkCount;
                }).toList().toString());
        assertEquals("[500 3.5, 1000 7.0, 2000 12.5]", ShopConfig.getCoinPackages().stream().map(p -> p.amount + " " + p.price).toList().toString());
        run("click Open shop editor");
        // Close right after opening must shut the editor and leave the saved entries unchanged.
        run("click Close"); // the row under the footer must not take it
        assertNull(host.minecraft.screen);
        assertEquals("Diamond", ShopConfig.getEntries().get(0).name);
    }

    @Test
    void anEntryWithoutPriceOrATurkishClientKeepsTheRestOfTheCatalogue() throws Exception {
        Path file = ShopConfig.getShopFile();
        // Inserts a command entry with no price and no command before the others.
        Files.writeString(file, Files.readString(file).replace("\"shopItems\": [", "\"shopItems\": [{\"type\": \"command\", \"name\": \"No price\"},"));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            run("use zenvaza_admin_block");
            run("click Open shop editor");
            // The editor still lists the 4 default entries, so the priceless one is left out and
            // the rest parse under the Turkish locale.
            assertPrinted(run("screen"), "text \"4 entries\"");
        } finally {
            Locale.setDefault(locale);
        }
    }
}
