/*
 * Draws a paged shop screen with three tabs over the client-side lists in ClientShopData: coin
 * packages to buy, a catalog of shop entries filtered by category, and rank subscriptions whose
 * auto-renewal can be toggled. Each rebuild removes the previous list widgets, works out how many
 * rows fit, clamps the scroll position and adds one button per visible row. Alongside each button
 * it records a RowRenderData, and render later uses these to draw icons, detail text and badge
 * chips on top of the buttons. Buying a package or toggling renewal sends a network payload, while
 * catalog rows open a confirm or chunk screen.
 */
package com.zenvaza.economy.gui;

import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.network.payloads.BuyOCPayload;
import com.zenvaza.economy.network.payloads.ToggleRankRenewalPayload;
import com.zenvaza.economy.shop.ShopEntry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The tab, scrollOffset, selectedCategory and categoryOffset fields live on this instance, so they
 * keep their values across rebuilds and resizes while the screen stays open.
 */
public class ZenvazaShopScreen extends ZenvazaScreen {

  /**
   * Vertical step between rows; the row buttons are 24 high, which leaves a 4-pixel gap.
   */
  private static final int ROW_HEIGHT = 28;

  /**
   * 0 is the coin packages tab, 1 the catalog and any other value the subscriptions tab, matching
   * the branches in rebuildTab, mouseScrolled and render.
   */
  private int tab = 0;
  private int scrollOffset = 0;
  /**
   * Recomputed on every rebuild from the current tab and panel height, so it is at least 1 and
   * never causes a divide by zero in render.
   */
  private int rowsPerPage = 1;
  /**
   * Holds a lowercase category key, or "all" for no filter; ensureSelectedCategoryExists puts it
   * back to "all" when the key disappears from the data.
   */
  private String selectedCategory = "all";
  /**
   * Index of the first of the three category buttons shown in the catalog's category strip.
   */
  private int categoryOffset = 0;

  private static final int CATEGORY_VISIBLE_COUNT = 3;

  /**
   * Every widget added by a rebuild goes in here so clearDynamic can remove it; the tab and close
   * buttons added directly in init are not listed and so survive rebuilds.
   */
  private final List<Button> dynamicButtons = new ArrayList<>();
  /**
   * Filled in step with the row buttons and read by render; it is cleared together with the
   * buttons so the two never get out of step.
   */
  private final List<RowRenderData> renderedRows = new ArrayList<>();

  public ZenvazaShopScreen() {
    super(ScreenTitles.shopTitle());
  }

  @Override
  protected void init() {
    // With a 440-wide panel, contentW is 412 and each of the three tabs is (412 - 12) / 3 = 133
    // wide, with 6-pixel gaps.
    super.init();

    int x = panelX();
    int y = panelY();
    int w = panelWidth();
    int contentX = x + 14;
    int contentW = w - 28;
    int buttonH = 20;
    int tabY = y + 100;
    int gap = 6;
    int tabW = (contentW - gap * 2) / 3;

    addRenderableWidget(ZenvazaButton.of(contentX, tabY, tabW, buttonH,
      Component.translatable("gui.zenvaza_economy.shop.buy_ocs"), b -> switchTab(0), ZenvazaButton.Variant.ACCENT));
    addRenderableWidget(ZenvazaButton.of(contentX + tabW + gap, tabY, tabW, buttonH,
      Component.translatable("gui.zenvaza_economy.shop.catalog"), b -> switchTab(1), ZenvazaButton.Variant.PRIMARY));
    addRenderableWidget(ZenvazaButton.of(contentX + (tabW + gap) * 2, tabY, tabW, buttonH,
      Component.translatable("gui.zenvaza_economy.shop.subscriptions"), b -> switchTab(2), ZenvazaButton.Variant.GHOST));
    addRenderableWidget(ZenvazaButton.of(x + w - 90, y + 6, 78, 18,
      Component.translatable("gui.zenvaza_economy.common.close"), b -> minecraft.setScreen(null), ZenvazaButton.Variant.GHOST));

    // Adds the list widgets for whichever tab is current, so the chosen tab and scroll position
    // are kept when init runs again.
    rebuildTab();
  }

