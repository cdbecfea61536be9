/*
 * Shows a panel for buying a number of chunks from one shop entry: the player types or picks a
 * quantity and sees the unit price and running total. Confirming sends a ChunkBuyPayload with the
 * entry index and quantity to the server, then closes the screen. Every position comes from the
 * centred panel helpers, so init and render must use the same offsets to keep widgets and drawn
 * cards aligned. The quantity text box is the only mutable state, and the confirm button, the
 * scroll handler and each render all read it.
 */
package com.zenvaza.economy.gui;

import com.zenvaza.economy.network.payloads.ChunkBuyPayload;
import com.zenvaza.economy.shop.ShopEntry;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class ChunkBuyScreen extends ZenvazaScreen {

    /**
     * Goes to the server in the payload; the entry itself is used only to show its name and price.
     */
    private final int entryIndex;
    private final ShopEntry entry;
    private EditBox quantityInput;

    public ChunkBuyScreen(int entryIndex, ShopEntry entry) {
        super(Component.translatable("gui.zenvaza_economy.chunk.title"));
        this.entryIndex = entryIndex;
        this.entry = entry;
    }

    @Override
    protected void init() {
        super.init();

        int px = panelX();
        int py = panelY();
        int pw = panelWidth();

        // Sits in the right column under the quantity labels that render draws at px + pw - 110,
        // so the two x offsets must change together.
        quantityInput = new EditBox(font, px + pw - 110, py + 96, 84, 18, Component.translatable("gui.zenvaza_economy.common.quantity"));
        quantityInput.setValue("1");
        quantityInput.setHint(Component.translatable("gui.zenvaza_economy.chunk.chunks"));
        addRenderableWidget(quantityInput);

        int presetY = py + 128;
        // The three presets split the inner width minus two 4 px gaps: with pw = 336 each is 97 px
        // wide, starting at px + 18, px + 119 and px + 220.
        int presetButtonWidth = (pw - 44) / 3;
        int presetX = px + 18;
        addButton(presetX, presetY, presetButtonWidth, 18, "1", b -> quantityInput.setValue("1"), ZenvazaButton.Variant.GHOST);
        addButton(presetX + presetButtonWidth + 4, presetY, presetButtonWidth, 18, "5", b -> quantityInput.setValue("5"), ZenvazaButton.Variant.GHOST);
        addButton(presetX + (presetButtonWidth + 4) * 2, presetY, presetButtonWidth, 18, "10", b -> quantityInput.setValue("10"), ZenvazaButton.Variant.GHOST);

        int confirmY = py + panelHeight() - 34;
        // Two action buttons with an 8 px gap: for pw = 336 each is 146 px wide, and the second
        // starts at px + 172.
        int actionButtonWidth = (pw - 44) / 2;
        addButton(px + 18, confirmY, actionButtonWidth, 20, Component.translatable("gui.zenvaza_economy.chunk.confirm"), b -> {
            try {
                // A non-numeric, zero or negative quantity sends nothing and leaves the screen
                // open; only a positive parsed value reaches the server.
                int qty = Integer.parseInt(quantityInput.getValue());
                if (qty > 0) {
                    PacketDistributor.sendToServer(new ChunkBuyPayload(entryIndex, qty));
                    minecraft.setScreen(null);
                }
            } catch (NumberFormatException ignored) {}
        }, ZenvazaButton.Variant.SUCCESS);

        addButton(px + 26 + actionButtonWidth, confirmY, actionButtonWidth, 20, Component.translatable("gui.zenvaza_economy.common.cancel"),
                b -> minecraft.setScreen(null), ZenvazaButton.Variant.GHOST);
    }

    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress onPress, ZenvazaButton.Variant variant) {
        return addButton(x, y, width, height, Component.literal(label), onPress, variant);
    }

    private Button addButton(int x, int y, int width, int height, Component label, Button.OnPress onPress, ZenvazaButton.Variant variant) {
        return addRenderableWidget(ZenvazaButton.of(x, y, width, height, label, onPress, variant));
    }

    private int panelWidth() {
        // Caps the panel at 336 px but keeps an 8 px margin per side on narrow windows, e.g. width
        // 300 gives 284.
        return Math.min(336, width - 16);
    }

    private int panelHeight() {
        return Math.min(220, height - 16);
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        try {
            // A blank box counts as 1, so scrolling up from empty gives 2; text that does not
            // parse is reset to 1 and the scroll is still consumed.
            int qty = Integer.parseInt(quantityInput.getValue().isBlank() ? "1" : quantityInput.getValue());
            // Scrolling down stops at 1; a purely horizontal scroll falls through to the parent
            // handler.
            if (sy > 0) qty++;
            else if (sy < 0) qty = Math.max(1, qty - 1);
            else return super.mouseScrolled(mx, my, sx, sy);
            quantityInput.setValue(String.valueOf(qty));
            return true;
        } catch (NumberFormatException e) {
            quantityInput.setValue("1");
            return true;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mx, int my, float partialTick) {
        // Backdrop, panel and cards are drawn before super.render so the widgets sit on top, and
        // the text is drawn after it so the labels are not covered.
        ZenvazaUi.drawBackdrop(graphics, width, height);

        int px = panelX();
        int py = panelY();
        int pw = panelWidth();
        int ph = panelHeight();
        ZenvazaUi.drawPanel(graphics, px, py, pw, ph, ZenvazaUi.PANEL_BORDER, ZenvazaUi.PANEL_BG);
        ZenvazaUi.drawCard(graphics, px + 18, py + 56, pw - 36, 64, ZenvazaUi.PANEL_BORDER);
        ZenvazaUi.drawCard(graphics, px + 18, py + ph - 58, pw - 36, 28, ZenvazaUi.PANEL_BORDER);

        super.render(graphics, mx, my, partialTick);

        graphics.drawCenteredString(font, title, width / 2, py + 8, ZenvazaUi.TEXT_WARNING);
        graphics.drawCenteredString(font, Component.literal(entry.name), width / 2, py + 28, ZenvazaUi.TEXT_PRIMARY);

        graphics.drawString(font, Component.translatable("gui.zenvaza_economy.chunk.unit_price"), px + 30, py + 68, ZenvazaUi.TEXT_PRIMARY);
        graphics.drawString(font, Component.translatable("gui.zenvaza_economy.chunk.price_per_chunk", entry.price), px + 30, py + 82, ZenvazaUi.TEXT_MUTED);

        graphics.drawString(font, Component.translatable("gui.zenvaza_economy.common.quantity"), px + pw - 110, py + 68, ZenvazaUi.TEXT_PRIMARY);
        graphics.drawString(font, Component.translatable("gui.zenvaza_economy.chunk.before_confirmation"), px + pw - 110, py + 82, ZenvazaUi.TEXT_MUTED);

        try {
            int qty = Integer.parseInt(quantityInput.getValue());
            // The long cast makes the multiplication itself long, so large totals do not wrap,
            // e.g. 100000 chunks at 50000 each is 5,000,000,000, beyond int range.
            long total = (long) qty * entry.price;
            graphics.drawString(font, Component.translatable("gui.zenvaza_economy.chunk.total", qty, total), px + 30, py + ph - 50, ZenvazaUi.TEXT_SUCCESS);
        } catch (NumberFormatException e) {
            graphics.drawString(font, Component.translatable("gui.zenvaza_economy.chunk.invalid_quantity"), px + 30, py + ph - 50, ZenvazaUi.TEXT_DANGER);
        }
    }
}
