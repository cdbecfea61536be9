/*
 * Lets the player pick an item from the registry through a searchable, paged grid, then hands the
 * chosen item's id string to the onSelect callback and returns to the parent screen. Typing in the
 * search box narrows filteredItems and resets the page. The prev/next buttons, the scroll wheel
 * and clicks all act on the current page's slice of that list. mouseClicked repeats drawItemGrid's
 * cell arithmetic, so the two must change together, and drawItemGrid rebuilds hoveredItem and
 * hoveredItemId every frame for render's preview strip.
 */
package com.zenvaza.economy.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ItemSearchScreen extends ZenvazaScreen {

    private final Screen parent;
    /**
     * Receives the registry id of the clicked item, e.g. "minecraft:stone"; leaving through the
     * back button never calls it.
     */
    private final Consumer<String> onSelect;
    private EditBox searchBox;
    /**
     * Filled once from the item registry and kept when init runs again, as on a window resize;
     * filteredItems is a subset of it in the same order.
     */
    private final List<Item> allItems = new ArrayList<>();
    private List<Item> filteredItems = new ArrayList<>();
    private Button prevButton;
    private Button nextButton;
    private int page = 0;
    /**
     * Set only while the grid is drawn in the current frame; null means no filled cell is under
     * the cursor.
     */
    private Item hoveredItem;
    private ResourceLocation hoveredItemId;

    public ItemSearchScreen(Screen parent, Consumer<String> onSelect) {
        super(Component.translatable("gui.zenvaza_economy.item_search.title"));
        this.parent = parent;
        this.onSelect = onSelect;
    }

    @Override
    protected void init() {
        super.init();

        // Excludes air and sorts by the full id string, so ids of one namespace sit together.
        if (allItems.isEmpty()) {
            allItems.addAll(BuiltInRegistries.ITEM.stream()
                    .filter(item -> item != Items.AIR)
                    .sorted(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()))
                    .toList());
        }

        // The search box is recreated empty here, so the filter and the page are reset to match it.
        filteredItems = new ArrayList<>(allItems);
        page = 0;

        int px = panelX();
        int py = panelY();
        int pw = panelWidth();

        searchBox = new EditBox(font, px + 18, py + 44, pw - 36, 18, Component.translatable("gui.zenvaza_economy.item_search.search"));
        searchBox.setHint(Component.translatable("gui.zenvaza_economy.item_search.search_hint"));
        searchBox.setResponder(this::onSearchChanged);
        addRenderableWidget(searchBox);
        setInitialFocus(searchBox);

        // Navigation sits 52 px above the panel bottom, below the preview card, which runs from 92
        // to 62 px above it.
        int navY = panelY() + panelHeight() - 52;
        int navButtonWidth = (pw - 44) / 2;

        prevButton = addRenderableWidget(ZenvazaButton.of(px + 18, navY, navButtonWidth, 20, Component.translatable("gui.zenvaza_economy.common.previous"),
                b -> changePage(-1), ZenvazaButton.Variant.GHOST));
        nextButton = addRenderableWidget(ZenvazaButton.of(px + 26 + navButtonWidth, navY, navButtonWidth, 20,
                Component.translatable("gui.zenvaza_economy.common.next"), b -> changePage(1), ZenvazaButton.Variant.PRIMARY));

        addRenderableWidget(ZenvazaButton.of(px + pw - 96, py + 8, 78, 18, Component.translatable("gui.zenvaza_economy.common.back"),
                b -> minecraft.setScreen(parent), ZenvazaButton.Variant.GHOST));

        // Page is 0 here, so this disables the previous button and enables next only if the list
        // spans more than one page.
        updateButtons();
    }

    private void onSearchChanged(String query) {
        // Matches a case-insensitive substring against either the registry id or the default
        // display name; a blank or whitespace-only query keeps every item. Each change returns to
        // page 0 so the page cannot point past a shorter list.
        String normalized = query == null ? "" : query.trim().toLowerCase();
        filteredItems = allItems.stream()
                .filter(item -> {
                    ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
                    String defaultName = item.getDefaultInstance().getHoverName().getString().toLowerCase();
                    return normalized.isEmpty()
                            || itemId.toString().toLowerCase().contains(normalized)
                            || defaultName.contains(normalized);
                })
                .toList();
        page = 0;
        updateButtons();
    }

    private void changePage(int delta) {
        // totalPages is at least 1, so an empty result still clamps page to 0; e.g. 130 matches at
        // 54 per page give 3 pages, and page stays between 0 and 2.
        int totalPages = Math.max(1, (int) Math.ceil((double) filteredItems.size() / itemsPerPage()));
        page = Math.max(0, Math.min(totalPages - 1, page + delta));
        updateButtons();
    }

    private void updateButtons() {
        int totalPages = Math.max(1, (int) Math.ceil((double) filteredItems.size() / itemsPerPage()));
        // The null checks cover a call made before init has created the buttons.
        if (prevButton != null) {
            prevButton.active = page > 0;
        }
        if (nextButton != null) {
            nextButton.active = page < totalPages - 1;
        }
    }

    private int panelWidth() {
        return Math.min(380, width - 16);
    }

    private int panelHeight() {
        return Math.min(340, height - 16);
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    private int gridColumns() {
        // Columns fit the inner width at a 22 px pitch, clamped to 5..9: pw = 380 gives 344 / 22 =
        // 15, so 9.
        return Math.max(5, Math.min(9, (panelWidth() - 36) / 22));
    }

    private int gridRows() {
        // Rows fill the gap between the grid top and the preview card, which works out to ph - 204
        // px, clamped to 2..6: ph = 340 gives 136 / 22 = 6 rows, or 54 items per page with 9
        // columns.
        return Math.max(2, Math.min(6, (previewY() - gridStartY() - 10) / 22));
    }

    private int itemsPerPage() {
        return gridColumns() * gridRows();
    }

    private int gridStartX() {
        // Centres the grid on the screen's horizontal middle, which matches the panel's centre
        // because panelX centres the panel.
        return width / 2 - (gridColumns() * 22) / 2;
    }

    private int gridStartY() {
        return panelY() + 102;
    }

    private int previewY() {
        return panelY() + panelHeight() - 92;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up goes to the previous page and wheel down to the next, wherever the pointer is.
        if (scrollY > 0) {
            changePage(-1);
            return true;
        }
        if (scrollY < 0) {
            changePage(1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Recomputes the same cells as drawItemGrid. Only the 18 px slot counts as a hit, not the
        // 4 px gap between cells, and any mouse button selects. Clicks that miss every filled cell
        // go to super, so the search box and buttons still work.
        int startIndex = page * itemsPerPage();
        int endIndex = Math.min(startIndex + itemsPerPage(), filteredItems.size());
        int startX = gridStartX();
        int startY = gridStartY();

        for (int i = startIndex; i < endIndex; i++) {
            int localIndex = i - startIndex;
            int col = localIndex % gridColumns();
            int row = localIndex / gridColumns();
            int x = startX + col * 22;
            int y = startY + row * 22;
            if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) {
                Item item = filteredItems.get(i);
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                onSelect.accept(id.toString());
                minecraft.setScreen(parent);
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ZenvazaUi.drawBackdrop(graphics, width, height);
        int px = panelX();
        int py = panelY();
        int pw = panelWidth();
        ZenvazaUi.drawPanel(graphics, px, py, pw, panelHeight(), ZenvazaUi.PANEL_BORDER, ZenvazaUi.PANEL_BG);
        ZenvazaUi.drawCard(graphics, px + 14, py + 34, pw - 28, 34, ZenvazaUi.PANEL_BORDER);
        ZenvazaUi.drawCard(graphics, px + 14, py + 76, pw - 28, previewY() - (py + 76) - 8, ZenvazaUi.PANEL_BORDER);
        ZenvazaUi.drawCard(graphics, px + 14, previewY(), pw - 28, 30, ZenvazaUi.PANEL_BORDER);

        // Cleared every frame so the preview empties once the cursor leaves the grid; drawItemGrid
        // sets them again if a filled cell is hovered.
        hoveredItem = null;
        hoveredItemId = null;
        drawItemGrid(graphics, mouseX, mouseY);

        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(font, title, width / 2, py + 8, ZenvazaUi.TEXT_WARNING);
        // The page label is resolved to a plain string first and then passed as an argument of the
        // results text.
        graphics.drawCenteredString(font,
                Component.translatable("gui.zenvaza_economy.item_search.results", filteredItems.size(), currentPageLabel()),
                width / 2, py + 84, ZenvazaUi.TEXT_MUTED);

        if (hoveredItem != null && hoveredItemId != null) {
            ItemStack preview = hoveredItem.getDefaultInstance();
            graphics.renderItem(preview, px + 24, previewY() + 6);
            graphics.drawString(font, preview.getHoverName(), px + 48, previewY() + 6, ZenvazaUi.TEXT_PRIMARY);
            graphics.drawString(font, Component.literal(hoveredItemId.toString()).withStyle(ChatFormatting.GRAY), px + 48, previewY() + 18, ZenvazaUi.TEXT_MUTED);
        } else {
            graphics.drawString(font, Component.translatable("gui.zenvaza_economy.item_search.hover_hint"), px + 24, previewY() + 9, ZenvazaUi.TEXT_PRIMARY);
        }
    }

    private void drawItemGrid(GuiGraphics graphics, int mouseX, int mouseY) {
        int startX = gridStartX();
        int startY = gridStartY();
        int startIndex = page * itemsPerPage();
        int endIndex = Math.min(startIndex + itemsPerPage(), filteredItems.size());

        // Every cell gets an empty slot, even on a partly filled last page, so the grid keeps its
        // full shape.
        for (int row = 0; row < gridRows(); row++) {
            for (int col = 0; col < gridColumns(); col++) {
                ZenvazaUi.drawSlot(graphics, startX + col * 22, startY + row * 22, false);
            }
        }

        for (int i = startIndex; i < endIndex; i++) {
            Item item = filteredItems.get(i);
            int localIndex = i - startIndex;
            int col = localIndex % gridColumns();
            int row = localIndex / gridColumns();
            int x = startX + col * 22;
            int y = startY + row * 22;
            boolean hovered = mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18;
            if (hovered) {
                // The highlighted slot is drawn over the plain one, and the icon is inset by 1 px
                // to sit inside the 18 px slot.
                ZenvazaUi.drawSlot(graphics, x, y, true);
                hoveredItem = item;
                hoveredItemId = BuiltInRegistries.ITEM.getKey(item);
            }
            graphics.renderItem(item.getDefaultInstance(), x + 1, y + 1);
        }
    }

    private String currentPageLabel() {
        int totalPages = Math.max(1, (int) Math.ceil((double) filteredItems.size() / itemsPerPage()));
        return Component.translatable("gui.zenvaza_economy.common.page", page + 1, totalPages).getString();
    }
}