  /**
   * Sets tab before rebuilding because rowsPerPage depends on it through listStartY, and starts
   * the new tab from the top.
   */
  private void switchTab(int newTab) {
    tab = newTab;
    scrollOffset = 0;
    if (tab == 1) {
      ensureSelectedCategoryExists();
    }
    rebuildTab();
  }

  /**
   * Starts from the top and drops a category that no longer exists, so replaced data is never
   * shown at a stale offset or under an empty filter.
   */
  public void refreshDataFromServer() {
    scrollOffset = 0;
    ensureSelectedCategoryExists();
    rebuildTab();
  }

  private void clearDynamic() {
    for (Button b : dynamicButtons) {
      removeWidget(b);
    }
    dynamicButtons.clear();
    renderedRows.clear();
  }

  /**
   * clearDynamic must run first, otherwise each rebuild would stack new buttons on top of the old
   * ones.
   */
  private void rebuildTab() {
    clearDynamic();
    rowsPerPage = computeRowsPerPage();
    if (tab == 0) {
      buildBuyTab();
    } else if (tab == 1) {
      buildShopTab();
    } else {
      buildSubscriptionsTab();
    }
  }

  /**
   * Each visible package gets one ACCENT button whose click sends the package's position in the
   * full list and then closes the screen.
   */
  private void buildBuyTab() {
    List<ShopConfig.CoinPackage> packages = ClientShopData.packages;
    // An inactive loading button stands in until packages arrive, and no paging buttons are added
    // in that case.
    if (packages.isEmpty()) {
      dynamicButtons.add(addRenderableWidget(ZenvazaButton.of(contentX(), listStartY(), listWidth(), 22,
        Component.translatable("gui.zenvaza_economy.common.loading"), b -> {}, ZenvazaButton.Variant.GHOST)));
      return;
    }

    // Clamps the offset in case the list shrank since the last rebuild; for example, with 5
    // packages and 4 rows per page the offset can only be 0 or 1.
    int maxOffset = Math.max(0, packages.size() - rowsPerPage);
    scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset));

    int end = Math.min(scrollOffset + rowsPerPage, packages.size());
    int drawY = listStartY();
    for (int i = scrollOffset; i < end; i++) {
      final int index = i;
      ShopConfig.CoinPackage pkg = packages.get(i);
      // Leading spaces leave room for the item icon drawn over the button
      String buttonLabel = "          " + CurrencySettings.active().format(pkg.amount);

      dynamicButtons.add(addRenderableWidget(ZenvazaButton.of(contentX(), drawY, listWidth(), 24,
        Component.literal(buttonLabel), b -> {
        PacketDistributor.sendToServer(new BuyOCPayload(index));
        minecraft.setScreen(null);
      }, ZenvazaButton.Variant.ACCENT)));

      // The detail shows the price with two decimals in US format whatever the client locale is,
      // for example 4.99 followed by the currency code; true marks it as a package row so render
      // draws a gold ingot icon.
      renderedRows.add(new RowRenderData(
        contentX(),
        drawY,
        CurrencySettings.active().localize(pkg.amount + " ZenvazaCoins"),
        String.format(java.util.Locale.US, "%.2f", pkg.price) + " " + pkg.currency,
        t("gui.zenvaza_economy.shop.pack"),
        ZenvazaUi.TAG_PACK,
        null,
        true
      ));

      drawY += ROW_HEIGHT;
    }

    addPagingButtons(packages.size());
  }

  /**
   * The loading placeholder covers an empty catalog; an empty filter result gets its own message
   * below, with the category strip still shown so the player can switch.
   */
  private void buildShopTab() {
    if (ClientShopData.shopEntries.isEmpty()) {
      dynamicButtons.add(addRenderableWidget(ZenvazaButton.of(contentX(), listStartY(), listWidth(), 22,
        Component.translatable("gui.zenvaza_economy.common.loading"), b -> {}, ZenvazaButton.Variant.GHOST)));
      return;
    }

    addCategoryButtons();

    List<IndexedShopEntry> entries = filteredShopEntries();
    if (entries.isEmpty()) {
      dynamicButtons.add(addRenderableWidget(ZenvazaButton.of(contentX(), listStartY(), listWidth(), 22,
        Component.translatable("gui.zenvaza_economy.shop.no_items_category"), b -> {}, ZenvazaButton.Variant.GHOST)));
      return;
    }

    int maxOffset = Math.max(0, entries.size() - rowsPerPage);
    scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset));

    int end = Math.min(scrollOffset + rowsPerPage, entries.size());
    int drawY = listStartY();
    for (int i = scrollOffset; i < end; i++) {
      IndexedShopEntry indexedEntry = entries.get(i);
      // index is the entry's position in the unfiltered ClientShopData.shopEntries list, not its
      // place in the filtered page, and that is what the follow-up screens receive.
      int index = indexedEntry.index();
      ShopEntry entry = indexedEntry.entry();
      String buttonLabel = "          " + entry.name + " • " + CurrencySettings.active().format(entry.price);

      dynamicButtons.add(addRenderableWidget(ZenvazaButton.of(contentX(), drawY, listWidth(), 24,
        Component.literal(buttonLabel), b -> {
        // Chunk entries go to ChunkBuyScreen, and every other type goes to PurchaseConfirmScreen,
        // which gets this screen as well.
        if (entry.type == ShopEntry.Type.CHUNK) {
          minecraft.setScreen(new ChunkBuyScreen(index, entry));
        } else {
          minecraft.setScreen(new PurchaseConfirmScreen(this, index, entry));
        }
      }, ZenvazaButton.Variant.PRIMARY)));

      renderedRows.add(new RowRenderData(
        contentX(),
        drawY,
        entry.name,
        describeEntry(entry),
        badgeLabel(entry),
        badgeColor(entry),
        entry,
        false
      ));

      drawY += ROW_HEIGHT;
    }

    addPagingButtons(entries.size());
  }

  /**
   * Lays out a strip with a back arrow, up to three category buttons and a forward arrow; the
   * selected category is drawn with the SUCCESS variant.
   */
  private void addCategoryButtons() {
    List<CategoryView> categories = categoryViews();
    // With 5 categories and 3 visible, maxOffset is 2, so the strip can start at the 1st, 2nd or
    // 3rd category.
    int maxOffset = Math.max(0, categories.size() - CATEGORY_VISIBLE_COUNT);
    categoryOffset = Math.max(0, Math.min(categoryOffset, maxOffset));

    int x = contentX();
    int y = panelY() + 126;
    int navW = 22;
    int gap = 4;
    // Subtracts both 22-pixel arrows and four 4-pixel gaps; with a 412-wide list each category
    // button is (412 - 44 - 16) / 3 = 117 wide.
    int buttonW = (listWidth() - navW * 2 - gap * 4) / 3;
    Button previousButton = addRenderableWidget(ZenvazaButton.of(x, y, navW, 18, Component.literal("‹"), b -> {
      categoryOffset = Math.max(0, categoryOffset - 1);
      rebuildTab();
    }, ZenvazaButton.Variant.GHOST));
    previousButton.active = categoryOffset > 0;
    dynamicButtons.add(previousButton);

    for (int i = 0; i < CATEGORY_VISIBLE_COUNT; i++) {
      int categoryIndex = categoryOffset + i;
      if (categoryIndex >= categories.size()) {
        break;
      }

      CategoryView category = categories.get(categoryIndex);
      int cx = x + navW + gap + i * (buttonW + gap);
      // Known keys get translated labels, and any other key shows the trimmed category text from
      // the first entry that used it.
      Component categoryLabel = switch (category.key()) {
        case "all" -> Component.translatable("gui.zenvaza_economy.shop.category_all");
        case "general" -> Component.translatable("gui.zenvaza_economy.shop.category_general");
        case "items" -> Component.translatable("gui.zenvaza_economy.shop.category_items");
        case "commands" -> Component.translatable("gui.zenvaza_economy.shop.category_commands");
        case "ranks" -> Component.translatable("gui.zenvaza_economy.shop.category_ranks");
        case "chunks" -> Component.translatable("gui.zenvaza_economy.shop.category_chunks");
        case "npcs" -> Component.translatable("gui.zenvaza_economy.shop.category_npcs");
        default -> Component.literal(category.label());
      };
      dynamicButtons.add(addRenderableWidget(ZenvazaButton.of(
        cx,
        y,
        buttonW,
        18,
        categoryLabel,
        b -> {
          // Choosing a category resets scrolling, since the old offset refers to a different
          // filtered list.
          selectedCategory = category.key();
          scrollOffset = 0;
          rebuildTab();
        },
        selectedCategory.equals(category.key()) ? ZenvazaButton.Variant.SUCCESS : ZenvazaButton.Variant.GHOST
      )));
    }

    Button nextButton = addRenderableWidget(ZenvazaButton.of(x + listWidth() - navW, y, navW, 18, Component.literal("›"), b -> {
      // maxOffset is captured from this build; the rebuild it triggers clamps categoryOffset again
      // anyway.
      categoryOffset = Math.min(maxOffset, categoryOffset + 1);
      rebuildTab();
    }, ZenvazaButton.Variant.GHOST));
    nextButton.active = categoryOffset < maxOffset;
    dynamicButtons.add(nextButton);
  }

  /**
   * Keeps each entry's index in the full list next to it, because purchases refer to entries by
   * that position.
   */
  private List<IndexedShopEntry> filteredShopEntries() {
    List<IndexedShopEntry> entries = new ArrayList<>();
    for (int i = 0; i < ClientShopData.shopEntries.size(); i++) {
      ShopEntry entry = ClientShopData.shopEntries.get(i);
      if ("all".equals(selectedCategory) || categoryKey(entry).equals(selectedCategory)) {
        entries.add(new IndexedShopEntry(i, entry));
      }
    }
    return entries;
  }

  /**
   * Always starts with the "all" view and then adds one view per distinct key in first-seen order;
   * entries whose category differs only in case or surrounding spaces share one key and take the
   * label of the first such entry.
   */
  private List<CategoryView> categoryViews() {
    List<CategoryView> categories = new ArrayList<>();
    categories.add(new CategoryView("all", "all"));
    LinkedHashSet<String> seen = new LinkedHashSet<>();
    for (ShopEntry entry : ClientShopData.shopEntries) {
      String key = categoryKey(entry);
      if (seen.add(key)) {
        String label = entry.category == null || entry.category.isBlank() ? "general" : entry.category.trim();
        categories.add(new CategoryView(key, label));
      }
    }
    return categories;
  }

  /**
   * A null entry, a null category or a blank category all fall back to "general"; keys are trimmed
   * and lowercased with Locale.ROOT, so "Tools " and "tools" compare equal.
   */
  private String categoryKey(ShopEntry entry) {
    String category = entry == null || entry.category == null || entry.category.isBlank() ? "general" : entry.category.trim();
    return category.toLowerCase(Locale.ROOT);
  }

  /**
   * Also resets the category strip to the start, since the old strip offset may point past the new
   * list.
   */
  private void ensureSelectedCategoryExists() {
    boolean exists = categoryViews().stream().anyMatch(category -> category.key().equals(selectedCategory));
    if (!exists) {
      selectedCategory = "all";
      categoryOffset = 0;
    }
  }

  /**
   * Each visible subscription gets a button coloured SUCCESS when renewal is on and DANGER when it
   * is off; clicking it flips that setting.
   */
  private void buildSubscriptionsTab() {
    List<ClientShopData.RankSubscriptionView> subscriptions = ClientShopData.subscriptions;
    if (subscriptions.isEmpty()) {
      dynamicButtons.add(addRenderableWidget(ZenvazaButton.of(contentX(), listStartY(), listWidth(), 22,
        Component.translatable("gui.zenvaza_economy.shop.no_subscriptions"), b -> {}, ZenvazaButton.Variant.GHOST)));
      return;
    }

    int maxOffset = Math.max(0, subscriptions.size() - rowsPerPage);
    scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset));

    int end = Math.min(scrollOffset + rowsPerPage, subscriptions.size());
    int drawY = listStartY();
    for (int i = scrollOffset; i < end; i++) {
      ClientShopData.RankSubscriptionView subscription = subscriptions.get(i);
      String buttonLabel = "          " + subscription.rank + " • " + formatRemaining(subscription);

      ZenvazaButton button = ZenvazaButton.of(contentX(), drawY, listWidth(), 24,
        Component.literal(buttonLabel), b -> {
        // Sends the flipped value, then stores it on the shared view object and rebuilds, so the
        // colour and badge change at once without any reply being handled here.
        boolean updated = !subscription.renewable;
        PacketDistributor.sendToServer(new ToggleRankRenewalPayload(subscription.rank, updated));
        subscription.renewable = updated;
        rebuildTab();
      }, subscription.renewable ? ZenvazaButton.Variant.SUCCESS : ZenvazaButton.Variant.DANGER);

      dynamicButtons.add(addRenderableWidget(button));

      renderedRows.add(new RowRenderData(
        contentX(),
        drawY,
        subscription.rank,
        describeSubscription(subscription),
        subscription.renewable ? t("gui.zenvaza_economy.shop.auto_on") : t("gui.zenvaza_economy.shop.auto_off"),
        subscription.renewable ? ZenvazaUi.TAG_ACTIVE : ZenvazaUi.TAG_INACTIVE,
        null,
        false
      ));

      drawY += ROW_HEIGHT;
    }

    addPagingButtons(subscriptions.size());
  }

  /**
   * The Previous and Next buttons jump a whole page, while mouse scrolling moves one row; each
   * button is disabled at its end of the list.
   */
  private void addPagingButtons(int totalSize) {
    int x = contentX();
    int y = pageButtonY();
    // Splits the list width around an 8-pixel gap; with 412 this gives 202 for each button, and
    // any odd pixel goes to Next.
    int prevWidth = (listWidth() - 8) / 2;
    int nextWidth = listWidth() - prevWidth - 8;

    Button prevBtn = addRenderableWidget(ZenvazaButton.of(x, y, prevWidth, 20,
      Component.translatable("gui.zenvaza_economy.common.previous"), b -> {
      scrollOffset = Math.max(0, scrollOffset - rowsPerPage);
      rebuildTab();
    }, ZenvazaButton.Variant.GHOST));
    prevBtn.active = scrollOffset > 0;
    dynamicButtons.add(prevBtn);

    int maxOffset = Math.max(0, totalSize - rowsPerPage);
    Button nextBtn = addRenderableWidget(ZenvazaButton.of(x + prevWidth + 8, y, nextWidth, 20,
      Component.translatable("gui.zenvaza_economy.common.next"), b -> {
      // Next stops at maxOffset, so the final page is filled up rather than showing a short page.
      scrollOffset = Math.min(maxOffset, scrollOffset + rowsPerPage);
      rebuildTab();
    }, ZenvazaButton.Variant.PRIMARY));
    nextBtn.active = scrollOffset < maxOffset;
    dynamicButtons.add(nextBtn);
  }

  /**
   * With a 340-high panel the list area is 340 - 54 - 146 - 4 = 136 pixels, or 132 on the catalog
   * tab, and either gives 4 rows; on a very short window the result is forced up to 1.
   */
  private int computeRowsPerPage() {
    int availableHeight = pageButtonY() - listStartY() - 4;
    return Math.max(1, availableHeight / ROW_HEIGHT);
  }

  /**
   * A non-blank description always wins; otherwise each type falls back to its own text, such as
   * the item id, the rank with its day count, or a generic delivery message.
   */
  private String describeEntry(ShopEntry entry) {
    String base = switch (entry.type) {
      case ITEM -> entry.description != null && !entry.description.isBlank()
        ? entry.description
        : (entry.itemId != null && !entry.itemId.isBlank() ? entry.itemId : t("gui.zenvaza_economy.shop.item_delivery"));
      case COMMAND -> entry.description != null && !entry.description.isBlank()
        ? entry.description
        : t("gui.zenvaza_economy.shop.command_delivery");
      // For ranks the fallbacks run in order: a positive duration in days, then a non-blank rank
      // name, then the generic rank text.
      case RANK -> entry.description != null && !entry.description.isBlank()
        ? entry.description
        : entry.rankDurationDays > 0
        ? t("gui.zenvaza_economy.shop.rank_duration", entry.rank, entry.rankDurationDays)
        : entry.rank != null && !entry.rank.isBlank()
        ? t("gui.zenvaza_economy.shop.rank_name", entry.rank)
        : t("gui.zenvaza_economy.shop.rank_delivery");
      case CHUNK -> entry.description != null && !entry.description.isBlank()
        ? entry.description
        : t("gui.zenvaza_economy.shop.chunk_delivery");
      case NPC -> entry.description != null && !entry.description.isBlank()
        ? entry.description
        : (entry.npcId != null && !entry.npcId.isBlank() ? t("gui.zenvaza_economy.shop.npc_name", entry.npcId) : t("gui.zenvaza_economy.shop.npc_delivery"));
    };

    // A limit of 1 is labelled as a unique purchase, a higher limit shows its number, and a limit
    // of 0 or below adds nothing.
    if (entry.isPurchaseLimitedType()) {
      int limit = entry.getEffectivePurchaseLimit();
      if (limit == 1) {
        return base + " • " + t("gui.zenvaza_economy.shop.unique_purchase");
      }
      if (limit > 1) {
        return base + " • " + t("gui.zenvaza_economy.shop.purchase_limit", limit);
      }
    }

    return base;
  }

  private String describeSubscription(ClientShopData.RankSubscriptionView subscription) {
    return formatRemaining(subscription) + " • " + CurrencySettings.active().format(subscription.price);
  }

  /**
   * Works from the wall-clock time now, so the text is only as fresh as the last rebuild; a past
   * or current expiry shows the expired text.
   */
  private String formatRemaining(ClientShopData.RankSubscriptionView subscription) {
    long remainingMs = Math.max(0L, subscription.expiresAt - System.currentTimeMillis());
    if (remainingMs <= 0L) {
      return t("gui.zenvaza_economy.shop.expired");
    }

    // For example, 90,061,000 ms gives 25 total hours, so 1 day, 1 hour and 1501 % 60 = 1 minute.
    long totalHours = remainingMs / 3_600_000L;
    long days = totalHours / 24L;
    long hours = totalHours % 24L;
    long minutes = (remainingMs / 60_000L) % 60L;

    StringBuilder builder = new StringBuilder();
    boolean hasPrevious = false;
    if (days > 0L) {
      builder.append(t("gui.zenvaza_economy.shop.days_short", days));
      hasPrevious = true;
    }
    // Once days are shown, hours are shown too even when zero, so the parts stay in order; minutes
    // are always appended, even as 0 when under a minute is left.
    if (hours > 0L || hasPrevious) {
      if (hasPrevious) {
        builder.append(' ');
      }
      builder.append(t("gui.zenvaza_economy.shop.hours_short", hours));
      hasPrevious = true;
    }
    if (hasPrevious) {
      builder.append(' ');
    }
    builder.append(t("gui.zenvaza_economy.shop.minutes_short", minutes));
    return t("gui.zenvaza_economy.shop.expires_in", builder.toString());
  }

  /**
   * Gives each catalog row's badge chip a translated type name.
   */
  private String badgeLabel(ShopEntry entry) {
    return switch (entry.type) {
      case ITEM -> t("gui.zenvaza_economy.type.item");
      case COMMAND -> t("gui.zenvaza_economy.type.command");
      case RANK -> t("gui.zenvaza_economy.type.rank");
      case CHUNK -> t("gui.zenvaza_economy.type.chunk");
      case NPC -> t("gui.zenvaza_economy.type.npc");
    };
  }

  /**
   * Gives each catalog row's badge chip its type colour.
   */
  private int badgeColor(ShopEntry entry) {
    return switch (entry.type) {
      case ITEM -> ZenvazaUi.TAG_ITEM;
      case COMMAND -> ZenvazaUi.TAG_COMMAND;
      case RANK -> ZenvazaUi.TAG_RANK;
      case CHUNK -> ZenvazaUi.TAG_CHUNK;
      case NPC -> ZenvazaUi.TAG_NPC;
    };
  }

  /**
   * The panel is at most 440 by 340, shrinks to leave an 8-pixel margin on each side of a smaller
   * window, and is centred.
   */
  private int panelWidth() {
    return Math.min(440, width - 16);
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

  private int contentX() {
    return panelX() + 14;
  }

  private int listWidth() {
    return panelWidth() - 28;
  }

  /**
   * The catalog list starts 4 pixels lower, below the category strip at panelY + 126, which is 18
   * high.
   */
  private int listStartY() {
    return panelY() + (tab == 1 ? 150 : 146);
  }

  /**
   * The paging buttons sit 54 pixels above the panel's bottom edge, and the page label is drawn 14
   * pixels above them.
   */
  private int pageButtonY() {
    return panelY() + panelHeight() - 54;
  }

  /**
   * Moves one row per scroll step and rebuilds; when everything fits on one page the event goes to
   * the superclass instead.
   */
  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
    int total = switch (tab) {
      case 0 -> ClientShopData.packages.size();
      case 1 -> filteredShopEntries().size();
      default -> ClientShopData.subscriptions.size();
    };
    int maxOffset = Math.max(0, total - rowsPerPage);
    if (maxOffset <= 0) {
      return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }
    // A positive deltaY means scrolling up, which moves toward the start of the list.
    if (deltaY > 0) {
      scrollOffset = Math.max(0, scrollOffset - 1);
    } else if (deltaY < 0) {
      scrollOffset = Math.min(maxOffset, scrollOffset + 1);
    }
    rebuildTab();
    return true;
  }

  /**
   * Draws the backdrop, panel, metric boxes and cards before the widgets so the buttons appear on
   * top of them, then draws row icons, details and chips after the widgets so they sit over the
   * buttons.
   */
  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    ZenvazaUi.drawBackdrop(graphics, width, height);

    int x = panelX();
    int y = panelY();
    int w = panelWidth();
    int h = panelHeight();
    int contentX = x + 14;
    int contentW = w - 28;
    int metricGap = 8;
    int metricW = (contentW - metricGap * 2) / 3;

    ZenvazaUi.drawPanel(graphics, x, y, w, h, ZenvazaUi.PANEL_BORDER, ZenvazaUi.PANEL_BG);
    // The first box shows the raw balance number, the second the size of the current tab's list,
    // and the third a label that depends on the tab.
    ZenvazaUi.drawMetric(graphics, font, String.valueOf(ClientShopData.balance), t("gui.zenvaza_economy.shop.balance"),
      contentX, y + 30, metricW, ZenvazaUi.PANEL_BORDER, ZenvazaUi.TEXT_GOLD);
    ZenvazaUi.drawMetric(
      graphics,
      font,
      String.valueOf(tab == 0 ? ClientShopData.packages.size() : tab == 1 ? filteredShopEntries().size() : ClientShopData.subscriptions.size()),
      tab == 0
        ? t("gui.zenvaza_economy.shop.available_packs")
        : tab == 1 ? t("gui.zenvaza_economy.shop.items") : t("gui.zenvaza_economy.shop.subscriptions"),
      contentX + metricW + metricGap,
      y + 30,
      metricW,
      ZenvazaUi.PANEL_BORDER
    );
    ZenvazaUi.drawMetric(
      graphics,
      font,
      tab == 0 ? "PayPal" : tab == 1 ? t("gui.zenvaza_economy.shop.catalog") : t("gui.zenvaza_economy.shop.follow_up"),
      tab == 0
        ? t("gui.zenvaza_economy.shop.payment")
        : tab == 1 ? t("gui.zenvaza_economy.shop.catalog") : t("gui.zenvaza_economy.shop.renewal"),
      contentX + (metricW + metricGap) * 2,
      y + 30,
      metricW,
      tab == 0 ? ZenvazaUi.PANEL_BORDER : tab == 1 ? ZenvazaUi.PANEL_BORDER : 0xFF8A4B7A
    );

    ZenvazaUi.drawCard(graphics, contentX, y + 90, contentW, 40, ZenvazaUi.PANEL_BORDER);
    // The lower card holds the row list and runs from y + 136 to 14 pixels above the panel's
    // bottom.
    ZenvazaUi.drawCard(graphics, contentX, y + 136, contentW, h - 150, ZenvazaUi.PANEL_BORDER);

    super.render(graphics, mouseX, mouseY, partialTick);

    graphics.drawCenteredString(font, title, width / 2, y + 8, ZenvazaUi.TEXT_WARNING);
    graphics.drawCenteredString(font, Component.translatable(tab == 0 ? "gui.zenvaza_economy.shop.subtitle_buy" : tab == 1 ? "gui.zenvaza_economy.shop.subtitle_catalog" : "gui.zenvaza_economy.shop.subtitle_subscriptions"), width / 2, y + 72, ZenvazaUi.TEXT_MUTED);

    // Icons land inside the space left by the padded button labels: package rows get a gold ingot,
    // catalog rows get their entry's preview, and subscription rows get a name tag.
    for (RowRenderData row : renderedRows) {
      if (row.packageRow) {
        ZenvazaUi.drawSlot(graphics, row.x + 8, row.y + 3, false);
        graphics.renderItem(new ItemStack(Items.GOLD_INGOT), row.x + 9, row.y + 4);
      } else if (row.entry != null) {
        ZenvazaUi.drawSlot(graphics, row.x + 8, row.y + 3, false);
        ItemStack preview = resolvePreview(row.entry);
        // An item id that cannot be resolved leaves the slot empty, with no icon.
        if (!preview.isEmpty()) {
          graphics.renderItem(preview, row.x + 9, row.y + 4);
        }
      } else {
        ZenvazaUi.drawSlot(graphics, row.x + 8, row.y + 3, false);
        graphics.renderItem(new ItemStack(Items.NAME_TAG), row.x + 9, row.y + 4);
      }

      graphics.drawString(font, Component.literal(row.detail), row.x + 34, row.y + 15, ZenvazaUi.TEXT_MUTED);
      ZenvazaUi.drawChip(graphics, font, row.badge, row.x + listWidth() - 74, row.y + 6, row.badgeColor);
    }

    int total = switch (tab) {
      case 0 -> ClientShopData.packages.size();
      case 1 -> filteredShopEntries().size();
      default -> ClientShopData.subscriptions.size();
    };
    // For example, 7 rows at 3 per page give 3 pages, and offset 3 shows page 2. The last offset,
    // 4 there since Next fills the final page, shows the last page. The page number is clamped
    // into 1..totalPages.
    int totalPages = Math.max(1, (int) Math.ceil((double) total / rowsPerPage));
    int page = scrollOffset >= total - rowsPerPage ? totalPages
      : Math.min(totalPages, Math.max(1, scrollOffset / rowsPerPage + 1));
    graphics.drawCenteredString(font,
      Component.translatable("gui.zenvaza_economy.common.page", page, totalPages),
      width / 2, y + h - 68, ZenvazaUi.TEXT_MUTED);
  }

  /**
   * Item entries show the item with that registry id, and other types show a fixed icon per type.
   */
  private ItemStack resolvePreview(ShopEntry entry) {
    if (entry.type == ShopEntry.Type.ITEM) {
      Item item = resolveItem(entry.itemId);
      return item == null ? ItemStack.EMPTY : item.getDefaultInstance();
    }

    return switch (entry.type) {
      case COMMAND -> new ItemStack(Items.COMMAND_BLOCK);
      case RANK -> new ItemStack(Items.NAME_TAG);
      case CHUNK -> new ItemStack(Items.MAP);
      case NPC -> new ItemStack(Items.PLAYER_HEAD);
      default -> ItemStack.EMPTY;
    };
  }

  private Item resolveItem(String itemId) {
    if (itemId == null || itemId.isBlank()) {
      return null;
    }
    // tryParse gives null for a malformed id, and getOptional is empty for a well-formed id that
    // no registered item uses; both end as null.
    ResourceLocation id = ResourceLocation.tryParse(itemId);
    if (id == null) {
      return null;
    }
    return BuiltInRegistries.ITEM.getOptional(id).orElse(null);
  }

  /**
   * Returning false keeps the game running while the shop is open in single player.
   */
  @Override
  public boolean isPauseScreen() {
    return false;
  }

  /**
   * Resolves a translation key with its arguments to a plain string straight away, for use where a
   * String rather than a Component is needed.
   */
  private static String t(String key, Object... args) {
    return Component.translatable(key, args).getString();
  }

  /**
   * Holds a snapshot of one visible row's position and text taken during a rebuild; render uses it
   * without querying the shop data again.
   */
  private static class RowRenderData {
    private final int x;
    private final int y;
    private final String title;
    private final String detail;
    private final String badge;
    private final int badgeColor;
    private final ShopEntry entry;
    private final boolean packageRow;

    private RowRenderData(int x, int y, String title, String detail, String badge, int badgeColor, ShopEntry entry, boolean packageRow) {
      this.x = x;
      this.y = y;
      this.title = title;
      this.detail = detail;
      this.badge = badge;
      this.badgeColor = badgeColor;
      this.entry = entry;
      this.packageRow = packageRow;
    }
  }

  /**
   * Pairs a filtered entry with its position in the full shop entry list.
   */
  private record IndexedShopEntry(int index, ShopEntry entry) {
  }

  /**
   * key is the lowercase value used for filtering, and label is the text shown for categories that
   * have no translation.
   */
  private record CategoryView(String key, String label) {
  }
}
