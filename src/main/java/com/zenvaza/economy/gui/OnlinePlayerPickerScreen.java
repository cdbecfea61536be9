/*
 * Lists the names of players known to the client's connection, narrows them with a search box and
 * shows at most seven of them as row buttons that scroll with the mouse wheel. Clicking a name
 * hands it, with the resetTarget flag, to the parent admin screen's selectOnlinePlayer and
 * switches back to that screen. onlinePlayers keeps the sorted snapshot taken in init, while
 * filteredPlayers and offset decide which rows exist. Every change to those two goes through
 * rebuildPlayerButtons, which replaces only the row buttons.
 */
package com.zenvaza.economy.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class OnlinePlayerPickerScreen extends ZenvazaScreen {
    /**
     * Rows sit 22 pixels apart and each button is 18 tall, leaving a 4 pixel gap; seven rows span
     * 154 pixels, inside the 162 pixel card drawn behind them.
     */
    private static final int VISIBLE_ROWS = 7;
    private static final int ROW_HEIGHT = 22;

    private final ZenvazaAdminScreen parent;
    /**
     * Passed unchanged to the parent on selection; this screen does not read it otherwise.
     */
    private final boolean resetTarget;
    private final List<String> onlinePlayers = new ArrayList<>();
    /**
     * Holds only the row buttons, so a rebuild can remove them without touching the search box or
     * the back button.
     */
    private final List<Button> dynamicButtons = new ArrayList<>();

    private EditBox searchInput;
    /**
     * Starts as an empty immutable list, so scrolling or rendering before init sees no rows.
     */
    private List<String> filteredPlayers = List.of();
    /**
     * Index into filteredPlayers of the topmost visible row.
     */
    private int offset;

    public OnlinePlayerPickerScreen(ZenvazaAdminScreen parent, boolean resetTarget) {
        super(Component.translatable("gui.zenvaza_economy.player_picker.title"));
        this.parent = parent;
        this.resetTarget = resetTarget;
    }

    @Override
    protected void init() {
        super.init();

        // Must run before rebuildPlayerButtons, which reads the filtered list this fills.
        refreshOnlinePlayers();

        int panelX = panelX();
        int panelY = panelY();
        int panelWidth = panelWidth();

        searchInput = new EditBox(this.font, panelX + 16, panelY + 34, panelWidth - 32, 18,
            Component.translatable("gui.zenvaza_economy.player_picker.search"));
        searchInput.setHint(Component.translatable("gui.zenvaza_economy.player_picker.search_hint"));
        // The responder runs on every edit of the box, so typing re-filters and rebuilds the rows
        // at once.
        searchInput.setResponder(this::filterPlayers);
        addRenderableWidget(searchInput);

        addRenderableWidget(ZenvazaButton.of(panelX + panelWidth - 88, panelY + panelHeight() - 26, 72, 18,
            Component.translatable("gui.zenvaza_economy.common.back"),
            button -> minecraft.setScreen(parent),
            ZenvazaButton.Variant.GHOST));

        rebuildPlayerButtons();
    }

    private void refreshOnlinePlayers() {
        onlinePlayers.clear();
        // Without a connection the list stays empty and render shows the empty message.
        if (Minecraft.getInstance().getConnection() != null) {
            Minecraft.getInstance().getConnection().getOnlinePlayers().forEach(info -> {
                String name = info.getProfile().getName();
                if (name != null && !name.isBlank()) {
                    onlinePlayers.add(name);
                }
            });
        }
        // Sorting ignores case, so "alex" comes before "Bob".
        onlinePlayers.sort(String.CASE_INSENSITIVE_ORDER);
        // Resetting to the full list and the top row matches the new, empty search box.
        filteredPlayers = List.copyOf(onlinePlayers);
        offset = 0;
    }

    private void filterPlayers(String query) {
        // Null counts as an empty query; Locale.ROOT keeps the lower-casing independent of the
        // user's language settings.
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Matching is a case-insensitive substring test, so "ab" keeps both "Abby" and "Crab", and
        // an empty query keeps every name.
        filteredPlayers = onlinePlayers.stream()
            .filter(name -> normalized.isEmpty() || name.toLowerCase(Locale.ROOT).contains(normalized))
            .sorted(Comparator.comparing(name -> name.toLowerCase(Locale.ROOT)))
            .toList();
        // Back to the top, since the old offset may point past the new, shorter list.
        offset = 0;
        rebuildPlayerButtons();
    }

    private void rebuildPlayerButtons() {
        for (Button button : dynamicButtons) {
            removeWidget(button);
        }
        dynamicButtons.clear();

        // Clamps the offset so the last page is full when possible; with 10 names maxOffset is 3,
        // so an offset of 5 becomes 3, and with 7 or fewer names it is 0.
        int maxOffset = Math.max(0, filteredPlayers.size() - VISIBLE_ROWS);
        offset = Math.max(0, Math.min(offset, maxOffset));

        int listX = panelX() + 16;
        int listY = panelY() + 62;
        int listWidth = panelWidth() - 32;

        // With offset 3 and 10 names this builds rows for indices 3 to 9 in slots 0 to 6.
        for (int index = offset; index < Math.min(offset + VISIBLE_ROWS, filteredPlayers.size()); index++) {
            String playerName = filteredPlayers.get(index);
            Button button = ZenvazaButton.of(listX, listY + (index - offset) * ROW_HEIGHT, listWidth, 18,
                Component.literal(playerName),
                pressed -> {
                    // The name is handed over before the switch, so the parent already holds it
                    // when shown again.
                    parent.selectOnlinePlayer(playerName, resetTarget);
                    minecraft.setScreen(parent);
                },
                ZenvazaButton.Variant.GHOST);
            dynamicButtons.add(addRenderableWidget(button));
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Wheel up (positive delta) moves one row toward the first name, wheel down one row toward
        // the last; a scroll with no vertical part goes to the superclass.
        int maxOffset = Math.max(0, filteredPlayers.size() - VISIBLE_ROWS);
        if (deltaY > 0.0D) {
            offset = Math.max(0, offset - 1);
        } else if (deltaY < 0.0D) {
            offset = Math.min(maxOffset, offset + 1);
        } else {
            return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        rebuildPlayerButtons();
        // Returning true marks the scroll as handled.
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Backdrop, panel and card are drawn before super.render so the widgets appear over them;
        // the text is drawn after.
        ZenvazaUi.drawBackdrop(g, this.width, this.height);

        int panelX = panelX();
        int panelY = panelY();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        ZenvazaUi.drawPanel(g, panelX, panelY, panelWidth, panelHeight, ZenvazaUi.PANEL_BORDER, ZenvazaUi.PANEL_BG);
        ZenvazaUi.drawCard(g, panelX + 12, panelY + 56, panelWidth - 24, 162, ZenvazaUi.PANEL_BORDER);

        super.render(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(this.font, this.title, this.width / 2, panelY + 9, ZenvazaUi.TEXT_PRIMARY);
        if (filteredPlayers.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable("gui.zenvaza_economy.player_picker.empty"), this.width / 2, panelY + 88, ZenvazaUi.TEXT_MUTED);
        }
        // The count covers all online names, not just those passing the search.
        g.drawString(this.font, Component.translatable("gui.zenvaza_economy.player_picker.count", onlinePlayers.size()), panelX + 16, panelY + panelHeight - 22, ZenvazaUi.TEXT_MUTED);
    }

    /**
     * The panel is at most 300 by 248 and keeps an 8 pixel margin on smaller windows; a window 200
     * wide gives a panel 184 wide at x = 8.
     */
    private int panelWidth() {
        return Math.min(300, this.width - 16);
    }

    private int panelHeight() {
        return Math.min(248, this.height - 16);
    }

    private int panelX() {
        return (this.width - panelWidth()) / 2;
    }

    private int panelY() {
        return (this.height - panelHeight()) / 2;
    }

    /**
     * Keeps the game running behind the screen in single player.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
