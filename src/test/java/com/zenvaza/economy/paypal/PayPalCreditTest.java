/*
 * Drives a PayPal purchase through the relay in PayPalTestBase. The test approves the order, the
 * mod's poller captures it, and the credit is checked in chat, in the balance, in the orders file
 * and in the transaction log. Rolling the saved status back and restarting shows the captured
 * order is not credited twice. An offline buyer is credited and told at the next login. The
 * refusal cases rewrite the create or capture answer and expect no credit.
 */
package com.zenvaza.economy.paypal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.gui.ZenvazaPayPalRedirectScreen;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

/** The credit path (a test approves the order on the stand-in) and the checks that keep a doubtful capture uncredited. */
class PayPalCreditTest extends PayPalTestBase {

    @Test
    void approvedOrderIsCapturedAndCreditedOnce() throws IOException {
        configure();
        // The output size is taken before the buy so that printedSince skips lines from earlier
        // steps.
        int mark = host.output.size();
        buy();
        String id = awaitRedirect();
        assertTrue(approve(id));
        await("the credit", () -> printedSince(mark, "[chat Dev] [OCS] Payment received: 100 OCS added to your balance."));
        assertTrue(printedSince(mark, "[paypal] POST /v2/checkout/orders/" + id + "/capture -> 201"));
        assertFalse(host.minecraft.screen instanceof ZenvazaPayPalRedirectScreen);
        assertPrinted(run("/ocs"), "Your balance: 100 OCS");
        await("the log line", () -> logged(id, "RESULT=CREDITED"));
        // As if the server had stopped between the credit and saving the order: after the restart
        // the poll finds the order captured on PayPal again.
        host.stopServer();
        // Rolling the saved status back to PENDING makes the restarted poller meet an order
        // already captured on PayPal; the balance staying at 100 shows the second pass adds
        // nothing.
        Files.writeString(ORDERS, Files.readString(ORDERS).replace("\"CREDITED\"", "\"PENDING\""));
        int again = host.output.size();
        host.startServer();
        await("the poll after the restart", () -> printedSince(again, "[paypal] GET /v2/checkout/orders/" + id + " -> 200"));
        awaitStatus(id, "CREDITED");
        assertPrinted(run("/ocs"), "Your balance: 100 OCS");
    }

    @Test
    void offlinePlayerIsCreditedAndToldAtNextLogin() {
        configure();
        PayPalService.requestOrder(host.join("Bob"), ShopConfig.getCoinPackages().get(0));
        String id = awaitOrder("Bob");
        // Leaving before approval means the capture and credit happen while the player is offline.
        host.leave(host.player("Bob"));
        assertTrue(approve(id));
        awaitStatus(id, "CREDITED");
        // The success payload is only delivered on this later join.
        assertPrinted(run("join Bob"), "[packet Bob] PayPalSuccessPayload[amount=100");
        assertPrinted(run("as Bob /ocs"), "[chat Bob] [OCS] Your balance: 100 OCS");
    }

    /** The relay changes PayPal's capture answer; the order must end INVALID for the reason and credit nothing. */
    private void assertCaptureRefused(Consumer<JsonObject> edit, String reason) {
        // Only capture answers are edited, so creation and polling pass through unchanged and the
        // order reaches the capture step.
        rewrite = (request, json) -> {
            if (request.endsWith("/capture")) edit.accept(json);
        };
        configure();
        buy();
        String id = awaitRedirect();
        assertTrue(approve(id));
        awaitStatus(id, "INVALID");
        await("the log line", () -> logged(id, reason));
        assertPrinted(run("/ocs"), "Your balance: 0 OCS");
    }

    private static JsonObject unit(JsonObject order) {
        return order.getAsJsonArray("purchase_units").get(0).getAsJsonObject();
    }

    @Test
    void capturedAmountOtherThanTheOrderIsNotCredited() {
        // The captured amount becomes 0.50 while the order was for 1.00, so the amount check must
        // refuse it.
        assertCaptureRefused(o -> unit(o).getAsJsonObject("payments").getAsJsonArray("captures").get(0).getAsJsonObject()
                .getAsJsonObject("amount").addProperty("value", "0.50"), "amount_or_currency_mismatch");
    }

    @Test
    void captureOfAnotherOrderIdIsNotCredited() {
        assertCaptureRefused(o -> o.addProperty("id", "ANOTHER0ORDER0ID0"), "capture_order_id_mismatch");
    }

    @Test
    void captureForAnotherPlayerIsNotCredited() {
        // Replaces the order's custom_id with another value, so the capture no longer matches the
        // buyer the order was bound to.
        assertCaptureRefused(o -> unit(o).addProperty("custom_id", "5c7a8e2e-0000-4000-8000-000000000b0b"), "order_binding_mismatch");
    }

    @Test
    void untrustedApprovalUrlIsRefused() {
        rewrite = (request, json) -> {
            // Only the create-order answer is rewritten: its approve link gets a host other than
            // PayPal's, which the mod must refuse before it saves anything.
            if (!request.equals("POST /v2/checkout/orders")) return;
            for (JsonElement link : json.getAsJsonArray("links"))
                if (link.getAsJsonObject().get("rel").getAsString().equals("approve"))
                    link.getAsJsonObject().addProperty("href", "https://evilpaypal.com/checkoutnow?token=" + json.get("id").getAsString());
        };
        configure();
        int mark = host.output.size();
        buy();
        await("the refusal", () -> printedSince(mark, "[chat Dev] [OCS] PayPal sent an invalid response."));
        // No saved order for the buyer shows the refusal came before the order was stored.
        assertNull(order("Dev"));
        assertFalse(host.minecraft.screen instanceof ZenvazaPayPalRedirectScreen);
    }
}
