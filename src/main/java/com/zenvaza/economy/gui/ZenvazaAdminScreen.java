/*
 * Builds a scrollable admin panel whose buttons send AdminActionPayload or ResetPurchasePayload
 * packets to the server, taking player names and amounts from text boxes. rebuildWidgets places
 * every widget from the panel size and scrollOffset, while render draws the backing cards and
 * titles from the same offsets, so the two layouts must be changed together. Scrolling changes
 * scrollOffset and rebuilds all widgets, carrying the text and focus of the boxes across the
 * rebuild. A player picker opened from either name box gets a flag that matches
 * selectOnlinePlayer, which fills the ordinary or the reset name box.
 */
package com.zenvaza.economy.gui;

import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.network.payloads.AdminActionPayload;
import com.zenvaza.economy.network.payloads.ResetPurchasePayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * ══════════════════════════════════════════════════════════════════
 * ZENVAZA ECONOMY — Admin Panel Screen
 * ══════════════════════════════════════════════════════════════════
 *
 * Panel d'administration
 */
public class ZenvazaAdminScreen extends ZenvazaScreen {

    private static final Component TITLE = Component.translatable("gui.zenvaza_economy.admin.title");

    private net.minecraft.client.gui.components.EditBox playerInput;
    private net.minecraft.client.gui.components.EditBox amountInput;
    private net.minecraft.client.gui.components.EditBox resetPlayerInput;
    private net.minecraft.client.gui.components.EditBox resetEntryInput;
    /**
     * Pixels the content is shifted upward; mouseScrolled keeps it between 0 and maxScroll().
     */
    private int scrollOffset = 0;

    public ZenvazaAdminScreen() {
        super(TITLE);
    }

