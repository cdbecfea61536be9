/*
 * Checks the shop loader alone: a missing file is written with defaults and loads, and a file
 * naming an unknown item fails to load while the entries from the last good load stay.
 */
package com.zenvaza.economy.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ShopConfigTest {

    @Test
    void writesAndValidatesDefaultShopThenKeepsItWhenAnUnknownItemIsLoaded() throws Exception {
        Path shop = ShopConfig.getShopFile();
        Files.deleteIfExists(shop);

        assertTrue(ShopConfig.load());
        assertTrue(Files.exists(shop));
        assertTrue(ShopConfig.getEntries().stream().anyMatch(e -> "minecraft:diamond".equals(e.itemId)));
        int before = ShopConfig.getEntries().size();

        Files.writeString(shop, Files.readString(shop).replace("minecraft:diamond", "minecraft:no_such_item"));
        assertFalse(ShopConfig.load());
        assertEquals(before, ShopConfig.getEntries().size());
        assertTrue(ShopConfig.getEntries().stream().anyMatch(e -> "minecraft:diamond".equals(e.itemId)));
        // Deleting the file and loading again restores the default shop for later tests.
        Files.delete(shop);
        ShopConfig.load();
    }
}
