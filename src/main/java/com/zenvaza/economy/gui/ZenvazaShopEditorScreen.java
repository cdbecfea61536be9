/*
 * Client-side admin editor for the shop catalogue, with a list mode that shows PayPal packs and
 * shop entries with edit, reorder and delete buttons, and an edit mode that shows one form per
 * entry type, with an optional item grid or text suggestion picker. setData and
 * setServerSuggestionsJson fill the in-memory lists, and currentEditIndex picks which layout
 * rebuildScreen builds. Every change is applied to the lists first, then buildShopJson serializes
 * them, ShopConfig.validateJson checks the result and a ShopConfigUpdatePayload sends it; a failed
 * local check undoes the list change. Widget fields outlive a rebuild, so FormDraft copies typed
 * text out and back in whenever the layout changes.
 */
package com.zenvaza.economy.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.network.payloads.ShopConfigUpdatePayload;
import com.zenvaza.economy.shop.ShopEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Administration screen used to build the full Zenvaza shop catalogue.
 * <p>
 * The screen edits two independent lists: OCS-priced shop entries and real-money PayPal packs. Every
 * action calculates a complete new JSON document, validates it locally, then sends it to the server.
 */
public class ZenvazaShopEditorScreen extends ZenvazaScreen {
    /**
     * Passed to the superclass as the screen title and also drawn by render at panelY() + 8 after
     * the widgets, so it sits on top in both list and edit mode.
     */
    private static final Component TITLE = Component.translatable("gui.zenvaza_economy.editor.title");
    /**
     * A list row advances 30 px while its buttons are only 26 px tall, which leaves a 4 px gap;
     * with two packs the second row starts 30 px below the first, and isRowVisible tests the 26 px
     * button span rather than the full row.
     */
    private static final int ROW_HEIGHT = 30;
    private static final int ROW_BUTTON_HEIGHT = 26;
    /**
     * The item grid is 6 columns by 3 rows of 22 px slots with 18 px clickable cells, so one page
     * holds 18 items and the grid spans 132 by 66 px; scrolling moves by one row, that is 6 items.
     */
    private static final int PICKER_COLUMNS = 6;
    private static final int PICKER_ROWS = 3;
    private static final int PICKER_SLOT_SIZE = 22;
    private static final int PICKER_PAGE_SIZE = PICKER_COLUMNS * PICKER_ROWS;
    /**
     * The suggestion list shows six 18 px rows, 108 px in all, and scrolling moves it by one row.
     */
    private static final int TEXT_PICKER_VISIBLE_ROWS = 6;
    private static final int TEXT_PICKER_ROW_HEIGHT = 18;

    // Editable entries mirror the final JSON document.
    private final List<ShopEntry> entries = new ArrayList<>();
    /**
     * Row buttons capture a list index when they are built, so after any add, remove or swap the
     * list screen is rebuilt to refresh those captured indices.
     */
    private final List<ShopConfig.CoinPackage> packages = new ArrayList<>();
    // Item picker state is filtered in memory.
    private final List<Item> allSelectableItems = new ArrayList<>();
    private List<Item> filteredSelectableItems = new ArrayList<>();
    // Server-provided suggestions let administrators choose group/NPC ids without leaving the editor.
    private final List<String> serverRankSuggestions = new ArrayList<>();
    private final List<String> serverNpcSuggestions = new ArrayList<>();
    /**
     * allTextSuggestions is rebuilt each time a text picker opens, while filteredTextSuggestions
     * is narrowed from it on every keystroke in the picker search box.
     */
    private List<String> allTextSuggestions = new ArrayList<>();
    private List<String> filteredTextSuggestions = new ArrayList<>();
    /**
     * Vertical scroll of the list mode in pixels, kept between 0 and maxPageScroll() and
     * subtracted from every row position.
     */
    private int pageScroll = 0;
    /**
     * -1 means list mode, -2 a new shop entry, -3 a new pack, and 0 or more the index of the entry
     * or pack being edited; editingPackage tells which list that index belongs to.
     */
    private int currentEditIndex = -1;
    /**
     * Index of the first item shown in the grid; scrolling changes it by PICKER_COLUMNS and clamps
     * it to the last full page.
     */
    private int itemPickerOffset = 0;
    private int textPickerOffset = 0;
    /**
     * Type of the form being shown; for an existing entry it is the entry's own type, passed in by
     * startEdit.
     */
    private ShopEntry.Type currentEditType = ShopEntry.Type.ITEM;
    /**
     * Which text field the suggestion picker fills; it is null when no text picker has been opened
     * since the last reset.
     */
    private ShopEntry.Type textPickerType = null;
    private boolean editingPackage = false;
    private boolean itemPickerOpen = false;
    private boolean textPickerOpen = false;
    // Toggle button states; the button labels are derived from them.
    private boolean rankRenewableAllowedValue = false;
    private boolean uniquePurchaseValue = false;

    /**
     * These fields are reassigned whenever a form that uses them is built and are read by
     * captureDraft, saveEntry and the render methods; clearWidgets removes the widgets from the
     * screen but does not reset these references.
     */
    private EditBox nameInput, categoryInput, descriptionInput, priceInput;
    private EditBox itemInput, countInput, purchaseLimitInput, cmdInput, rankInput, rankDurationInput, npcInput;
    private EditBox pkgAmountInput, pkgPriceInput, pkgCurrencyInput;
    private EditBox pickerSearchInput;
    private ZenvazaButton rankRenewableAllowedButton;
    private ZenvazaButton uniquePurchaseButton;
    // Set by the item picker and consumed when the item form is rebuilt.
    public String pendingItemId = null;

    public ZenvazaShopEditorScreen() {
        super(TITLE);
    }

    /**
     * Populates the editable form lists from the server payload.
     * <p>
     * The method clears previous data first; if the payload cannot be parsed both lists stay empty.
     */
    public void setData(String json) {
        // A malformed element, for example a missing amount or price or an unknown type, is
        // skipped on its own, so saving never drops the rest of the catalogue. A non-array section
        // or unreadable JSON jumps to the catch, which empties both lists.
        try {
            // The root must be a JSON object; anything else throws here and lands in the outer
            // catch, which leaves both lists empty.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // A missing coinPackages key gives null, so a document without packs simply yields an
            // empty pack list.
            JsonArray packageArray = root.getAsJsonArray("coinPackages");
            packages.clear();
            if (packageArray != null) {
                for (JsonElement element : packageArray) {
                    try {
                        JsonObject packageObject = element.getAsJsonObject();
                        ShopConfig.CoinPackage cp = new ShopConfig.CoinPackage();
                        cp.amount = packageObject.get("amount").getAsInt();
                        cp.price = packageObject.get("price").getAsDouble();
                        // EUR is also the currency savePackage uses for a blank field and the
                        // value a new pack form starts with.
                        cp.currency = packageObject.has("currency") ? packageObject.get("currency").getAsString() : "EUR";
                        packages.add(cp);
                    } catch (RuntimeException skipped) {
                        // Only this element is left out; the rest of the catalogue is kept.
                    }
                }
            }
            // Entries are cleared only after the packs have been read, so a failure while reading
            // entries relies on the outer catch to clear the packs as well.
            entries.clear();
            JsonArray entryArray = root.getAsJsonArray("shopItems");
            if (entryArray != null) {
                for (JsonElement element : entryArray) {
                    try {
                        JsonObject entryObject = element.getAsJsonObject();
                        // Types are written in lower case by buildShopJson and upper-cased here
                        // with Locale.ROOT to match the enum constant, for example "rank" becomes
                        // RANK; an unknown name makes valueOf throw and only this element is
                        // skipped.
                        ShopEntry.Type type = ShopEntry.Type.valueOf(entryObject.get("type").getAsString().toUpperCase(Locale.ROOT));
                        int price = entryObject.get("price").getAsInt();
                        // A missing name becomes an empty string rather than null, so the list row
                        // and the name field always have text to show.
                        String name = entryObject.has("name") ? entryObject.get("name").getAsString() : "";
                        ShopEntry entry = new ShopEntry(type, price, name);
                        if (entryObject.has("description")) {
                            entry.description = entryObject.get("description").getAsString();
                        }
                        if (entryObject.has("category")) {
                            entry.category = entryObject.get("category").getAsString();
                        }
                        // A missing or blank category is normalized to "general", the same default
                        // the form and buildShopJson use.
                        if (entry.category == null || entry.category.isBlank()) {
                            entry.category = "general";
                        }
                        if (entryObject.has("purchase_id")) {
                            entry.purchaseId = entryObject.get("purchase_id").getAsString();
                        }
                        if (entryObject.has("max_purchases_per_player")) {
                            entry.maxPurchasesPerPlayer = entryObject.get("max_purchases_per_player").getAsInt();
                        }
                        if (entryObject.has("unique_purchase")) {
                            entry.uniquePurchase = entryObject.get("unique_purchase").getAsBoolean();
                        }
                        if (entryObject.has("item")) {
                            entry.itemId = entryObject.get("item").getAsString();
                            // The count is read as an item count only when an item key exists, and
                            // defaults to 1 there.
                            entry.itemCount = entryObject.has("count") ? entryObject.get("count").getAsInt() : 1;
                        }
                        if (entryObject.has("command")) {
                            entry.command = entryObject.get("command").getAsString();
                        }
                        if (entryObject.has("rank")) {
                            entry.rank = entryObject.get("rank").getAsString();
                        }
                        if (entryObject.has("duration_days")) {
                            entry.rankDurationDays = entryObject.get("duration_days").getAsInt();
                        }
                        if (entryObject.has("renewable_allowed")) {
                            entry.rankRenewableAllowed = entryObject.get("renewable_allowed").getAsBoolean();
                        }
                        // The same "count" key also holds the chunk count, because buildShopJson
                        // writes it for both ITEM and CHUNK entries; the type check keeps the two
                        // meanings apart.
                        if (entryObject.has("count") && type == ShopEntry.Type.CHUNK) {
                            entry.chunkCount = entryObject.get("count").getAsInt();
                        }
                        if (entryObject.has("npc_id")) {
                            entry.npcId = entryObject.get("npc_id").getAsString();
                        }
                        // Every entry, whether loaded here, saved by saveEntry or serialized by
                        // buildShopJson, passes through ensurePurchaseId before it is stored or
                        // written.
                        entry.ensurePurchaseId();
                        entries.add(entry);
                    } catch (RuntimeException skipped) {
                        // Only this element is left out; the rest of the catalogue is kept.
                    }
                }
            }
        } catch (Exception e) {
            // Clearing both lists here means a half-read document never stays in the editor; for
            // example, packs read before a failure on shopItems are dropped too.
            entries.clear();
            packages.clear();
        }
    }