    @Override
    protected void init() {
        super.init();
        // All widget placement lives in rebuildWidgets, so scrolling can lay everything out again
        // through the same code.
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // The boxes are recreated on every build, so their text is read out first; on the first
        // build the fields are still null and every box starts empty.
        String playerValue = playerInput != null ? playerInput.getValue() : "";
        String amountValue = amountInput != null ? amountInput.getValue() : "";
        String resetPlayerValue = resetPlayerInput != null ? resetPlayerInput.getValue() : playerValue;
        String resetEntryValue = resetEntryInput != null ? resetEntryInput.getValue() : "";
        // Every build adds the widgets in the same order, so the focused box is found again by
        // its place in the list.
        int focusedIndex = children().indexOf(getFocused());

        // Drops every previous widget so that buttons are not stacked twice after a scroll; the
        // fields still point to the old boxes, which is why their text was read above.
        clearWidgets();

        int px = panelX();
        int py = panelY();
        int pw = panelWidth();
        int ph = panelHeight();
        int padding = 12;
        int inputX = px + padding;
        int inputW = pw - padding * 2;
        // On a 480x300 window the panel is 404 wide at x 38, so inputX is 50, inputW 380, halfW
        // 187 (two boxes and a 6 px gap) and quarterW 92 (four buttons and three 4 px gaps).
        int halfW = (inputW - 6) / 2;
        int quarterW = (inputW - 12) / 4;
        // Mirrors render, where 30 for the metric row plus 42 reaches the first card, minus the
        // scroll; with py 8 and no scroll the four cards start at y 80, 168, 242 and 338.
        int configCardY = py + 30 - scrollOffset + 42;
        int quickY = configCardY + 88;
        int targetedY = quickY + 74;
        int resetY = targetedY + 96;

        // ── Close ─────────────────────────────────────────────
        addButton(px + pw - 90, py + ph - 28, 78, 18, tr("gui.zenvaza_economy.common.close"),
                b -> this.minecraft.setScreen(null), ZenvazaButton.Variant.GHOST);

        // ── Row 1 : Reload actions ────────────────────────────
        addButton(inputX, configCardY + 38, halfW, 20,
                tr("gui.zenvaza_economy.admin.reload_shop"),
            b -> PacketDistributor.sendToServer(
                new AdminActionPayload(0, "", 0)), ZenvazaButton.Variant.ACCENT);

        addButton(inputX + halfW + 6, configCardY + 38, halfW, 20,
                tr("gui.zenvaza_economy.admin.reload_config"),
            b -> PacketDistributor.sendToServer(
                new AdminActionPayload(1, "", 0)), ZenvazaButton.Variant.PRIMARY);

        addButton(inputX, configCardY + 62, inputW, 18,
                tr("gui.zenvaza_economy.admin.open_editor"),
                b -> PacketDistributor.sendToServer(
                        new AdminActionPayload(6, "", 0)), ZenvazaButton.Variant.SUCCESS);

        // ── Row 2 : Quick add/remove buttons ──────────────────
        addButton(inputX, quickY + 36, quarterW, 18, "+100",
            b -> PacketDistributor.sendToServer(
                new AdminActionPayload(2, "", 100)), ZenvazaButton.Variant.SUCCESS);

        // Each quick button sends an empty player name with a fixed amount; stepping x by quarterW
        // + 4 spreads the four buttons across inputW.
        addButton(inputX + quarterW + 4, quickY + 36, quarterW, 18, "+1000",
            b -> PacketDistributor.sendToServer(
                new AdminActionPayload(2, "", 1000)), ZenvazaButton.Variant.SUCCESS);

        addButton(inputX + (quarterW + 4) * 2, quickY + 36, quarterW, 18, "-100",
            b -> PacketDistributor.sendToServer(
                new AdminActionPayload(3, "", 100)), ZenvazaButton.Variant.DANGER);

        addButton(inputX + (quarterW + 4) * 3, quickY + 36, quarterW, 18, "-1000",
            b -> PacketDistributor.sendToServer(
                new AdminActionPayload(3, "", 1000)), ZenvazaButton.Variant.DANGER);

        // ── Row 3 : Player-targeted operations ────────────────
        playerInput = new net.minecraft.client.gui.components.EditBox(
                this.font, inputX, targetedY + 36, halfW - 24, 18,
                Component.translatable("gui.zenvaza_economy.admin.player"));
        // The box is 24 px narrower than halfW to leave room for the 20 px picker button beside
        // it.
        playerInput.setMaxLength(32);
        playerInput.setHint(Component.translatable("gui.zenvaza_economy.admin.player_hint"));
        playerInput.setValue(playerValue);
        this.addRenderableWidget(playerInput);
        // Opens the online player picker with false, the same flag value selectOnlinePlayer reads
        // to fill playerInput rather than the reset box, and passes this screen to it.
        addButton(inputX + halfW - 20, targetedY + 36, 20, 18, "▼",
                b -> this.minecraft.setScreen(new OnlinePlayerPickerScreen(this, false)),
                ZenvazaButton.Variant.GHOST);

        amountInput = new net.minecraft.client.gui.components.EditBox(
                this.font, inputX + halfW + 6, targetedY + 36, halfW, 18,
                Component.translatable("gui.zenvaza_economy.admin.amount"));
        // Ten characters fit any int but also values such as 9999999999 that overflow it; those
        // fail to parse in the give and take buttons and send nothing.
        amountInput.setMaxLength(10);
        amountInput.setHint(Component.translatable("gui.zenvaza_economy.admin.amount"));
        amountInput.setValue(amountValue);
        this.addRenderableWidget(amountInput);

        addButton(inputX, targetedY + 58, halfW, 18,
                tr("gui.zenvaza_economy.admin.give_player"),
                b -> {
                    try {
                        // The amount is read at click time; an empty, non-numeric or
                        // out-of-int-range value throws NumberFormatException and the click is
                        // dropped without a packet, while a leading minus such as -50 parses and
                        // is sent as is, with the player name sent as typed.
                        int amount = Integer.parseInt(amountInput.getValue());
                        PacketDistributor.sendToServer(
                                new AdminActionPayload(4, playerInput.getValue(), amount));
                    } catch (NumberFormatException ignored) {}
                }, ZenvazaButton.Variant.SUCCESS);

        addButton(inputX + halfW + 6, targetedY + 58, halfW, 18,
                tr("gui.zenvaza_economy.admin.take_player"),
                b -> {
                    try {
                        // Same parsing rules as the give button; only the action code differs.
                        int amount = Integer.parseInt(amountInput.getValue());
                        PacketDistributor.sendToServer(
                                new AdminActionPayload(5, playerInput.getValue(), amount));
                    } catch (NumberFormatException ignored) {}
                }, ZenvazaButton.Variant.DANGER);

        // ── Row 4 : Purchase resets ───────────────────────────
        resetPlayerInput = new net.minecraft.client.gui.components.EditBox(
                this.font, inputX, resetY + 36, halfW - 24, 18,
                Component.translatable("gui.zenvaza_economy.admin.reset_player_field"));
        resetPlayerInput.setMaxLength(32);
        resetPlayerInput.setHint(Component.translatable("gui.zenvaza_economy.admin.player_hint"));
        resetPlayerInput.setValue(resetPlayerValue);
        this.addRenderableWidget(resetPlayerInput);
        // Opens the picker with true, so selectOnlinePlayer fills resetPlayerInput instead.
        addButton(inputX + halfW - 20, resetY + 36, 20, 18, "▼",
                b -> this.minecraft.setScreen(new OnlinePlayerPickerScreen(this, true)),
                ZenvazaButton.Variant.GHOST);

        resetEntryInput = new net.minecraft.client.gui.components.EditBox(
                this.font, inputX + halfW + 6, resetY + 36, halfW, 18,
                Component.translatable("gui.zenvaza_economy.admin.shop_entry"));
        // Left blank, this box makes the reset-entry button send an empty entry, the same payload
        // the reset-player button sends.
        resetEntryInput.setMaxLength(128);
        resetEntryInput.setHint(Component.translatable("gui.zenvaza_economy.admin.reset_all_hint"));
        resetEntryInput.setValue(resetEntryValue);
        this.addRenderableWidget(resetEntryInput);

        // A blank reset name falls back to playerInput, so a name typed once in the row above
        // serves both rows; the entry here is always an empty string.
        addButton(inputX, resetY + 58, halfW, 18,
                tr("gui.zenvaza_economy.admin.reset_player"),
                b -> PacketDistributor.sendToServer(new ResetPurchasePayload(
                        resetPlayerInput.getValue().isBlank() ? playerInput.getValue() : resetPlayerInput.getValue(), "")),
                ZenvazaButton.Variant.ACCENT);

        // Uses the same name fallback as the button beside it but sends the entry box text with
        // it.
        addButton(inputX + halfW + 6, resetY + 58, halfW, 18,
                tr("gui.zenvaza_economy.admin.reset_entry"),
                b -> PacketDistributor.sendToServer(new ResetPurchasePayload(
                        resetPlayerInput.getValue().isBlank() ? playerInput.getValue()
                                : resetPlayerInput.getValue(), resetEntryInput.getValue())),
                ZenvazaButton.Variant.PRIMARY);

        // Focus is restored only when a widget had it before, so typing in a box carries on after
        // scrolling.
        if (focusedIndex >= 0) setFocused(children().get(focusedIndex));
    }

