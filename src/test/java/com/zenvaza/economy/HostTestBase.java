package com.zenvaza.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.zenvaza.economy.config.ShopConfig;

import standin.GameHost;

/**
 * Boots the stand-in host once per JVM (integrated server, local player Dev) and gives each test
 * a fresh server with empty config/zenvaza_economy and world folders; shop.json is kept.
 */
public abstract class HostTestBase {
    protected GameHost host;

    @BeforeEach
    void startServer() throws IOException {
        host = GameHost.boot(false, Set.of());
        host.stopServer();
        deleteTree(Path.of("world"));
        try (Stream<Path> files = Files.list(Files.createDirectories(Path.of("config", "zenvaza_economy")))) {
            for (Path p : files.toList()) if (!p.getFileName().toString().equals("shop.json")) deleteTree(p);
        }
        host.startServer();
    }

    @AfterEach
    void stopServer() {
        host.stopServer();
    }

    /** Writes the default shop.json again and loads it, as other tests expect. */
    protected static void loadDefaultShop() throws IOException {
        Files.deleteIfExists(ShopConfig.getShopFile());
        ShopConfig.load();
    }

    protected static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Runs a console line and returns what it printed. */
    protected List<String> run(String line) {
        return host.run(line);
    }

    protected static void assertPrinted(List<String> out, String expected) {
        assertTrue(out.stream().anyMatch(l -> l.contains(expected)), () -> "expected a line containing <" + expected + "> in " + out);
    }
}