    /**
     * Each argument is parsed with Gson as a JSON list of strings, and both lists are cleared
     * before filling, so a second call replaces the suggestions rather than adding to them.
     */
    public void setServerSuggestionsJson(String rankSuggestionsJson, String npcSuggestionsJson) {
        Gson gson = new Gson();
        List<String> rankList = gson.fromJson(rankSuggestionsJson, new TypeToken<List<String>>() {}.getType());
        List<String> npcList = gson.fromJson(npcSuggestionsJson, new TypeToken<List<String>>() {}.getType());
        serverRankSuggestions.clear();
        serverNpcSuggestions.clear();
        // A section that parses to null leaves its suggestion list empty instead of failing.
        if (rankList != null) {
            serverRankSuggestions.addAll(rankList);
        }
        if (npcList != null) {
            serverNpcSuggestions.addAll(npcList);
        }
    }

    /**
     * Also runs on resize. The widgets are laid out again for the new size from the current lists,
     * and an open form keeps what was typed in it.
     */
    @Override
    protected void init() {
        // The item registry list is loaded before any layout is built, because the item form and
        // its picker read filteredSelectableItems.
        super.init();
        ensureSelectableItemsLoaded();
        rebuildEditScreenPreservingDraft();
    }

    // The item list is loaded once, sorted by registry id, and reused by the picker.
    private void ensureSelectableItemsLoaded() {
        // Loading happens once per screen instance; both init and startEdit call this, and later
        // calls return immediately.
        if (!allSelectableItems.isEmpty()) {
            return;
        }
        // Air is left out and items are sorted by the text of their registry id, so
        // "minecraft:acacia_boat" comes before "minecraft:stone".
        allSelectableItems.addAll(BuiltInRegistries.ITEM.stream()
                .filter(item -> item != Items.AIR)
                .sorted(Comparator.comparing(item -> BuiltInRegistries.ITEM.getKey(item).toString()))
                .toList());
        // A copy is taken so the unfiltered picker starts with every item without sharing the
        // master list.
        filteredSelectableItems = new ArrayList<>(allSelectableItems);
    }

    // A case-insensitive match on either id or display name covers both technical and human searches.
    // The compact picker page is reset after a filter change so stale offsets cannot appear empty.
    private void filterSelectableItems(String query) {
        // The query is trimmed and lower-cased, so " Dia " becomes "dia" and matches
        // minecraft:diamond by id as well as the Diamond display name.
        String needle = query == null ? "" : query.trim().toLowerCase();
        filteredSelectableItems = allSelectableItems.stream()
                .filter(item -> {
                    ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
                    // The display name comes from each item's default stack, and it is looked up
                    // again for every item on every call.
                    String hoverName = item.getDefaultInstance().getHoverName().getString().toLowerCase();
                    return needle.isEmpty() || key.toString().toLowerCase().contains(needle) || hoverName.contains(needle);
                })
                .toList();
        itemPickerOffset = 0;
    }

    // Suggestions combine the live text field, server-known ids (ranks and NPCs) and values used by existing entries.
    private void rebuildTextSuggestions(ShopEntry.Type type) {
        // A LinkedHashSet drops duplicates while keeping first-insertion order: the current field
        // value first, then server ids, then ids from existing entries. With the rank field
        // holding "vip", server ranks ["vip", "mvp"] and an entry using "gold", the list becomes
        // vip, mvp, gold.
        LinkedHashSet<String> suggestions = new LinkedHashSet<>();
        switch (type) {
            case COMMAND -> {
                // Commands have no server list, so their suggestions are only the current field
                // text and commands already used by other entries.
                if (cmdInput != null && !cmdInput.getValue().isBlank()) {
                    suggestions.add(cmdInput.getValue());
                }
                for (ShopEntry entry : entries) {
                    if (entry.type == ShopEntry.Type.COMMAND && entry.command != null && !entry.command.isBlank()) {
                        suggestions.add(entry.command);
                    }
                }
            }
            case RANK -> {
                if (rankInput != null && !rankInput.getValue().isBlank()) {
                    suggestions.add(rankInput.getValue());
                }
                suggestions.addAll(serverRankSuggestions);
                for (ShopEntry entry : entries) {
                    if (entry.type == ShopEntry.Type.RANK && entry.rank != null && !entry.rank.isBlank()) {
                        suggestions.add(entry.rank);
                    }
                }
            }
            case NPC -> {
                if (npcInput != null && !npcInput.getValue().isBlank()) {
                    suggestions.add(npcInput.getValue());
                }
                suggestions.addAll(serverNpcSuggestions);
                for (ShopEntry entry : entries) {
                    if (entry.type == ShopEntry.Type.NPC && entry.npcId != null && !entry.npcId.isBlank()) {
                        suggestions.add(entry.npcId);
                    }
                }
            }
            // ITEM and CHUNK get an empty list; buildEditWidgets only builds a suggestion button
            // for the COMMAND, RANK and NPC forms.
            default -> {}
        }
        // The unfiltered list is copied into the filtered one and the offset goes back to the top,
        // so a new picker always opens on its first row.
        allTextSuggestions = new ArrayList<>(suggestions);
        filteredTextSuggestions = new ArrayList<>(allTextSuggestions);
        textPickerOffset = 0;
    }

    /**
     * Set as the responder of the suggestion search box, so it runs on each change of its text;
     * only the suggestion text is matched, case-insensitively.
     */
    private void filterTextSuggestions(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase();
        filteredTextSuggestions = allTextSuggestions.stream()
                .filter(suggestion -> needle.isEmpty() || suggestion.toLowerCase().contains(needle))
                .toList();
        textPickerOffset = 0;
    }

    /**
     * Removes every widget and lays out the screen for the current mode. It does not keep typed
     * text; callers that must keep it use rebuildEditScreenPreservingDraft.
     */
    private void rebuildScreen() {
        clearWidgets();
        if (currentEditIndex == -1) {
            buildListWidgets();
        } else {
            buildEditWidgets();
        }
    }

    /**
     * Copies the text of every input widget that is currently referenced, using defaults for
     * widgets never built; when no item field exists, the item id falls back to pendingItemId.
     */
    private FormDraft captureDraft() {
        FormDraft draft = new FormDraft();
        draft.name = nameInput != null ? nameInput.getValue() : "";
        draft.category = categoryInput != null ? categoryInput.getValue() : "general";
        draft.description = descriptionInput != null ? descriptionInput.getValue() : "";
        draft.price = priceInput != null ? priceInput.getValue() : "";
        draft.itemId = itemInput != null ? itemInput.getValue() : pendingItemId;
        draft.count = countInput != null ? countInput.getValue() : "";
        draft.purchaseLimit = purchaseLimitInput != null ? purchaseLimitInput.getValue() : "";
        draft.command = cmdInput != null ? cmdInput.getValue() : "";
        draft.rank = rankInput != null ? rankInput.getValue() : "";
        draft.rankDays = rankDurationInput != null ? rankDurationInput.getValue() : "";
        draft.rankRenewableAllowed = rankRenewableAllowedValue;
        draft.uniquePurchase = uniquePurchaseValue;
        draft.npc = npcInput != null ? npcInput.getValue() : "";
        draft.pickerSearch = pickerSearchInput != null ? pickerSearchInput.getValue() : "";
        draft.pkgAmount = pkgAmountInput != null ? pkgAmountInput.getValue() : "";
        draft.pkgPrice = pkgPriceInput != null ? pkgPriceInput.getValue() : "";
        draft.pkgCurrency = pkgCurrencyInput != null ? pkgCurrencyInput.getValue() : "";
        return draft;
    }

    /**
     * Writes the draft back only into widgets that exist in the new layout, so a field that is not
     * part of the current form is left alone.
     */
    private void restoreDraft(FormDraft draft) {
        if (draft == null) {
            return;
        }
        if (nameInput != null) {
            nameInput.setValue(draft.name);
        }
        if (categoryInput != null) {
            categoryInput.setValue(draft.category);
        }
        if (descriptionInput != null) {
            descriptionInput.setValue(draft.description);
        }
        if (priceInput != null) {
            priceInput.setValue(draft.price);
        }
        // The item id is only written when it is not null, because captureDraft can take it from
        // pendingItemId, which is usually null.
        if (itemInput != null && draft.itemId != null) {
            itemInput.setValue(draft.itemId);
        }
        if (countInput != null) {
            countInput.setValue(draft.count);
        }
        if (purchaseLimitInput != null) {
            purchaseLimitInput.setValue(draft.purchaseLimit);
        }
        if (cmdInput != null) {
            cmdInput.setValue(draft.command);
        }
        if (rankInput != null) {
            rankInput.setValue(draft.rank);
        }
        if (rankDurationInput != null) {
            rankDurationInput.setValue(draft.rankDays);
        }
        // The toggle values are restored after buildEditWidgets has set them from the stored
        // entry, so a toggle flipped but not yet saved survives a picker opening or a resize.
        rankRenewableAllowedValue = draft.rankRenewableAllowed;
        if (rankRenewableAllowedButton != null) {
            rankRenewableAllowedButton.setMessage(Component.literal(renewableLabel()));
        }
        uniquePurchaseValue = draft.uniquePurchase;
        if (uniquePurchaseButton != null) {
            uniquePurchaseButton.setMessage(Component.literal(uniquePurchaseLabel()));
        }
        if (npcInput != null) {
            npcInput.setValue(draft.npc);
        }
        if (pickerSearchInput != null) {
            pickerSearchInput.setValue(draft.pickerSearch);
        }
        // The three pack fields are always built together.
        if (pkgAmountInput != null) {
            pkgAmountInput.setValue(draft.pkgAmount);
            pkgPriceInput.setValue(draft.pkgPrice);
            pkgCurrencyInput.setValue(draft.pkgCurrency);
        }
    }

    /**
     * The order matters: the draft must be taken before rebuildScreen builds new widgets and
     * reassigns the fields, and restored afterwards because buildEditWidgets fills the new widgets
     * from the stored entry and would otherwise lose what was typed.
     */
    private void rebuildEditScreenPreservingDraft() {
        FormDraft draft = captureDraft();
        rebuildScreen();
        restoreDraft(draft);
    }