    /**
     * Fills the box chosen by forResetField; a null or blank name changes nothing, and the null
     * checks cover a call before the first build. The new text survives the next rebuild because
     * rebuildWidgets reads it back first.
     */
    void selectOnlinePlayer(String username, boolean forResetField) {
        if (username == null || username.isBlank()) return;
        if (forResetField) {
            if (resetPlayerInput != null) resetPlayerInput.setValue(username);
        } else {
            if (playerInput != null) playerInput.setValue(username);
        }
    }

    /**
     * Resolves the key to a plain String at once; addButton wraps it as a literal, so a label only
     * picks up a different translation on the next rebuild.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    private Button addButton(int x, int y, int width, int height, String label,
                             Button.OnPress onPress, ZenvazaButton.Variant variant) {
        return this.addRenderableWidget(ZenvazaButton.of(x, y, width, height, Component.literal(label), onPress, variant));
    }

    /**
     * 404 px wide, or the window width less 16 (an 8 px margin each side) when the window is
     * narrower than 420.
     */
    private int panelWidth() { return Math.min(404, this.width - 16); }

    private int panelHeight() { return Math.min(364, this.height - 16); }

    /**
     * Centers the panel; on a 480 wide window, (480 - 404) / 2 gives x 38.
     */
    private int panelX() { return (this.width - panelWidth()) / 2; }

    private int panelY() { return (this.height - panelHeight()) / 2; }

