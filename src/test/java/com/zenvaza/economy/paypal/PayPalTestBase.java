package com.zenvaza.economy.paypal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.gui.ZenvazaPayPalRedirectScreen;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import standin.paypal.PayPalStandIn;

/**
 * The PayPal stand-in, reached through a small relay on the port of ZENVAZA_PAYPAL_API_URL (set for
 * the test JVM by mod/pom.xml). The relay passes everything through; a test may rewrite an answer
 * to play a PayPal that answers what the stand-in never would.
 */
abstract class PayPalTestBase extends HostTestBase {
    static final String ID = "test-id", SECRET = "test-secret";
    static final Path ORDERS = Path.of("config", "zenvaza_economy", "paypal_orders.json");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    static PayPalStandIn paypal;
    private static HttpServer relay;
    /** Edits the JSON answer to "METHOD PATH" before the mod reads it. */
    static volatile BiConsumer<String, JsonObject> rewrite;

    @BeforeAll
    static void startPayPal() throws IOException {
        String url = System.getenv("ZENVAZA_PAYPAL_API_URL");
        assertTrue(url != null, "run through Maven: it sets ZENVAZA_PAYPAL_API_URL for the tests");
        paypal = new PayPalStandIn(0, ID, SECRET).start();
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(url).getPort()), 0);
        relay.createContext("/", PayPalTestBase::relay);
        relay.start();
    }

    /** The buyer approves the order on PayPal: only tests do this, the stand-in never does. */
    static boolean approve(String orderId) {
        return Boolean.TRUE.equals(paypal.withOrder(orderId, order -> {
            if (!"CREATED".equals(order.get("status").getAsString())) return false;
            order.addProperty("status", "APPROVED");
            JsonObject payer = new JsonObject();
            payer.addProperty("payer_id", "TESTPAYER");
            order.add("payer", payer);
            return true;
        }));
    }

    @AfterAll
    static void stopPayPal() {
        relay.stop(0);
        paypal.stop();
    }

    @BeforeEach
    void passThrough() {
        rewrite = (request, json) -> { };
    }

    private static void relay(HttpExchange ex) throws IOException {
        try (ex) {
            HttpRequest.Builder out = HttpRequest.newBuilder(URI.create(paypal.baseUrl() + ex.getRequestURI()))
                    .method(ex.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(ex.getRequestBody().readAllBytes()));
            for (String h : List.of("Authorization", "Content-Type", "PayPal-Request-Id")) {
                String v = ex.getRequestHeaders().getFirst(h);
                if (v != null) out.header(h, v);
            }
            HttpResponse<String> answer = HTTP.send(out.build(), HttpResponse.BodyHandlers.ofString());
            JsonObject json = JsonParser.parseString(answer.body()).getAsJsonObject();
            rewrite.accept(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), json);
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer.statusCode(), bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void configure() {
        assertPrinted(run("/ocsadmin paypal set " + ID + " " + SECRET), "PayPal credentials saved");
    }

    /** The local player buys the first coin pack (100 OCS for 1.00 EUR) on the shop screen. */
    void buy() {
        run("/ocs shop");
        await("the shop's coin pack", () -> run("click 100 OCS").stream().anyMatch(l -> l.startsWith("[click] #")));
    }

    /** Ticks the host until the condition holds (at most 20 s: the poller runs 2 s after start, then every 10 s). */
    void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
            host.tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    boolean printedSince(int mark, String text) {
        synchronized (host.output) {
            return host.output.subList(mark, host.output.size()).stream().anyMatch(l -> l.contains(text));
        }
    }

    /** The order saved in paypal_orders.json whose id or player name is the key, or null. */
    static JsonObject order(String key) {
        try {
            if (!Files.exists(ORDERS)) return null;
            for (JsonElement e : JsonParser.parseString(Files.readString(ORDERS)).getAsJsonObject().getAsJsonArray("orders")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("orderId").getAsString().equals(key) || o.get("playerName").getAsString().equals(key)) return o;
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null; // being rewritten: read again on the next tick
        }
    }

    String awaitOrder(String player) {
        await(player + "'s order", () -> order(player) != null);
        return order(player).get("orderId").getAsString();
    }

    /** The local player's order, once its redirect screen is open. */
    String awaitRedirect() {
        String id = awaitOrder("Dev");
        await("the redirect screen", () -> host.minecraft.screen instanceof ZenvazaPayPalRedirectScreen);
        return id;
    }

    void awaitStatus(String orderId, String status) {
        await("order " + status, () -> order(orderId) != null && order(orderId).get("status").getAsString().equals(status));
    }

    /** True when a zenvaza_transactions.log line of this order holds the text. */
    static boolean logged(String orderId, String text) {
        try {
            Path log = Path.of("zenvaza_transactions.log");
            return Files.exists(log) && Files.readAllLines(log).stream().anyMatch(l -> l.contains("ORDER=" + orderId + " ") && l.contains(text));
        } catch (IOException e) {
            return false;
        }
    }
}