    /**
     * Lays out the list mode: a row of three action buttons, one row per visible pack, five add
     * buttons, then one row per visible entry, then Close. The y positions must match
     * renderListMode, which draws the cards and row contents under these buttons.
     */
    private void buildListWidgets() {
        int panelX = panelX();
        int panelY = panelY();
        int panelWidth = panelWidth();
        int contentX = panelX + 14;
        int contentWidth = panelWidth - 28;
        // Every y position includes pageScroll, which is why mouseScrolled rebuilds the widgets
        // after each scroll step in list mode.
        int topY = panelY + 40 - pageScroll;

        int buttonRowY = topY;
        int gap = 8;
        // Three buttons share the width with two 8 px gaps; at the full panel width of 432 the
        // content is 404 px and each button is (404 - 16) / 3 = 129 px.
        int buttonWidth = (contentWidth - gap * 2) / 3;
        addButton(contentX, buttonRowY, buttonWidth, 20, tr("gui.zenvaza_economy.editor.add_paypal_pack"),
                button -> startEditPackage(-1), ZenvazaButton.Variant.ACCENT);
        addButton(contentX + buttonWidth + gap, buttonRowY, buttonWidth, 20, tr("gui.zenvaza_economy.common.save"),
                button -> saveAndReload(), ZenvazaButton.Variant.SUCCESS);
        // Leaves for the admin screen without sending anything; changes made with the row buttons
        // have already been sent by autoSave.
        addButton(contentX + (buttonWidth + gap) * 2, buttonRowY, buttonWidth, 20, tr("gui.zenvaza_economy.editor.back_admin"),
                button -> minecraft.setScreen(new ZenvazaAdminScreen()), ZenvazaButton.Variant.GHOST);

        int packagesY = topY + 48;
        int packageRowsY = packagesY + 28;
        // The card grows by one row per pack with a 60 px minimum; two packs give 38 + 60 + 8 =
        // 106 px.
        int packagesCardHeight = Math.max(60, 38 + packages.size() * ROW_HEIGHT + 8);
        int packageButtonWidth = contentWidth - 34;

        // Rows outside the visible band get no buttons at all, so they cannot be clicked while
        // scrolled out of view.
        for (int packageIndex = 0; packageIndex < packages.size(); packageIndex++) {
            final int index = packageIndex;
            int packageRowY = packageRowsY + packageIndex * ROW_HEIGHT;
            if (!isRowVisible(packageRowY)) {
                continue;
            }
            // The row button carries a one-space label; the pack's amount, price and currency are
            // drawn by renderListMode at the same row position.
            addButton(contentX, packageRowY, packageButtonWidth, ROW_BUTTON_HEIGHT, " ",
                    button -> startEditPackage(index), ZenvazaButton.Variant.ACCENT);
            addButton(contentX + packageButtonWidth + 6, packageRowY, 28, ROW_BUTTON_HEIGHT, "X",
                    button -> {
                        // The pack is removed first so autoSave serializes the list without it; if
                        // the local validation fails it is put back at the same index, and the
                        // rebuild runs in either case.
                        ShopConfig.CoinPackage cp = packages.remove(index);
                        if (!autoSave()) {
                            packages.add(index, cp);
                        }
                        rebuildScreen();
                    }, ZenvazaButton.Variant.DANGER);
        }

        // This equals renderListMode's entriesY + 30, which places the add buttons inside the
        // entries card just under its heading.
        int addButtonsY = packagesY + packagesCardHeight + 14 + 30;
        int addGap = 8;
        // Five buttons with four 8 px gaps; at a 404 px content width each is (404 - 32) / 5 = 74
        // px after integer division.
        int addButtonWidth = (contentWidth - addGap * 4) / 5;
        // Index -2 opens the form for a new entry of the given type.
        addButton(contentX, addButtonsY, addButtonWidth, 20, tr("gui.zenvaza_economy.editor.add_item"),
                button -> startEdit(-2, ShopEntry.Type.ITEM), ZenvazaButton.Variant.PRIMARY);
        addButton(contentX + (addButtonWidth + addGap), addButtonsY, addButtonWidth, 20, tr("gui.zenvaza_economy.editor.add_command"),
                button -> startEdit(-2, ShopEntry.Type.COMMAND), ZenvazaButton.Variant.PRIMARY);
        addButton(contentX + (addButtonWidth + addGap) * 2, addButtonsY, addButtonWidth, 20, tr("gui.zenvaza_economy.editor.add_rank"),
                button -> startEdit(-2, ShopEntry.Type.RANK), ZenvazaButton.Variant.PRIMARY);
        addButton(contentX + (addButtonWidth + addGap) * 3, addButtonsY, addButtonWidth, 20, tr("gui.zenvaza_economy.editor.add_chunk"),
                button -> startEdit(-2, ShopEntry.Type.CHUNK), ZenvazaButton.Variant.PRIMARY);
        addButton(contentX + (addButtonWidth + addGap) * 4, addButtonsY, addButtonWidth, 20, tr("gui.zenvaza_economy.editor.add_npc"),
                button -> startEdit(-2, ShopEntry.Type.NPC), ZenvazaButton.Variant.PRIMARY);

        // Entry rows begin 30 px under the add buttons, the same as renderListMode's entriesY +
        // 60.
        int entryRowsY = addButtonsY + 30;
        int entryButtonWidth = contentWidth - 84;
        for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
            final int index = entryIndex;
            int entryRowY = entryRowsY + entryIndex * ROW_HEIGHT;
            if (!isRowVisible(entryRowY)) {
                continue;
            }
            addButton(contentX, entryRowY, entryButtonWidth, ROW_BUTTON_HEIGHT, " ",
                    button -> startEdit(index, entries.get(index).type), ZenvazaButton.Variant.GHOST);
            addButton(contentX + entryButtonWidth + 4, entryRowY, 24, ROW_BUTTON_HEIGHT, "\u2191",
                    button -> moveEntry(index, -1), ZenvazaButton.Variant.GHOST).active = index > 0;
            addButton(contentX + entryButtonWidth + 32, entryRowY, 24, ROW_BUTTON_HEIGHT, "\u2193",
                    button -> moveEntry(index, 1), ZenvazaButton.Variant.GHOST).active = index < entries.size() - 1;
            addButton(contentX + entryButtonWidth + 60, entryRowY, 24, ROW_BUTTON_HEIGHT, "X",
                    button -> {
                        ShopEntry entry = entries.remove(index);
                        if (!autoSave()) {
                            entries.add(index, entry);
                        }
                        rebuildScreen();
                    }, ZenvazaButton.Variant.DANGER);
        }