    /**
     * Content is 396 px tall against a visible area 46 px shorter than the panel; a 284 px panel
     * leaves 238 px visible and allows 158 px of scroll.
     */
    private int maxScroll() {
        int visibleHeight = panelHeight() - 46;
        int contentHeight = 396;
        return Math.max(0, contentHeight - visibleHeight);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = maxScroll();
        if (maxScroll <= 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        int oldOffset = scrollOffset;
        // Wheel up (positive scrollY) moves the content down by 12 px and wheel down moves it up,
        // clamped to 0 and maxScroll; with a maxScroll of 158 the offsets run 0, 12, … 156, then
        // 158.
        if (scrollY > 0) scrollOffset = Math.max(0, scrollOffset - 12);
        else if (scrollY < 0) scrollOffset = Math.min(maxScroll, scrollOffset + 12);
        // Widget positions are fixed when built, so the layout is redone only when the offset
        // actually changed; at either end the event falls through to the parent.
        if (oldOffset != scrollOffset) { rebuildWidgets(); return true; }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ZenvazaUi.drawBackdrop(graphics, this.width, this.height);

        int px = panelX();
        int py = panelY();
        int pw = panelWidth();
        int ph = panelHeight();
        int padding = 12;
        int inputX = px + padding;
        int inputW = pw - padding * 2;
        int metricHeight = 30;
        int configCardHeight = 82;
        int quickPanelHeight = 68;
        int targetedPlayerHeight = 82;
        int resetPlayerHeight = 82;
        // These offsets must match rebuildWidgets, which hard-codes 30 + 42 for the first card;
        // card heights of 82, 68 and 82 against offsets of 88, 74 and 96 leave gaps of 6, 6 and 14
        // px between cards.
        int mainY = py + metricHeight - scrollOffset;
        int configCardY = mainY + 42;
        int quickY = configCardY + 88;
        int targetedY = quickY + 74;
        int resetY = targetedY + 96;

        // Panel
        ZenvazaUi.drawPanel(graphics, px, py, pw, ph,
                ZenvazaUi.PANEL_BORDER, ZenvazaUi.PANEL_BG);

        int metricGap = 8;
        // Three metric tiles share inputW with two 8 px gaps; an inputW of 380 gives tiles 121 px
        // wide.
        int metricWidth = (inputW - metricGap * 2) / 3;
        ZenvazaUi.drawMetric(graphics, this.font, "SHOP", tr("gui.zenvaza_economy.admin.configuration"),
                inputX, mainY, metricWidth, ZenvazaUi.PANEL_BORDER);
        // The middle tile shows the symbol of the currency settings active at draw time.
        ZenvazaUi.drawMetric(graphics, this.font, CurrencySettings.active().symbol(), tr("gui.zenvaza_economy.admin.quick_actions"),
                inputX + metricWidth + metricGap, mainY, metricWidth, ZenvazaUi.PANEL_BORDER);
        ZenvazaUi.drawMetric(graphics, this.font, tr("gui.zenvaza_economy.admin.player_metric"), tr("gui.zenvaza_economy.admin.targeted_management"),
                inputX + (metricWidth + metricGap) * 2, mainY, metricWidth, ZenvazaUi.PANEL_BORDER_RED);

        // Cards are drawn before super.render so the buttons and boxes paint over them.
        ZenvazaUi.drawCard(graphics, inputX, configCardY, inputW, configCardHeight, ZenvazaUi.PANEL_BORDER);
        ZenvazaUi.drawCard(graphics, inputX, quickY, inputW, quickPanelHeight, ZenvazaUi.PANEL_BORDER);
        ZenvazaUi.drawCard(graphics, inputX, targetedY, inputW, targetedPlayerHeight, ZenvazaUi.PANEL_BORDER_RED);
        ZenvazaUi.drawCard(graphics, inputX, resetY, inputW, resetPlayerHeight, ZenvazaUi.PANEL_BORDER);

        super.render(graphics, mouseX, mouseY, partialTick);
        // The title and section headings come after super.render so they sit on top of the
        // widgets.
        graphics.drawCenteredString(font, TITLE, this.width / 2, py + 8, ZenvazaUi.TEXT_WARNING);

        ZenvazaUi.drawSectionTitle(graphics, font, Component.translatable("gui.zenvaza_economy.admin.config_tools"), Component.translatable("gui.zenvaza_economy.admin.config_tools_desc"), inputX + 10, configCardY + 8);
        ZenvazaUi.drawSectionTitle(graphics, font, Component.literal(tr("gui.zenvaza_economy.admin.quick_actions")), Component.translatable("gui.zenvaza_economy.admin.quick_actions_desc"), inputX + 10, quickY + 8);
        ZenvazaUi.drawSectionTitle(graphics, font, Component.literal(tr("gui.zenvaza_economy.admin.targeted_management")), Component.translatable("gui.zenvaza_economy.admin.targeted_management_desc"), inputX + 10, targetedY + 8);
        ZenvazaUi.drawSectionTitle(graphics, font, Component.translatable("gui.zenvaza_economy.admin.reset_limited"), Component.translatable("gui.zenvaza_economy.admin.reset_limited_desc"), inputX + 10, resetY + 8);
    }

    /**
     * Returning false keeps a single-player world running while the panel is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
