/*
 * Shows one shop entry for confirmation: a preview icon, name, price, rank duration, purchase
 * limit and up to five wrapped description lines. Buy sends a ShopBuyPayload holding only the
 * entry index and the auto-renew choice to the server, then closes every screen; Close returns to
 * the previous screen. Ranks with a positive duration and renewal allowed get an extra toggle row,
 * and the panel grows by 20 pixels to fit it, so isTimedRank steers the layout in both init and
 * render.
 */
package com.zenvaza.economy.gui;

import com.zenvaza.economy.network.payloads.ShopBuyPayload;
import com.zenvaza.economy.shop.ShopEntry;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public class PurchaseConfirmScreen extends ZenvazaScreen {

    private final Screen parent;
    /**
     * Identifies the entry to the server; the entry object itself is only used for display here.
     */
    private final int entryIndex;
    private final ShopEntry entry;
    /**
     * Sent with every purchase; it stays false unless the toggle, which exists only for timed
     * ranks, is pressed.
     */
    private boolean renewableSelected = false;
    private ZenvazaButton renewableButton;

    public PurchaseConfirmScreen(Screen parent, int entryIndex, ShopEntry entry) {
        super(Component.translatable("gui.zenvaza_economy.confirm.title"));
        this.parent     = parent;
        this.entryIndex = entryIndex;
        this.entry      = entry;
    }

    @Override
    protected void init() {
        super.init();
        int panelX = panelX();
        int panelY = panelY();
        int panelWidth = panelWidth();
        // Margins of 18 on each side and an 8 pixel gap give 18 + w + 8 + w + 18 = panelWidth; at
        // 372 wide each button is 164 and the second starts at panelX + 190.
        int buttonY = panelY + panelHeight() - 34;
        int buttonWidth = (panelWidth - 44) / 2;

        if (isTimedRank()) {
            // The toggle sits inside the extra card that render draws at panelY + 160.
            renewableButton = ZenvazaButton.of(panelX + 18, panelY + 164, panelWidth - 36, 18, renewalLabel(), b -> {
                // Each press flips the choice and rebuilds the label so it shows yes or no for the
                // new state.
                renewableSelected = !renewableSelected;
                if (renewableButton != null) {
                    renewableButton.setMessage(renewalLabel());
                }
            }, ZenvazaButton.Variant.PRIMARY);
            addRenderableWidget(renewableButton);
        }

        addButton(panelX + 18, buttonY, buttonWidth, 20, Component.translatable("gui.zenvaza_economy.common.buy"), b -> {
            // The screen closes to the game rather than to the parent; the outcome of the purchase
            // is left to the server.
            PacketDistributor.sendToServer(new ShopBuyPayload(entryIndex, renewableSelected));
            minecraft.setScreen(null);
        }, ZenvazaButton.Variant.SUCCESS);

        addButton(panelX + 26 + buttonWidth, buttonY, buttonWidth, 20, Component.translatable("gui.zenvaza_economy.common.close"), b -> {
            minecraft.setScreen(parent);
        }, ZenvazaButton.Variant.GHOST);
    }

    /**
     * A rank with zero or negative days is permanent, so it never offers auto-renewal.
     */
    private boolean isTimedRank() {
        return entry.type == ShopEntry.Type.RANK && entry.rankDurationDays > 0 && entry.rankRenewableAllowed;
    }

    private Component renewalLabel() {
        return Component.translatable("gui.zenvaza_economy.confirm.auto_renew",
            Component.translatable(renewableSelected ? "gui.zenvaza_economy.common.yes" : "gui.zenvaza_economy.common.no"));
    }

    private Button addButton(int x, int y, int width, int height, String message, Button.OnPress onPress, ZenvazaButton.Variant variant) {
        return addRenderableWidget(ZenvazaButton.of(x, y, width, height, Component.literal(message), onPress, variant));
    }

    private Button addButton(int x, int y, int width, int height, Component message, Button.OnPress onPress, ZenvazaButton.Variant variant) {
        return addRenderableWidget(ZenvazaButton.of(x, y, width, height, message, onPress, variant));
    }

    private int panelWidth() {
        return Math.min(372, width - 16);
    }

    private int panelHeight() {
        // The 20 extra pixels make room for the toggle row; on short windows the height is clamped
        // to leave an 8 pixel margin.
        return Math.min(isTimedRank() ? 258 : 238, height - 16);
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ZenvazaUi.drawBackdrop(g, width, height);

        int panelX = panelX();
        int panelY = panelY();
        int panelWidth = panelWidth();
        // Text starts past the 18 pixel margin, the 18 pixel preview slot and a 20 pixel gap, at
        // panelX + 56, and keeps an 18 pixel right margin; at 372 wide that leaves 298 pixels for
        // text.
        int previewSize = 18;
        int contentX = panelX + 18 + previewSize + 20;
        int contentWidth = panelWidth - (contentX - panelX) - 18;

        ZenvazaUi.drawPanel(g, panelX, panelY, panelWidth, panelHeight(), ZenvazaUi.PANEL_BORDER, ZenvazaUi.PANEL_BG);
        ZenvazaUi.drawCard(g, panelX + 18, panelY + 34, panelWidth - 36, 132, ZenvazaUi.PANEL_BORDER);
        if (isTimedRank()) {
            ZenvazaUi.drawCard(g, panelX + 18, panelY + 160, panelWidth - 36, 30, ZenvazaUi.PANEL_BORDER);
        }
        ZenvazaUi.drawSlot(g, panelX + 18, panelY + 44, false);
        // Drawn one pixel inside the 18 pixel slot so the 16 pixel item icon sits centred.
        g.renderItem(resolvePreview(), panelX + 19, panelY + 45);

        // Widgets are drawn after the cards so the buttons appear over them, and the text after
        // the widgets.
        super.render(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(font, title, width / 2, panelY + 8, ZenvazaUi.TEXT_WARNING);
        g.drawString(font, Component.literal(entry.name), contentX, panelY + 44, ZenvazaUi.TEXT_PRIMARY);
        g.drawString(font, Component.translatable("gui.zenvaza_economy.confirm.price", entry.price), contentX, panelY + 58, ZenvazaUi.TEXT_WARNING);

        // textY moves down 12 pixels for each optional line drawn, so later lines never overlap
        // earlier ones.
        int textY = panelY + 70;
        if (entry.type == ShopEntry.Type.RANK) {
            // Zero or negative days display as permanent.
            MutableComponent duration = entry.rankDurationDays <= 0
                ? Component.translatable("gui.zenvaza_economy.confirm.permanent")
                : Component.translatable("gui.zenvaza_economy.confirm.days", entry.rankDurationDays);
            g.drawString(font, Component.translatable("gui.zenvaza_economy.confirm.duration", duration), contentX, textY, ZenvazaUi.TEXT_PRIMARY);
            textY += 12;
        }
        if (entry.isPurchaseLimitedType()) {
            int limit = entry.getEffectivePurchaseLimit();
            // A limit of 1 shows the unique-purchase notice, larger limits show the number, and
            // zero or negative shows nothing.
            if (limit == 1) {
                g.drawString(font, Component.translatable("gui.zenvaza_economy.shop.unique_purchase"), contentX, textY, ZenvazaUi.TEXT_WARNING);
                textY += 12;
            } else if (limit > 1) {
                g.drawString(font, Component.translatable("gui.zenvaza_economy.shop.purchase_limit", limit), contentX, textY, ZenvazaUi.TEXT_WARNING);
                textY += 12;
            }
        }
        // A null or blank description falls back to a translated placeholder.
        MutableComponent description = entry.description != null && !entry.description.isBlank()
            ? Component.literal(entry.description)
            : Component.translatable("gui.zenvaza_economy.confirm.no_description");
        // Wraps to the text width computed above; only the first five lines are drawn and the rest
        // are dropped.
        List<FormattedCharSequence> lines = font.split(description, contentWidth);
        int descY = textY + 4;
        for (int i = 0; i < Math.min(lines.size(), 5); i++) {
            g.drawString(font, lines.get(i), contentX, descY, ZenvazaUi.TEXT_MUTED);
            descY += 12;
        }
    }

    /**
     * Item entries show their stored stack, then the item named by itemId, then a chest when
     * neither resolves; each other type maps to a fixed icon. The switch expression has no
     * default, so it must name every ShopEntry.Type constant to compile.
     */
    private ItemStack resolvePreview() {
        return switch (entry.type) {
            case ITEM -> {
                if (entry.stack != null && !entry.stack.isEmpty()) {
                    // Rendering gets a copy rather than the entry's own stack.
                    yield entry.stack.copy();
                }
                if (entry.itemId != null && !entry.itemId.isBlank()) {
                    // tryParse gives null for a malformed id and an unknown id gives an empty
                    // Optional; both fall through to the chest.
                    var id = ResourceLocation.tryParse(entry.itemId);
                    Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                    if (item != null) {
                        yield item.getDefaultInstance();
                    }
                }
                yield Items.CHEST.getDefaultInstance();
            }
            case COMMAND -> Items.COMMAND_BLOCK.getDefaultInstance();
            case RANK -> Items.NAME_TAG.getDefaultInstance();
            case NPC -> Items.PLAYER_HEAD.getDefaultInstance();
            case CHUNK -> Items.MAP.getDefaultInstance();
        };
    }

    /**
     * Keeps the game running behind the screen in single player.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
