/*
 * Sends PayPal payloads to Dev as the server would and works the redirect screen: it opens on a
 * checkout URL, opens or copies it, cancels through Cancel or Escape, and closes when payment
 * succeeds.
 */
package com.zenvaza.economy.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenvaza.economy.HostTestBase;
import com.zenvaza.economy.network.payloads.PayPalSuccessPayload;
import com.zenvaza.economy.network.payloads.PayPalUrlPayload;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Coin packs and the PayPal redirect screen; each CancelPayPalOrderPayload is answered "no pending order". */
class PayPalScreenTest extends HostTestBase {
    private static final String URL = "https://www.sandbox.paypal.com/checkoutnow?token=5O190127TN364715T";

    private List<String> send(CustomPacketPayload payload) {
        // Marks the output length, sends the payload, lets two ticks pass for it to be handled,
        // then copies only the lines printed since the mark, under the output's lock.
        int mark = host.output.size();
        PacketDistributor.sendToPlayer(host.player("Dev"), payload);
        host.tick(2);
        synchronized (host.output) {
            return new ArrayList<>(host.output.subList(mark, host.output.size()));
        }
    }

    /**
     * Counts the server's reply to a cancellation, one line per cancellation that reached it.
     */
    private static long cancellations(List<String> out) {
        return out.stream().filter(l -> l.equals("[chat Dev] [OCS] You have no pending PayPal order.")).count();
    }

    @Test
    void redirectScreenOpensCopiesCancelsAndClosesOnSuccess() {
        send(new PayPalUrlPayload(URL));
        assertInstanceOf(ZenvazaPayPalRedirectScreen.class, host.minecraft.screen);
        assertPrinted(run("click Open in browser"), "[browser] " + URL);
        assertPrinted(run("click Copy link"), "[clipboard] " + URL);
        // This first Escape sends no cancellation, while Escape on a later fresh screen sends one.
        assertEquals(0, cancellations(run("key esc")));
        send(new PayPalUrlPayload(URL));
        assertEquals(1, cancellations(run("click Cancel payment")));
        send(new PayPalUrlPayload(URL));
        assertEquals(1, cancellations(run("key esc")));
        send(new PayPalUrlPayload(URL));
        // A success payload credits 500 and closes the redirect screen.
        assertPrinted(send(new PayPalSuccessPayload(500, "COMPLETED")), "[chat Dev] [OCS] Payment received: 500 OCS added to your balance.");
        assertNull(host.minecraft.screen);
    }

    @Test
    void redirectScreenSendsOneCancellationAtMost() {
        send(new PayPalUrlPayload(URL));
        Screen redirect = host.minecraft.screen;
        List<String> out = new ArrayList<>(run("click Cancel payment"));
        // Closing the cancelled screen again must not send a second cancellation; wait 0 gathers
        // any late output.
        redirect.onClose(); // a second close of the same screen
        out.addAll(run("wait 0"));
        assertEquals(1, cancellations(out), out::toString);
    }
}
