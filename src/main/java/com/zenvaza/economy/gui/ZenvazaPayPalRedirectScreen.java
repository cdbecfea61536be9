/*
 * Shows a payment link with buttons to open it in the system browser, copy it to the clipboard or
 * cancel, and tells the server to cancel the pending order when needed. Opening or copying the
 * link, by button or by scrolling, sets browserOpened; closing the screen while that flag is still
 * false sends a cancellation. cancelPendingPayment checks cancellationSent, so at most one
 * CancelPayPalOrderPayload leaves each screen instance.
 */
package com.zenvaza.economy.gui;

import com.zenvaza.economy.network.payloads.CancelPayPalOrderPayload;

import java.net.URI;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class ZenvazaPayPalRedirectScreen extends ZenvazaScreen {

    private final String paypalUrl;
    /**
     * Set once the link has left the game by browser or clipboard; nothing clears it again.
     */
    private boolean browserOpened = false;
    private boolean cancellationSent = false;

    public ZenvazaPayPalRedirectScreen(String paypalUrl) {
        super(Component.translatable("gui.zenvaza_economy.paypal.title"));
        this.paypalUrl = paypalUrl;
    }

    @Override
    protected void init() {
        super.init();
        int px = panelX();
        int py = panelY();
        int pw = panelWidth();

        addButton(px + 18, py + 110, pw - 36, 20, Component.translatable("gui.zenvaza_economy.paypal.open_browser"),
                b -> {
                    // URI.create throws IllegalArgumentException for a malformed link, in which
                    // case browserOpened stays false.
                    Util.getPlatform().openUri(URI.create(paypalUrl));
                    browserOpened = true;
                }, ZenvazaButton.Variant.ACCENT);

        // The two lower buttons split the width less 44 px (two 18 px margins and an 8 px gap); a
        // 340 px panel gives two 148 px buttons at px + 18 and px + 174.
        addButton(px + 18, py + 142, (pw - 44) / 2, 20, Component.translatable("gui.zenvaza_economy.paypal.copy_link"),
                b -> {
                    // The link only counts as shared when the clipboard was actually set.
                    if (this.minecraft != null && this.minecraft.keyboardHandler != null) {
                        this.minecraft.keyboardHandler.setClipboard(paypalUrl);
                        browserOpened = true;
                    }
                }, ZenvazaButton.Variant.PRIMARY);

        addButton(px + 26 + (pw - 44) / 2, py + 142, (pw - 44) / 2, 20,
                Component.translatable("gui.zenvaza_economy.paypal.cancel_payment"),
                b -> {
                    // The cancellation is sent before the screen closes, whether or not the link
                    // was opened.
                    cancelPendingPayment();
                    this.minecraft.setScreen(null);
                }, ZenvazaButton.Variant.DANGER);
    }

    private void cancelPendingPayment() {
        if (!cancellationSent) {
            cancellationSent = true;
            PacketDistributor.sendToServer(new CancelPayPalOrderPayload());
        }
    }

    @Override
    public void onClose() {
        // Other closing paths cancel only when the link was never opened or copied.
        if (!browserOpened) {
            cancelPendingPayment();
        }
        super.onClose();
    }

    private Button addButton(int x, int y, int width, int height, Component label,
                             Button.OnPress onPress, ZenvazaButton.Variant variant) {
        return this.addRenderableWidget(ZenvazaButton.of(x, y, width, height, label, onPress, variant));
    }

    private int panelWidth() { return Math.min(340, this.width - 16); }

    private int panelHeight() { return Math.min(190, this.height - 16); }

    private int panelX() { return (this.width - panelWidth()) / 2; }

    private int panelY() { return (this.height - panelHeight()) / 2; }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up opens the link and wheel down copies it, both counting as shared; with no
        // clipboard handler, wheel down falls through to the parent.
        if (scrollY > 0) {
            Util.getPlatform().openUri(URI.create(paypalUrl));
            browserOpened = true;
            return true;
        } else if (scrollY < 0 && this.minecraft != null && this.minecraft.keyboardHandler != null) {
            this.minecraft.keyboardHandler.setClipboard(paypalUrl);
            browserOpened = true;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ZenvazaUi.drawBackdrop(graphics, this.width, this.height);

        int px = panelX();
        int py = panelY();
        int pw = panelWidth();
        int ph = panelHeight();

        ZenvazaUi.drawPanel(graphics, px, py, pw, ph, ZenvazaUi.PANEL_BORDER, ZenvazaUi.PANEL_BG);
        ZenvazaUi.drawCard(graphics, px + 18, py + 58, pw - 36, 34, ZenvazaUi.PANEL_BORDER);

        // Panel and card are drawn before the widgets, and the text lines after them.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, this.width / 2, py + 8, ZenvazaUi.TEXT_WARNING);
        graphics.drawCenteredString(font, Component.translatable("gui.zenvaza_economy.paypal.instructions"), this.width / 2, py + 32, ZenvazaUi.TEXT_PRIMARY);
        graphics.drawCenteredString(font, Component.translatable("gui.zenvaza_economy.paypal.validation"), this.width / 2, py + 46, ZenvazaUi.TEXT_MUTED);

        // Links over 40 characters show only their first 40 plus ..., so the full link is
        // reachable only by opening or copying it.
        String shortUrl = paypalUrl.length() > 40 ? paypalUrl.substring(0, 40) + "..." : paypalUrl;
        graphics.drawCenteredString(font, Component.literal(shortUrl), this.width / 2, py + 70, ZenvazaUi.TEXT_MUTED);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
