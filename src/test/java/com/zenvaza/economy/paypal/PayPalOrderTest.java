/*
 * Exercises order handling when nobody approves the order. It covers missing credentials, creation
 * with the redirect screen and polling, and the rate limit. It also covers the pending-order
 * refusal, cancellation by command and by button, wrong credentials with a token cooldown, and a
 * pending order kept across a restart. Each test records the output size first, so only lines
 * printed after that point are searched.
 */
package com.zenvaza.economy.paypal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvaza.economy.config.ModConfig;
import com.zenvaza.economy.config.ShopConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The order jobs against the stand-in, where nobody pays: created, pending, limited, cancelled, refused, restarted. */
class PayPalOrderTest extends PayPalTestBase {

    @Test
    void notConfigured() {
        int mark = host.output.size();
        buy();
        // A few ticks give the request time to be handled; no [paypal] line at all shows no HTTP
        // call was made.
        host.tick(3);
        assertTrue(printedSince(mark, "[chat Dev] [OCS] PayPal is not configured on this server."));
        assertFalse(printedSince(mark, "[paypal]"));
    }

    @Test
    void shopPurchaseCreatesOrderOpensRedirectAndStaysPendingWhilePolled() throws InterruptedException {
        configure();
        int mark = host.output.size();
        buy();
        String id = awaitRedirect();
        assertTrue(printedSince(mark, "[chat Dev] [OCS] PayPal order created."));
        assertPrinted(run("click Copy link"), "[clipboard] https://www.sandbox.paypal.com/checkoutnow?token=" + id);
        await("a poll of the order", () -> printedSince(mark, "[paypal] GET /v2/checkout/orders/" + id + " -> 200"));
        // The wait and extra ticks let the poll result be handled before the saved status is read,
        // so PENDING reflects the poll.
        Thread.sleep(300);
        host.tick(3);
        assertEquals("PENDING", order(id).get("status").getAsString());
        assertPrinted(run("/ocs"), "Your balance: 0 OCS");
    }

    @Test
    void secondPurchaseAtOnceIsRateLimited() {
        configure();
        buy();
        awaitRedirect();
        int mark = host.output.size();
        buy();
        // The second click comes straight after the first, inside the rate-limit window, so it is
        // refused with a wait message.
        await("the refusal", () -> printedSince(mark, "seconds before starting another payment."));
    }

    @Test
    void purchaseAfterTheLimitWhileOneIsPendingIsRefused() {
        // A 5 s limit and the 5.1 s wait below put the second buy just past the rate limit, so it
        // reaches the pending-order check instead.
        ModConfig.RATE_LIMIT_SECONDS.set(5);
        configure();
        buy();
        awaitRedirect();
        long after = System.nanoTime() + 5_100_000_000L;
        await("the rate limit", () -> System.nanoTime() > after);
        int mark = host.output.size();
        buy();
        await("the refusal", () -> printedSince(mark, "You already have a pending PayPal order."));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/ocs cancel", "click Cancel payment"})
    void cancelChecksPayPalAndEndsCancelled(String line) {
        configure();
        buy();
        String id = awaitRedirect();
        int mark = host.output.size();
        run(line);
        awaitStatus(id, "CANCELLED");
        await("the message", () -> printedSince(mark, "[chat Dev] [OCS] PayPal order cancelled."));
        // The GET shows cancelling asks PayPal for the order's state before the order is marked
        // cancelled.
        assertTrue(printedSince(mark, "[paypal] GET /v2/checkout/orders/" + id + " -> 200"));
        await("the log line", () -> logged(id, "RESULT=CANCELLED"));
    }

    @Test
    void wrongCredentialsAreRefusedAndTheCooldownStopsTokenRequests() {
        run("/ocsadmin paypal set " + ID + " wrong-secret");
        int mark = host.output.size();
        buy();
        await("the error", () -> printedSince(mark, "[chat Dev] [OCS] Could not connect to PayPal."));
        assertTrue(printedSince(mark, "[paypal] POST /v1/oauth2/token -> 401"));
        int second = host.output.size();
        // A second player asks during the cooldown that follows the 401, so the request fails
        // without any HTTP line.
        PayPalService.requestOrder(host.join("Bob"), ShopConfig.getCoinPackages().get(0));
        await("Bob's error", () -> printedSince(second, "[chat Bob] [OCS] Could not connect to PayPal."));
        assertFalse(printedSince(second, "[paypal]"));
        // The token failure stops the flow before any order is saved.
        assertNull(order("Dev"));
    }

    @Test
    void pendingOrderSurvivesARestart() {
        configure();
        buy();
        awaitRedirect();
        host.stopServer();
        int mark = host.output.size();
        host.startServer();
        // The pending order was reloaded from the orders file, so a new buy after the restart is
        // still refused.
        buy();
        await("the refusal", () -> printedSince(mark, "You already have a pending PayPal order."));
    }
}