        // Closes the screen entirely without a final save.
        addButton(panelX + panelWidth - 90, panelY + panelHeight() - 28, 78, 18, tr("gui.zenvaza_economy.common.close"),
                button -> minecraft.setScreen(null), ZenvazaButton.Variant.GHOST);
    }

    // Entry editing uses one form per shop type; an open inline picker shifts the fields below it down.
    private void buildEditWidgets() {
        // Form fields start 58 px below the top of the form and each field row adds 28 px; open
        // pickers add extra space further down.
        int formX = formX();
        int formY = formY();
        int formWidth = formWidth();
        int contentX = formX + 18;
        int contentWidth = formWidth - 36;
        int fieldY = formY + 58;

        // The Back button does exactly what Cancel does and drops the form's unsaved values.
        addButton(formX + formWidth - 96, formY + 8, 78, 18, tr("gui.zenvaza_economy.common.back"),
                button -> cancelEdit(), ZenvazaButton.Variant.GHOST);

        // The pack form fills its fields from the stored pack only when the index points into
        // packages; for a new pack (-3) amount and price stay empty and the currency starts as
        // EUR.
        if (editingPackage) {
            pkgAmountInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                    Component.translatable("gui.zenvaza_economy.editor.package_amount"));
            pkgAmountInput.setHint(Component.translatable("gui.zenvaza_economy.editor.package_amount_hint"));
            if (currentEditIndex >= 0 && currentEditIndex < packages.size()) {
                pkgAmountInput.setValue(String.valueOf(packages.get(currentEditIndex).amount));
            }
            addRenderableWidget(pkgAmountInput);
            fieldY += 28;
            pkgPriceInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                    Component.translatable("gui.zenvaza_economy.editor.paypal_price"));
            pkgPriceInput.setHint(Component.translatable("gui.zenvaza_economy.editor.paypal_price_hint"));
            if (currentEditIndex >= 0 && currentEditIndex < packages.size()) {
                pkgPriceInput.setValue(String.valueOf(packages.get(currentEditIndex).price));
            }
            addRenderableWidget(pkgPriceInput);
            fieldY += 28;
            pkgCurrencyInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                    Component.translatable("gui.zenvaza_economy.editor.currency"));
            pkgCurrencyInput.setHint(Component.translatable("gui.zenvaza_economy.editor.currency_hint"));
            if (currentEditIndex >= 0 && currentEditIndex < packages.size()) {
                pkgCurrencyInput.setValue(packages.get(currentEditIndex).currency);
            } else {
                pkgCurrencyInput.setValue("EUR");
            }
            addRenderableWidget(pkgCurrencyInput);
            // Save and Cancel are anchored to the bottom of formHeight(), each taking half of the
            // content width minus the 8 px gap between them.
            addButton(contentX, formY + formHeight() - 34, (contentWidth - 8) / 2, 20,
                    tr("gui.zenvaza_economy.common.save"), button -> savePackage(), ZenvazaButton.Variant.SUCCESS);
            addButton(contentX + (contentWidth - 8) / 2 + 8, formY + formHeight() - 34, (contentWidth - 8) / 2, 20,
                    tr("gui.zenvaza_economy.common.cancel"), button -> cancelEdit(), ZenvazaButton.Variant.GHOST);
            return;
        }

        // An existing entry is edited in place in the form; for a new entry a blank one of
        // currentEditType with price 0 gives the fields their starting values.
        ShopEntry entry = currentEditIndex >= 0 && currentEditIndex < entries.size()
                ? entries.get(currentEditIndex)
                : new ShopEntry(currentEditType, 0, "");
        // Cleared so restoreDraft never relabels a toggle button left from a form of another type;
        // only the forms that build these buttons set them again.
        rankRenewableAllowedButton = null;
        uniquePurchaseButton = null;
        // Not every form has a purchase limit field; a widget left from an earlier form must not be read.
        purchaseLimitInput = null;
        rankRenewableAllowedValue = entry.rankRenewableAllowed;
        uniquePurchaseValue = entry.uniquePurchase;
        // The name takes two thirds of the row and the category the rest; with a 340 px content
        // width the name is 222 px and the category 110 px.
        int nameWidth = contentWidth * 2 / 3 - 4;
        int categoryWidth = contentWidth - nameWidth - 8;
        nameInput = new EditBox(font, contentX, fieldY, nameWidth, 18, Component.translatable("gui.zenvaza_economy.editor.name"));
        nameInput.setHint(Component.translatable("gui.zenvaza_economy.editor.name_hint"));
        nameInput.setValue(entry.name);
        addRenderableWidget(nameInput);
        categoryInput = new EditBox(font, contentX + nameWidth + 8, fieldY, categoryWidth, 18,
                Component.translatable("gui.zenvaza_economy.editor.category"));
        categoryInput.setHint(Component.translatable("gui.zenvaza_economy.editor.category_hint"));
        categoryInput.setMaxLength(64);
        categoryInput.setValue(entry.category == null || entry.category.isBlank() ? "general" : entry.category);
        addRenderableWidget(categoryInput);
        fieldY += 28;
        descriptionInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                Component.translatable("gui.zenvaza_economy.editor.description"));
        descriptionInput.setHint(Component.translatable("gui.zenvaza_economy.editor.description_hint"));
        descriptionInput.setMaxLength(256);
        descriptionInput.setValue(entry.description == null ? "" : entry.description);
        addRenderableWidget(descriptionInput);
        fieldY += 28;
        priceInput = new EditBox(font, contentX, fieldY, contentWidth, 18, Component.translatable("gui.zenvaza_economy.editor.ocs_price"));
        priceInput.setHint(Component.translatable("gui.zenvaza_economy.editor.ocs_price_hint"));
        priceInput.setValue(String.valueOf(entry.price));
        addRenderableWidget(priceInput);
        fieldY += 28;

        // The shared fields end at formY + 142, where the type-specific field begins: name at +58,
        // description at +86, price at +114.
        switch (entry.type) {
            case COMMAND -> {
                cmdInput = new EditBox(font, contentX, fieldY, contentWidth - 24, 18,
                        Component.translatable("gui.zenvaza_economy.editor.command"));
                cmdInput.setHint(Component.literal("fly {player}"));
                cmdInput.setValue(entry.command);
                addRenderableWidget(cmdInput);
                // Each text field that has a suggestion picker is 24 px narrower to leave room for
                // this 18 px button at its right edge.
                addButton(contentX + contentWidth - 18, fieldY, 18, 18, "\u2315", button -> toggleTextPicker(ShopEntry.Type.COMMAND), ZenvazaButton.Variant.PRIMARY);
                fieldY += 28;
                if (isTextPickerActive(ShopEntry.Type.COMMAND)) {
                    pickerSearchInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                            Component.translatable("gui.zenvaza_economy.editor.command_search"));
                    pickerSearchInput.setHint(Component.translatable("gui.zenvaza_economy.editor.search_list"));
                    pickerSearchInput.setResponder(this::filterTextSuggestions);
                    addRenderableWidget(pickerSearchInput);
                    // Leave room for the suggestion list.
                    fieldY += 138;
                }
                // A stored limit of 0 is shown as "0"; saveEntry turns a blank field into 0 as
                // well.
                purchaseLimitInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                        Component.translatable("gui.zenvaza_economy.editor.player_limit"));
                purchaseLimitInput.setHint(Component.translatable("gui.zenvaza_economy.editor.player_limit_hint"));
                purchaseLimitInput.setValue(String.valueOf(entry.maxPurchasesPerPlayer));
                addRenderableWidget(purchaseLimitInput);
                fieldY += 28;
                // The cast relies on addButton returning the widget made by ZenvazaButton.of, so
                // the field can later be relabelled by restoreDraft.
                uniquePurchaseButton = (ZenvazaButton) addButton(contentX, fieldY, contentWidth, 18, uniquePurchaseLabel(), button -> {
                    uniquePurchaseValue = !uniquePurchaseValue;
                    button.setMessage(Component.literal(uniquePurchaseLabel()));
                }, ZenvazaButton.Variant.PRIMARY);
            }
            case RANK -> {
                rankInput = new EditBox(font, contentX, fieldY, contentWidth - 24, 18,
                        Component.translatable("gui.zenvaza_economy.editor.rank_id"));
                rankInput.setHint(Component.translatable("gui.zenvaza_economy.editor.rank_id_hint"));
                rankInput.setValue(entry.rank);
                addRenderableWidget(rankInput);
                addButton(contentX + contentWidth - 18, fieldY, 18, 18, "\u2315", button -> toggleTextPicker(ShopEntry.Type.RANK), ZenvazaButton.Variant.PRIMARY);
                fieldY += 28;
                if (isTextPickerActive(ShopEntry.Type.RANK)) {
                    pickerSearchInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                            Component.translatable("gui.zenvaza_economy.editor.rank_search"));
                    pickerSearchInput.setHint(Component.translatable("gui.zenvaza_economy.editor.search_list"));
                    pickerSearchInput.setResponder(this::filterTextSuggestions);
                    addRenderableWidget(pickerSearchInput);
                    // Leave room for the suggestion list.
                    fieldY += 138;
                }
                rankDurationInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                        Component.translatable("gui.zenvaza_economy.editor.rank_days"));
                rankDurationInput.setHint(Component.translatable("gui.zenvaza_economy.editor.rank_days_hint"));
                rankDurationInput.setValue(String.valueOf(entry.rankDurationDays));
                addRenderableWidget(rankDurationInput);
                fieldY += 28;
                rankRenewableAllowedButton = (ZenvazaButton) addButton(contentX, fieldY, contentWidth, 18, renewableLabel(), button -> {
                    rankRenewableAllowedValue = !rankRenewableAllowedValue;
                    button.setMessage(Component.literal(renewableLabel()));
                }, ZenvazaButton.Variant.PRIMARY);
            }
            case ITEM -> {
                itemInput = new EditBox(font, contentX, fieldY, contentWidth - 24, 18,
                        Component.translatable("gui.zenvaza_economy.editor.item_id"));
                itemInput.setHint(Component.literal("minecraft:diamond"));
                // A pendingItemId set by the item grid takes precedence over the stored item and
                // is cleared at once, so it fills the field only once.
                itemInput.setValue(pendingItemId != null ? pendingItemId : entry.itemId);
                pendingItemId = null;
                addRenderableWidget(itemInput);
                addButton(contentX + contentWidth - 18, fieldY, 18, 18, "\u2315", button -> {
                    // Opening the item grid closes any text picker, because the form only has room
                    // for one picker below the item field.
                    itemPickerOpen = !itemPickerOpen;
                    textPickerOpen = false;
                    textPickerType = null;
                    if (!itemPickerOpen) {
                        // Closing the grid resets the filter to all items, so the next opening
                        // starts with the full list.
                        filterSelectableItems("");
                        // Dropped so the draft does not carry the old search into the next
                        // opening.
                        pickerSearchInput = null;
                    }
                    rebuildEditScreenPreservingDraft();
                }, ZenvazaButton.Variant.PRIMARY);
                fieldY += 28;
                // With the grid open, the search box sits at formY + 170, the grid at
                // pickerGridY() = formY + 192 for 66 px, and the 96 px shift moves the quantity
                // field to formY + 266.
                if (itemPickerOpen) {
                    pickerSearchInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                            Component.translatable("gui.zenvaza_economy.editor.item_search"));
                    pickerSearchInput.setHint(Component.translatable("gui.zenvaza_economy.editor.search_list"));
                    pickerSearchInput.setResponder(this::filterSelectableItems);
                    addRenderableWidget(pickerSearchInput);
                    // Leave room for the item grid.
                    fieldY += 96;
                }
                countInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                        Component.translatable("gui.zenvaza_economy.common.quantity"));
                countInput.setHint(Component.translatable("gui.zenvaza_economy.editor.item_count_hint"));
                countInput.setValue(String.valueOf(entry.itemCount));
                addRenderableWidget(countInput);
                fieldY += 28;
                purchaseLimitInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                        Component.translatable("gui.zenvaza_economy.editor.player_limit"));
                purchaseLimitInput.setHint(Component.translatable("gui.zenvaza_economy.editor.player_limit_hint"));
                purchaseLimitInput.setValue(String.valueOf(entry.maxPurchasesPerPlayer));
                addRenderableWidget(purchaseLimitInput);
                fieldY += 28;
                uniquePurchaseButton = (ZenvazaButton) addButton(contentX, fieldY, contentWidth, 18, uniquePurchaseLabel(), button -> {
                    uniquePurchaseValue = !uniquePurchaseValue;
                    button.setMessage(Component.literal(uniquePurchaseLabel()));
                }, ZenvazaButton.Variant.PRIMARY);
            }
            // The chunk form has no purchase limit field or unique toggle, so saveEntry stores a
            // limit of 0 for chunks and keeps the uniquePurchase value loaded from the entry.
            case CHUNK -> {
                countInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                        Component.translatable("gui.zenvaza_economy.editor.chunk_count"));
                countInput.setHint(Component.translatable("gui.zenvaza_economy.editor.chunk_count_hint"));
                countInput.setValue(String.valueOf(entry.chunkCount));
                addRenderableWidget(countInput);
            }
            case NPC -> {
                npcInput = new EditBox(font, contentX, fieldY, contentWidth - 24, 18,
                        Component.translatable("gui.zenvaza_economy.editor.npc_preset"));
                // The preset id field accepts up to 256 characters.
                npcInput.setHint(Component.literal("easy_npc:preset/humanoid/marchand.npc.nbt"));
                npcInput.setMaxLength(256);
                npcInput.setValue(entry.npcId);
                addRenderableWidget(npcInput);
                addButton(contentX + contentWidth - 18, fieldY, 18, 18, "\u2315", button -> toggleTextPicker(ShopEntry.Type.NPC), ZenvazaButton.Variant.PRIMARY);
                fieldY += 28;
                if (isTextPickerActive(ShopEntry.Type.NPC)) {
                    pickerSearchInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                            Component.translatable("gui.zenvaza_economy.editor.npc_search"));
                    pickerSearchInput.setHint(Component.translatable("gui.zenvaza_economy.editor.search_list"));
                    pickerSearchInput.setResponder(this::filterTextSuggestions);
                    addRenderableWidget(pickerSearchInput);
                    // Leave room for the suggestion list.
                    fieldY += 138;
                }
                purchaseLimitInput = new EditBox(font, contentX, fieldY, contentWidth, 18,
                        Component.translatable("gui.zenvaza_economy.editor.player_limit"));
                purchaseLimitInput.setHint(Component.translatable("gui.zenvaza_economy.editor.player_limit_hint"));
                purchaseLimitInput.setValue(String.valueOf(entry.maxPurchasesPerPlayer));
                addRenderableWidget(purchaseLimitInput);
                fieldY += 28;
                uniquePurchaseButton = (ZenvazaButton) addButton(contentX, fieldY, contentWidth, 18, uniquePurchaseLabel(), button -> {
                    uniquePurchaseValue = !uniquePurchaseValue;
                    button.setMessage(Component.literal(uniquePurchaseLabel()));
                }, ZenvazaButton.Variant.PRIMARY);
            }
            default -> {}
        }

        // The entry form's Save and Cancel buttons use the same bottom-anchored layout as the pack
        // form.
        addButton(contentX, formY + formHeight() - 34, (contentWidth - 8) / 2, 20,
                tr("gui.zenvaza_economy.common.save"), button -> saveEntry(), ZenvazaButton.Variant.SUCCESS);
        addButton(contentX + (contentWidth - 8) / 2 + 8, formY + formHeight() - 34, (contentWidth - 8) / 2, 20,
                tr("gui.zenvaza_economy.common.cancel"), button -> cancelEdit(), ZenvazaButton.Variant.GHOST);
    }

    /**
     * Clicking the button for the picker that is already open closes it; any other click opens the
     * picker for that type, closes the item grid and rebuilds the suggestions, and the form is
     * then rebuilt with typed text kept.
     */
    private void toggleTextPicker(ShopEntry.Type type) {
        if (textPickerOpen && textPickerType == type) {
            textPickerOpen = false;
            textPickerType = null;
        } else {
            textPickerOpen = true;
            textPickerType = type;
            itemPickerOpen = false;
            // Suggestions are taken from the field's value at the moment the picker opens, so text
            // typed afterwards is not added until the picker is opened again.
            rebuildTextSuggestions(type);
        }
        rebuildEditScreenPreservingDraft();
    }

    private boolean isTextPickerActive(ShopEntry.Type type) {
        return textPickerOpen && textPickerType == type;
    }

    /**
     * Resolves a translation key to plain text, because buttons here are made from literal
     * strings; the arguments fill the placeholders of the translated text.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * The label is the translated "renewable" text with a translated yes or no inserted, so it
     * changes whenever rankRenewableAllowedValue is toggled.
     */
    private String renewableLabel() {
        return tr("gui.zenvaza_economy.editor.renewable", tr(rankRenewableAllowedValue
                ? "gui.zenvaza_economy.common.yes" : "gui.zenvaza_economy.common.no"));
    }

    private String uniquePurchaseLabel() {
        return tr("gui.zenvaza_economy.editor.unique", tr(uniquePurchaseValue
                ? "gui.zenvaza_economy.common.yes" : "gui.zenvaza_economy.common.no"));
    }

    /**
     * Wraps the label in a literal component and registers the button as a renderable widget,
     * returning it so callers can set active or keep a reference.
     */
    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress press, ZenvazaButton.Variant variant) {
        return addRenderableWidget(ZenvazaButton.of(x, y, width, height, Component.literal(label), press, variant));
    }

    /**
     * The panel is at most 432 px wide and keeps 8 px on each side on small windows; a 400 px
     * window gives 384 px and panelX() 8.
     */
    private int panelWidth() {
        return Math.min(432, width - 16);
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

    /**
     * Forms are at most 376 px wide, leaving a 340 px content width after the 18 px margins on
     * each side.
     */
    private int formWidth() {
        return Math.min(376, width - 16);
    }

    /**
     * The height depends on the form type and whether a picker is open, and the open-picker cases
     * are tested before the closed ones; each value is capped at the window height minus 16, so
     * with the item grid open a 300 px window gives min(486, 284) = 284.
     */
    private int formHeight() {
        if (!editingPackage && currentEditIndex != -1 && currentEditType == ShopEntry.Type.ITEM && itemPickerOpen) {
            return Math.min(486, height - 16);
        }
        if (!editingPackage && currentEditIndex != -1 && currentEditType == ShopEntry.Type.ITEM) {
            return Math.min(390, height - 16);
        }
        if (!editingPackage && currentEditIndex != -1 && (currentEditType == ShopEntry.Type.COMMAND || currentEditType == ShopEntry.Type.NPC) && textPickerOpen) {
            return Math.min(416, height - 16);
        }
        if (!editingPackage && currentEditIndex != -1 && (currentEditType == ShopEntry.Type.COMMAND || currentEditType == ShopEntry.Type.NPC)) {
            return Math.min(350, height - 16);
        }
        if (!editingPackage && currentEditIndex != -1 && currentEditType == ShopEntry.Type.RANK && textPickerOpen) {
            return Math.min(400, height - 16);
        }
        if (!editingPackage && currentEditIndex != -1 && currentEditType == ShopEntry.Type.RANK) {
            return Math.min(356, height - 16);
        }
        // Pack forms and chunk forms use this height; list mode also falls through to it.
        return Math.min(320, height - 16);
    }

    private int formX() {
        return (width - formWidth()) / 2;
    }

    private int formY() {
        return (height - formHeight()) / 2;
    }

    /**
     * Total height of the list content; with no packs and five entries it is 48 + (38 + 60) + (74
     * + 150 + 18) + 40 = 428 px.
     */
    private int contentHeight() {
        int topButtonsHeight = 48;
        int packageCard = 38 + Math.max(60, 38 + packages.size() * ROW_HEIGHT + 8);
        int entryCard = 74 + entries.size() * ROW_HEIGHT + 18;
        return topButtonsHeight + packageCard + entryCard + 40;
    }

    /**
     * The area below the title is panelHeight() - 50 px; with a 340 px panel and 428 px of content
     * the page can scroll 428 - 290 = 138 px.
     */
    private int maxPageScroll() {
        int availableHeight = panelHeight() - 50;
        return Math.max(0, contentHeight() - availableHeight);
    }

    /**
     * A row is kept when any part of its 26 px button lies below panelY + 24 and it starts at or
     * above panelY + panelHeight - 54, so its button ends above the Close button at panelHeight -
     * 28 and a click on Close never reaches a row's arrows or delete button. Widget building and
     * rendering use the same test, so buttons and drawn rows agree.
     */
    private boolean isRowVisible(int rowY) {
        int top = panelY() + 24;
        int bottom = panelY() + panelHeight() - 54;
        return rowY + ROW_BUTTON_HEIGHT >= top && rowY <= bottom;
    }

    /**
     * In list mode the wheel scrolls the page; in edit mode it scrolls whichever picker is open;
     * otherwise the event goes to the superclass.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (currentEditIndex == -1) {
            int maxPageScroll = maxPageScroll();
            if (maxPageScroll <= 0) {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            // A positive scrollY scrolls up, and each notch moves the page 14 px, clamped between
            // 0 and the maximum.
            if (scrollY > 0) {
                pageScroll = Math.max(0, pageScroll - 14);
            } else if (scrollY < 0) {
                pageScroll = Math.min(maxPageScroll, pageScroll + 14);
            } else {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            rebuildScreen();
            return true;
        }
        // Picker scrolling needs no rebuild, because the grid and suggestion list are drawn from
        // the offsets each frame and clicks are tested against the same positions.
        if (itemPickerOpen) {
            // The last offset still shows a full page; with 40 matching items the maximum is 22,
            // so the offset goes 0, 6, 12, 18 and then is clamped to 22.
            int max = Math.max(0, filteredSelectableItems.size() - PICKER_PAGE_SIZE);
            if (scrollY > 0) {
                itemPickerOffset = Math.max(0, itemPickerOffset - PICKER_COLUMNS);
            } else if (scrollY < 0) {
                itemPickerOffset = Math.min(max, itemPickerOffset + PICKER_COLUMNS);
            } else {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            return true;
        }
        if (textPickerOpen) {
            // With 10 suggestions and six visible rows the offset ranges from 0 to 4.
            int max = Math.max(0, filteredTextSuggestions.size() - TEXT_PICKER_VISIBLE_ROWS);
            if (scrollY > 0) {
                textPickerOffset = Math.max(0, textPickerOffset - 1);
            } else if (scrollY < 0) {
                textPickerOffset = Math.min(max, textPickerOffset + 1);
            } else {
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The pickers get the click first, so a click on a grid slot or suggestion row is used there;
     * a click anywhere else falls through to the widgets.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (itemPickerOpen && handleInlineItemPickerClick(mouseX, mouseY)) {
            return true;
        }
        if (textPickerOpen && handleTextPickerClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The slot positions are recomputed the same way as in drawInlineItemPicker, so a click lands
     * on the item drawn under the cursor.
     */
    private boolean handleInlineItemPickerClick(double mouseX, double mouseY) {
        // Without an item field there is no item form on screen, so the click is not handled here.
        if (itemInput == null) {
            return false;
        }
        int pickerGridX = pickerGridX();
        int pickerGridY = pickerGridY();
        int endIndex = Math.min(itemPickerOffset + PICKER_PAGE_SIZE, filteredSelectableItems.size());
        for (int itemIndex = itemPickerOffset; itemIndex < endIndex; itemIndex++) {
            int slot = itemIndex - itemPickerOffset;
            int column = slot % PICKER_COLUMNS;
            int row = slot / PICKER_COLUMNS;
            int slotX = pickerGridX + column * PICKER_SLOT_SIZE;
            int slotY = pickerGridY + row * PICKER_SLOT_SIZE;
            // Only the 18 px cell counts as a hit; the 4 px gaps between 22 px slots are not part
            // of any item.
            if (mouseX >= slotX && mouseX < slotX + 18 && mouseY >= slotY && mouseY < slotY + 18) {
                Item item = filteredSelectableItems.get(itemIndex);
                ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
                // The chosen id is put both in the field and in pendingItemId, so it survives the
                // rebuild whether it is read from the draft or from the form build.
                itemInput.setValue(key.toString());
                pendingItemId = key.toString();
                itemPickerOpen = false;
                rebuildEditScreenPreservingDraft();
                return true;
            }
        }
        return false;
    }

    /**
     * Each visible suggestion row spans the full content width and 18 px in height, matching
     * drawTextPicker's layout.
     */
    private boolean handleTextPickerClick(double mouseX, double mouseY) {
        // With no picker type set there is no field to fill.
        if (textPickerType == null) {
            return false;
        }
        int textPickerX = textPickerX();
        int textPickerY = textPickerY();
        int pickerWidth = formWidth() - 36;
        int endIndex = Math.min(textPickerOffset + TEXT_PICKER_VISIBLE_ROWS, filteredTextSuggestions.size());
        for (int suggestionIndex = textPickerOffset; suggestionIndex < endIndex; suggestionIndex++) {
            int rowY = textPickerY + (suggestionIndex - textPickerOffset) * TEXT_PICKER_ROW_HEIGHT;
            if (mouseX >= textPickerX && mouseX < textPickerX + pickerWidth && mouseY >= rowY && mouseY < rowY + TEXT_PICKER_ROW_HEIGHT) {
                String suggestion = filteredTextSuggestions.get(suggestionIndex);
                // The suggestion goes to the field that belongs to the picker type; a field that
                // has not been built is skipped.
                switch (textPickerType) {
                    case COMMAND -> {
                        if (cmdInput != null) {
                            cmdInput.setValue(suggestion);
                        }
                    }
                    case RANK -> {
                        if (rankInput != null) {
                            rankInput.setValue(suggestion);
                        }
                    }
                    case NPC -> {
                        if (npcInput != null) {
                            npcInput.setValue(suggestion);
                        }
                    }
                    default -> {}
                }
                // The picker closes after a pick, and the rebuild keeps the value just written
                // into the field.
                textPickerOpen = false;
                rebuildEditScreenPreservingDraft();
                return true;
            }
        }
        return false;
    }

    /**
     * The grid is centered in the form; with a 376 px form it starts (376 - 132) / 2 = 122 px from
     * the form's left edge.
     */
    private int pickerGridX() {
        return formX() + (formWidth() - PICKER_COLUMNS * PICKER_SLOT_SIZE) / 2;
    }

    /**
     * 192 px is just below the item search box, which sits at formY + 170 with a height of 18 px.
     */
    private int pickerGridY() {
        return formY() + 192;
    }

    private int textPickerX() {
        return formX() + 18;
    }

    /**
     * 190 px is just below the suggestion search box at formY + 170, and six rows end at formY +
     * 298, where the fields moved down by 138 px start.
     */
    private int textPickerY() {
        return formY() + 190;
    }

    /**
     * Swapping twice restores the original order when the local validation fails, so the list on
     * screen always matches what was last accepted.
     */
    private void moveEntry(int index, int direction) {
        int target = index + direction;
        if (index < 0 || index >= entries.size() || target < 0 || target >= entries.size()) {
            return;
        }
        Collections.swap(entries, index, target);
        if (!autoSave()) {
            Collections.swap(entries, index, target);
        }
        rebuildScreen();
    }

    /**
     * Opening a form resets both pickers and their offsets and refills the item grid with every
     * item, so no search from a previous form carries over.
     */
    private void startEdit(int index, ShopEntry.Type type) {
        currentEditIndex = index;
        currentEditType = type;
        editingPackage = false;
        itemPickerOpen = false;
        textPickerOpen = false;
        textPickerType = null;
        itemPickerOffset = 0;
        textPickerOffset = 0;
        ensureSelectableItemsLoaded();
        filteredSelectableItems = new ArrayList<>(allSelectableItems);
        rebuildScreen();
    }

    /**
     * A new pack uses -3 instead of -1 so it cannot be mistaken for list mode, which also uses -1.
     */
    private void startEditPackage(int index) {
        currentEditIndex = index < 0 ? -3 : index;
        editingPackage = true;
        itemPickerOpen = false;
        textPickerOpen = false;
        textPickerType = null;
        rebuildScreen();
    }

    /**
     * Returns to list mode and closes both pickers; the stored lists are untouched, so unsaved
     * form text is dropped.
     */
    private void cancelEdit() {
        currentEditIndex = -1;
        editingPackage = false;
        itemPickerOpen = false;
        textPickerOpen = false;
        textPickerType = null;
        pickerSearchInput = null;
        rebuildScreen();
    }

    /**
     * Parses the pack fields, validates them, puts the pack in place and saves; any parse or
     * validation failure is shown in chat and leaves the form open.
     */
    private void savePackage() {
        try {
            int amount = Integer.parseInt(pkgAmountInput.getValue());
            double price = Double.parseDouble(pkgPriceInput.getValue());
            String currency = pkgCurrencyInput.getValue().isBlank() ? "EUR" : pkgCurrencyInput.getValue();
            ShopConfig.CoinPackage cp = new ShopConfig.CoinPackage();
            cp.amount = amount;
            cp.price = price;
            cp.currency = currency;
            // Amount must be above 0 and price must be a finite number above 0, so inputs such as
            // "0", "-5", "NaN" or "Infinity" are rejected with a localized message.
            if (amount <= 0 || !Double.isFinite(price) || price <= 0) {
                throw new IllegalArgumentException(CurrencySettings.active().localize("Le montant OCS et le prix PayPal doivent être positifs."));
            }
            // An existing pack is replaced at its index, while a new pack is appended to the end
            // of the list.
            boolean replacing = currentEditIndex >= 0 && currentEditIndex < packages.size();
            ShopConfig.CoinPackage previous = replacing ? packages.set(currentEditIndex, cp) : null;
            if (!replacing) {
                packages.add(cp);
            }
            // On success the form closes; otherwise the old pack goes back in its place or the new
            // pack is removed again, and the form stays open with its text.
            if (autoSave()) {
                cancelEdit();
            } else if (replacing) {
                packages.set(currentEditIndex, previous);
            } else {
                packages.remove(cp);
            }
        } catch (Exception e) {
            // Parse errors carry Java's own exception message; the fixed fallback text is used
            // only when the message is null.
            showEditorError(e.getMessage() == null ? "Pack PayPal invalide." : e.getMessage());
        }
    }

    /**
     * Builds a new entry from the active form and persists the complete shop document.
     * <p>
     * The entry is put in place before saving and the previous state is restored if the save is rejected locally.
     */
    private void saveEntry() {
        try {
            // The price is parsed first, so a blank or non-numeric price throws
            // NumberFormatException and the entry is not changed.
            int price = Integer.parseInt(priceInput.getValue());
            String name = nameInput.getValue().isBlank() ? "Nouvelle entrée" : nameInput.getValue();
            // For an existing entry the stored type wins over currentEditType, and its purchase id
            // is carried over so the edited entry keeps the same id.
            ShopEntry entry = currentEditIndex >= 0 && currentEditIndex < entries.size() ? entries.get(currentEditIndex) : null;
            ShopEntry.Type type = entry != null ? entry.type : currentEditType;
            var newEntry = new ShopEntry(type, price, name);
            if (entry != null) {
                newEntry.purchaseId = entry.purchaseId;
            }
            // A missing widget gives an empty description, and the category is trimmed with blank
            // falling back to "general".
            newEntry.description = descriptionInput == null ? "" : descriptionInput.getValue();
            newEntry.category = categoryInput == null || categoryInput.getValue().isBlank()
                    ? "general" : categoryInput.getValue().trim();
            // A blank purchase limit means 0; a non-numeric value throws and aborts the save.
            newEntry.maxPurchasesPerPlayer = purchaseLimitInput == null || purchaseLimitInput.getValue().isBlank()
                    ? 0 : Integer.parseInt(purchaseLimitInput.getValue());
            newEntry.uniquePurchase = uniquePurchaseValue;
            // Only the fields of the entry's own type are taken from the form, matching the keys
            // buildShopJson writes for that type.
            switch (newEntry.type) {
                case COMMAND -> newEntry.command = cmdInput.getValue();
                case RANK -> {
                    newEntry.rank = rankInput == null ? "" : rankInput.getValue().trim();
                    // A rank id is required; a blank or whitespace-only field rejects the save
                    // with an explanatory message.
                    if (newEntry.rank.isEmpty()) {
                        throw new IllegalArgumentException("Renseigne l'identifiant FTBRanks dans le champ Rank (ex. vip), pas seulement le nom affiché.");
                    }
                    // A blank duration is stored as 0, which the rank preview in renderEditMode
                    // shows as permanent.
                    newEntry.rankDurationDays = rankDurationInput == null || rankDurationInput.getValue().isBlank()
                            ? 0 : Integer.parseInt(rankDurationInput.getValue());
                    newEntry.rankRenewableAllowed = rankRenewableAllowedValue;
                }
                case NPC -> newEntry.npcId = npcInput.getValue();
                case ITEM -> {
                    newEntry.itemId = itemInput.getValue();
                    newEntry.itemCount = Integer.parseInt(countInput.getValue());
                }
                case CHUNK -> newEntry.chunkCount = Integer.parseInt(countInput.getValue());
            }
            // New entries have no purchase id copied from an old one, so this call runs before the
            // entry is stored.
            newEntry.ensurePurchaseId();
            // An existing entry is replaced at its index and a new one (-2) is appended, mirroring
            // savePackage.
            boolean replacing = currentEditIndex >= 0 && currentEditIndex < entries.size();
            ShopEntry previous = replacing ? entries.set(currentEditIndex, newEntry) : null;
            if (!replacing) {
                entries.add(newEntry);
            }
            // When the local validation rejects the document, the previous entry is put back or
            // the new one removed, and the form stays open.
            if (autoSave()) {
                cancelEdit();
            } else if (replacing) {
                entries.set(currentEditIndex, previous);
            } else {
                entries.remove(newEntry);
            }
        } catch (Exception e) {
            showEditorError(e.getMessage() == null ? "Article invalide." : e.getMessage());
        }
    }

    /**
     * Serializes both lists into the document the server receives; keys and value types match what
     * setData reads, so sending and reloading round-trips the catalogue.
     */
    private String buildShopJson() {
        JsonObject root = new JsonObject();

        JsonArray packageArray = new JsonArray();
        for (ShopConfig.CoinPackage cp : packages) {
            JsonObject packageObject = new JsonObject();
            packageObject.addProperty("amount", cp.amount);
            packageObject.addProperty("price", cp.price);
            packageObject.addProperty("currency", cp.currency);
            packageArray.add(packageObject);
        }
        root.add("coinPackages", packageArray);

        JsonArray entryArray = new JsonArray();
        for (ShopEntry entry : entries) {
            // ensurePurchaseId is called again so that every entry serialized here has gone
            // through it.
            entry.ensurePurchaseId();
            JsonObject entryObject = new JsonObject();
            // The type name is written in lower case, for example RANK becomes "rank", which
            // setData upper-cases back.
            entryObject.addProperty("type", entry.type.name().toLowerCase(Locale.ROOT));
            entryObject.addProperty("price", entry.price);
            entryObject.addProperty("name", entry.name);
            entryObject.addProperty("description", entry.description == null ? "" : entry.description);
            entryObject.addProperty("category",
                    entry.category == null || entry.category.isBlank() ? "general" : entry.category);
            entryObject.addProperty("purchase_id", entry.purchaseId);
            entryObject.addProperty("max_purchases_per_player", entry.maxPurchasesPerPlayer);
            entryObject.addProperty("unique_purchase", entry.uniquePurchase);
            // Each entry only carries the keys of its own type; ITEM and CHUNK both write "count"
            // with different meanings.
            switch (entry.type) {
                case COMMAND -> entryObject.addProperty("command", entry.command);
                case RANK -> {
                    entryObject.addProperty("rank", entry.rank);
                    entryObject.addProperty("duration_days", entry.rankDurationDays);
                    entryObject.addProperty("renewable_allowed", entry.rankRenewableAllowed);
                }
                case NPC -> entryObject.addProperty("npc_id", entry.npcId);
                case ITEM -> {
                    entryObject.addProperty("item", entry.itemId);
                    entryObject.addProperty("count", entry.itemCount);
                }
                case CHUNK -> entryObject.addProperty("count", entry.chunkCount);
            }
            entryArray.add(entryObject);
        }
        root.add("shopItems", entryArray);

        // The document is pretty-printed before it is validated and sent.
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    /**
     * Serializes the lists, checks the document locally, and only then sends it; the returned
     * value reports only the local check, not whether the server accepted the write.
     */
    private boolean persistShop(boolean notifyPlayer, boolean leaveEditor) {
        String json = buildShopJson();
        try {
            // Validate before sending so malformed UI state never becomes a configuration-write attempt.
            ShopConfig.validateJson(json);
        } catch (Exception e) {
            showEditorError(e.getMessage() == null ? "Configuration du shop invalide." : e.getMessage());
            return false;
        }

        // notifyPlayer is passed along in the payload; autoSave sends false and saveAndReload
        // sends true.
        PacketDistributor.sendToServer(new ShopConfigUpdatePayload(json, notifyPlayer));
        // Only saveAndReload leaves the editor after sending; autoSave keeps the editor open.
        if (leaveEditor) {
            minecraft.setScreen(new ZenvazaAdminScreen());
        }
        return true;
    }

    /**
     * Used by every list change, such as delete, move, and form save, which each undo their change
     * when this returns false.
     */
    private boolean autoSave() {
        return persistShop(false, false);
    }

    /**
     * Sends the current lists with notification on and returns to the admin screen; if validation
     * fails, the error is shown and the editor stays open.
     */
    private void saveAndReload() {
        persistShop(true, true);
    }

    /**
     * Errors go to the player's chat as a decorated system message; without a player nothing is
     * shown.
     */
    private void showEditorError(String message) {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal(CurrencySettings.active().decorateError(message)));
        }
    }

    /**
     * Renders either the overview cards or the active form depending on the selected editor mode.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn first, then the mode's panels and cards, then the widgets through
        // super.render, and the title last on top.
        ZenvazaUi.drawBackdrop(graphics, width, height);

        if (currentEditIndex == -1) {
            renderListMode(graphics);
        } else {
            renderEditMode(graphics, mouseX, mouseY);
        }

        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, TITLE, width / 2, panelY() + 8, ZenvazaUi.TEXT_WARNING);
    }

    /**
     * Positions are computed exactly as in buildListWidgets, so the cards and row contents line up
     * with the buttons laid over them.
     */
    private void renderListMode(GuiGraphics graphics) {
        int panelX = panelX();
        int panelY = panelY();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int contentX = panelX + 14;
        int contentWidth = panelWidth - 28;
        int topY = panelY + 40 - pageScroll;
        int packagesY = topY + 48;
        int packagesCardHeight = Math.max(60, 38 + packages.size() * ROW_HEIGHT + 8);
        int packageRowsY = packagesY + 28;
        int entriesY = packagesY + packagesCardHeight + 14;
        int entryRowsY = entriesY + 30 + 30;
        // The entries card has a 110 px minimum so the add buttons still fit inside it when there
        // are no entries.
        int entriesCardHeight = Math.max(110, 38 + entries.size() * ROW_HEIGHT + 8);

        ZenvazaUi.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, ZenvazaUi.PANEL_BORDER, ZenvazaUi.PANEL_BG);
        ZenvazaUi.drawCard(graphics, contentX, topY, contentWidth, 30, ZenvazaUi.PANEL_BORDER);

        ZenvazaUi.drawCard(graphics, contentX, packagesY, contentWidth, packagesCardHeight, ZenvazaUi.PANEL_BORDER);
        graphics.drawString(font, Component.translatable("gui.zenvaza_economy.editor.paypal_packages"), contentX + 12, packagesY + 8, ZenvazaUi.TEXT_PRIMARY);
        graphics.drawString(font, Component.translatable("gui.zenvaza_economy.editor.pack_count", packages.size()), contentX + 12, packagesY + 20, ZenvazaUi.TEXT_MUTED);

        ZenvazaUi.drawCard(graphics, contentX, entriesY, contentWidth, entriesCardHeight, ZenvazaUi.PANEL_BORDER);
        graphics.drawString(font, Component.translatable("gui.zenvaza_economy.editor.shop_items"), contentX + 12, entriesY + 8, ZenvazaUi.TEXT_PRIMARY);
        graphics.drawString(font, Component.translatable("gui.zenvaza_economy.editor.entry_count", entries.size()), contentX + 12, entriesY + 20, ZenvazaUi.TEXT_MUTED);

        int packageButtonWidth = contentWidth - 34;
        for (int packageIndex = 0; packageIndex < packages.size(); packageIndex++) {
            int rowY = packageRowsY + packageIndex * ROW_HEIGHT;
            if (!isRowVisible(rowY)) {
                continue;
            }
            ShopConfig.CoinPackage cp = packages.get(packageIndex);
            ZenvazaUi.drawSlot(graphics, contentX + 8, rowY + 4, false);
            // Every pack row shows a gold ingot icon, with the OCS amount on the first line and
            // the real-money price on the second.
            graphics.renderItem(new ItemStack(Items.GOLD_INGOT), contentX + 9, rowY + 5);
            graphics.drawString(font, Component.literal(CurrencySettings.active().format(cp.amount)), contentX + 32, rowY + 7, ZenvazaUi.TEXT_PRIMARY);
            // The price is always shown with two decimals in US format, so 4.5 becomes "4.50 EUR".
            graphics.drawString(font, Component.literal(String.format(Locale.US, "%.2f", cp.price) + " " + cp.currency), contentX + 32, rowY + 18, ZenvazaUi.TEXT_MUTED);
            ZenvazaUi.drawChip(graphics, font, cp.currency, contentX + packageButtonWidth - 72, rowY + 8, ZenvazaUi.TAG_PACK);
        }

        int entryButtonWidth = contentWidth - 84;
        for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
            int rowY = entryRowsY + entryIndex * ROW_HEIGHT;
            if (!isRowVisible(rowY)) {
                continue;
            }
            ShopEntry entry = entries.get(entryIndex);
            ItemStack stack = previewStack(entry);
            ZenvazaUi.drawSlot(graphics, contentX + 8, rowY + 4, false);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, contentX + 9, rowY + 5);
            }
            graphics.drawString(font, Component.literal(entry.name), contentX + 32, rowY + 7, ZenvazaUi.TEXT_PRIMARY);
            // The subtitle is "[category] " followed by the description, or by the type label when
            // the description is blank.
            String subtitle = "[" + (entry.category == null || entry.category.isBlank() ? "general" : entry.category)
                    + "] " + (entry.description == null || entry.description.isBlank()
                    ? badgeLabel(entry.type) : entry.description);
            // Only the first wrapped line is drawn; with a 404 px content width the row button is
            // 320 px and the subtitle wraps at 170 px.
            List<FormattedCharSequence> lines = font.split(Component.literal(subtitle), entryButtonWidth - 150);
            if (!lines.isEmpty()) {
                graphics.drawString(font, lines.get(0), contentX + 32, rowY + 18, ZenvazaUi.TEXT_MUTED);
            }
            ZenvazaUi.drawChip(graphics, font, badgeLabel(entry.type), contentX + entryButtonWidth - 116, rowY + 8, badgeColor(entry.type));
            ZenvazaUi.drawChip(graphics, font, CurrencySettings.active().format(entry.price), contentX + entryButtonWidth - 54, rowY + 8, ZenvazaUi.TAG_PRICE);
        }
    }

    /**
     * Draws the form panel, the cards that sit behind the fields and pickers for the current
     * state, and the preview or picker content; the positions follow the fieldY steps in
     * buildEditWidgets.
     */
    private void renderEditMode(GuiGraphics graphics, int mouseX, int mouseY) {
        int formX = formX();
        int formY = formY();
        int formWidth = formWidth();
        int formHeight = formHeight();
        int contentX = formX + 18;
        int contentWidth = formWidth - 36;

        ZenvazaUi.drawPanel(graphics, formX, formY, formWidth, formHeight, editingPackage ? ZenvazaUi.PANEL_BORDER : ZenvazaUi.PANEL_BORDER, ZenvazaUi.PANEL_BG);
        ZenvazaUi.drawCard(graphics, formX + 18, formY + 30, formWidth - 36, 28, ZenvazaUi.PANEL_BORDER);

        // The pack form only adds a card and its heading; the heading says edit for an existing
        // pack and create for -3.
        if (editingPackage) {
            ZenvazaUi.drawCard(graphics, formX + 18, formY + 220, formWidth - 36, 28, ZenvazaUi.PANEL_BORDER);
            graphics.drawCenteredString(font, Component.translatable(currentEditIndex >= 0
                    ? "gui.zenvaza_economy.editor.edit_pack" : "gui.zenvaza_economy.editor.create_pack"), width / 2, formY + 40, ZenvazaUi.TEXT_PRIMARY);
            return;
        }

        // The item form always has a preview card, which moves down to formY + 292 when the grid
        // is open so it sits below the quantity and limit fields.
        if (currentEditType == ShopEntry.Type.ITEM) {
            if (itemPickerOpen) {
                ZenvazaUi.drawCard(graphics, formX + 18, formY + 160, formWidth - 36, 100, ZenvazaUi.PANEL_BORDER);
                ZenvazaUi.drawCard(graphics, formX + 18, formY + 292, formWidth - 36, 52, ZenvazaUi.PANEL_BORDER);
            } else {
                ZenvazaUi.drawCard(graphics, formX + 18, formY + 220, formWidth - 36, 52, ZenvazaUi.PANEL_BORDER);
            }
        } else if (textPickerOpen) {
            // Card behind the search box and suggestion list.
            ZenvazaUi.drawCard(graphics, formX + 18, formY + 160, formWidth - 36, 132, ZenvazaUi.PANEL_BORDER);
            ZenvazaUi.drawCard(graphics, formX + 18, formY + 298, formWidth - 36, 32, ZenvazaUi.PANEL_BORDER);
        } else {
            ZenvazaUi.drawCard(graphics, formX + 18, formY + 232, formWidth - 36, 52, ZenvazaUi.PANEL_BORDER);
        }

        graphics.drawCenteredString(font, Component.translatable("gui.zenvaza_economy.editor.edit_entry", badgeLabel(currentEditType)), width / 2, formY + 40, ZenvazaUi.TEXT_PRIMARY);

        if (currentEditType == ShopEntry.Type.ITEM && itemInput != null) {
            ItemStack stack = previewStack(itemInput.getValue());
            // The preview follows the item field's current text on every frame, so typing a valid
            // id updates the icon and name at once.
            int stackY = itemPickerOpen ? formY + 300 : formY + 228;
            if (!stack.isEmpty()) {
                graphics.pose().pushPose();
                // The pose is scaled by 2, so the coordinates are halved first; with formX 100 the
                // item is placed at 64 scaled, which is 128 on screen, that is formX + 28.
                graphics.pose().scale(2f, 2f, 1f);
                graphics.renderItem(stack, (formX + 28) / 2, stackY / 2);
                graphics.pose().popPose();
                graphics.drawString(font, stack.getHoverName(), formX + 70, stackY + 2, ZenvazaUi.TEXT_PRIMARY);
                graphics.drawString(font, Component.literal(itemInput.getValue()), formX + 70, stackY + 16, ZenvazaUi.TEXT_MUTED);
            }
            if (itemPickerOpen) {
                drawInlineItemPicker(graphics, mouseX, mouseY);
            }
        } else if (textPickerOpen) {
            drawTextPicker(graphics, mouseX, mouseY);
        } else if (currentEditType == ShopEntry.Type.RANK) {
            // A blank duration or exactly "0" is shown as permanent; any other text, numeric or
            // not, is inserted into the days label as typed.
            Component durationText = rankDurationInput == null || rankDurationInput.getValue().isBlank() || "0".equals(rankDurationInput.getValue())
                    ? Component.translatable("gui.zenvaza_economy.editor.duration_permanent")
                    : Component.translatable("gui.zenvaza_economy.editor.duration_days", rankDurationInput.getValue());
            graphics.drawString(font, durationText, contentX + 8, formY + 242, ZenvazaUi.TEXT_PRIMARY);
            graphics.drawString(font, Component.translatable("gui.zenvaza_economy.editor.renewable_short",
                    Component.translatable(rankRenewableAllowedValue ? "gui.zenvaza_economy.common.yes" : "gui.zenvaza_economy.common.no")),
                    contentX + 8, formY + 254, ZenvazaUi.TEXT_MUTED);
        } else {
            // Other forms show up to three wrapped lines of the current description as a live
            // preview.
            String description = descriptionInput != null ? descriptionInput.getValue() : "";
            if (!description.isBlank()) {
                List<FormattedCharSequence> lines = font.split(Component.literal(description), contentWidth - 16);
                int lineY = formY + 242;
                for (int lineIndex = 0; lineIndex < Math.min(lines.size(), 3); lineIndex++) {
                    graphics.drawString(font, lines.get(lineIndex), contentX + 8, lineY, ZenvazaUi.TEXT_MUTED);
                    lineY += 12;
                }
            }
        }
    }

    /**
     * All 18 empty slots are drawn first, so the grid keeps its size when fewer items match, and
     * the item loop then fills only the slots it has items for.
     */
    private void drawInlineItemPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        int pickerGridX = pickerGridX();
        int pickerGridY = pickerGridY();
        int endIndex = Math.min(itemPickerOffset + PICKER_PAGE_SIZE, filteredSelectableItems.size());

        for (int row = 0; row < PICKER_ROWS; row++) {
            for (int column = 0; column < PICKER_COLUMNS; column++) {
                ZenvazaUi.drawSlot(graphics, pickerGridX + column * PICKER_SLOT_SIZE, pickerGridY + row * PICKER_SLOT_SIZE, false);
            }
        }

        for (int itemIndex = itemPickerOffset; itemIndex < endIndex; itemIndex++) {
            int slot = itemIndex - itemPickerOffset;
            int column = slot % PICKER_COLUMNS;
            int row = slot / PICKER_COLUMNS;
            int slotX = pickerGridX + column * PICKER_SLOT_SIZE;
            int slotY = pickerGridY + row * PICKER_SLOT_SIZE;
            // The hover test uses the same 18 px cell as handleInlineItemPickerClick, so the
            // highlighted slot is the one a click would pick.
            boolean hovered = mouseX >= slotX && mouseX < slotX + 18 && mouseY >= slotY && mouseY < slotY + 18;
            if (hovered) {
                ZenvazaUi.drawSlot(graphics, slotX, slotY, true);
            }
            // Each slot shows the item's default stack, drawn 1 px inside its cell.
            graphics.renderItem(filteredSelectableItems.get(itemIndex).getDefaultInstance(), slotX + 1, slotY + 1);
        }
    }

    /**
     * Draws six background rows and fills as many as the filtered list allows from
     * textPickerOffset; positions match handleTextPickerClick.
     */
    private void drawTextPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        int textPickerX = textPickerX();
        int textPickerY = textPickerY();
        int pickerWidth = formWidth() - 36;
        int endIndex = Math.min(textPickerOffset + TEXT_PICKER_VISIBLE_ROWS, filteredTextSuggestions.size());

        // Each row is filled 1 px short of its 18 px height, which leaves a thin gap between rows.
        for (int row = 0; row < TEXT_PICKER_VISIBLE_ROWS; row++) {
            int rowY = textPickerY + row * TEXT_PICKER_ROW_HEIGHT;
            graphics.fill(textPickerX, rowY, textPickerX + pickerWidth, rowY + TEXT_PICKER_ROW_HEIGHT - 1, ZenvazaUi.INSET_BG);
        }

        for (int suggestionIndex = textPickerOffset; suggestionIndex < endIndex; suggestionIndex++) {
            int rowY = textPickerY + (suggestionIndex - textPickerOffset) * TEXT_PICKER_ROW_HEIGHT;
            boolean hovered = mouseX >= textPickerX && mouseX < textPickerX + pickerWidth && mouseY >= rowY && mouseY < rowY + TEXT_PICKER_ROW_HEIGHT;
            if (hovered) {
                graphics.fill(textPickerX, rowY, textPickerX + pickerWidth, rowY + TEXT_PICKER_ROW_HEIGHT - 1, ZenvazaUi.PANEL_BG_ALT);
            }
            graphics.drawString(font, Component.literal(filteredTextSuggestions.get(suggestionIndex)), textPickerX + 6, rowY + 5, ZenvazaUi.TEXT_PRIMARY);
        }
    }

    /**
     * Translated name of each type, used in list rows, chips and the edit form heading.
     */
    private String badgeLabel(ShopEntry.Type type) {
        return switch (type) {
            case COMMAND -> tr("gui.zenvaza_economy.type.command");
            case RANK -> tr("gui.zenvaza_economy.type.rank");
            case NPC -> tr("gui.zenvaza_economy.type.npc");
            case ITEM -> tr("gui.zenvaza_economy.type.item");
            case CHUNK -> tr("gui.zenvaza_economy.type.chunk");
        };
    }

    private int badgeColor(ShopEntry.Type type) {
        return switch (type) {
            case COMMAND -> ZenvazaUi.TAG_COMMAND;
            case RANK -> ZenvazaUi.TAG_RANK;
            case NPC -> ZenvazaUi.TAG_NPC;
            case ITEM -> ZenvazaUi.TAG_ITEM;
            case CHUNK -> ZenvazaUi.TAG_CHUNK;
        };
    }

    /**
     * Item entries preview their own item; other types use a fixed icon, such as a command block
     * for commands or a map for chunks.
     */
    private ItemStack previewStack(ShopEntry entry) {
        if (entry.type == ShopEntry.Type.ITEM) {
            return previewStack(entry.itemId);
        }
        return switch (entry.type) {
            case COMMAND -> new ItemStack(Items.COMMAND_BLOCK);
            case RANK -> new ItemStack(Items.NAME_TAG);
            case NPC -> new ItemStack(Items.PLAYER_HEAD);
            case CHUNK -> new ItemStack(Items.MAP);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Returns an empty stack for blank text, text that is not a valid resource location, or an id
     * not present in the item registry, so callers only need to check isEmpty.
     */
    private ItemStack previewStack(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        ResourceLocation location = ResourceLocation.tryParse(itemId);
        if (location == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(location).orElse(null);
        return item == null ? ItemStack.EMPTY : item.getDefaultInstance();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Holds the text of every form field and both toggle states across a rebuild; the defaults
     * match an empty form with category "general".
     */
    private static class FormDraft {
        private String name = "";
        private String category = "general";
        private String description = "";
        private String price = "";
        private String itemId = "";
        private String count = "";
        private String purchaseLimit = "";
        private String command = "";
        private String rank = "";
        private String rankDays = "";
        private boolean rankRenewableAllowed = false;
        private boolean uniquePurchase = false;
        private String npc = "";
        private String pickerSearch = "";
        private String pkgAmount = "";
        private String pkgPrice = "";
        private String pkgCurrency = "";
    }
}
