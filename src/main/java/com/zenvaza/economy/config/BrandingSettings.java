package com.zenvaza.economy.config;

/**
 * <b>GUI branding</b> — the configurable identity of the shop window that is <em>not</em>
 * monetary. This is the GUI-side counterpart of {@link CurrencySettings}.
 *
 * <h2>What "branding" means here</h2>
 * A single cosmetic surface for now: the title of the shop window.
 *
 * <h2>Default and explicit override</h2>
 * By default {@link #shopTitleTemplate()} is <b>empty</b> and the built-in title is used
 * ({@link #DEFAULT_SHOP_TITLE}, with {@link #SHOP_TITLE_TRANSLATION_KEY} as its translation key). As
 * soon as the server owner sets {@code [gui] shop_title}, that text is used instead.
 *
 * <h2>Placeholders</h2>
 * An explicit title may embed the monetary identity of the world instead of hard-coding it:
 * {@code {currency}} → the long display name ({@link CurrencySettings#displayName()}),
 * {@code {symbol}} → the short symbol ({@link CurrencySettings#symbol()}).
 *
 * <h2>Colours and length</h2>
 * No {@code §} codes or control characters, same rule as {@link CurrencySettings}, and the title is
 * <b>length-bounded</b> ({@link #MAX_TITLE_LENGTH}). Everything that fails validation degrades to
 * the built-in default.
 *
 * @see CurrencySettings
 */
public final class BrandingSettings {

    /** Translation key of the default shop window title. */
    public static final String SHOP_TITLE_TRANSLATION_KEY = "gui.zenvaza_economy.shop.title";

    /** Built-in title used when no override is configured. */
    public static final String DEFAULT_SHOP_TITLE = "Zenvaza Shop";

    /** A title longer than this is rejected. */
    public static final int MAX_TITLE_LENGTH = 64;

    /** Template token replaced by {@link CurrencySettings#displayName()}. */
    public static final String PLACEHOLDER_CURRENCY = "{currency}";

    /** Template token replaced by {@link CurrencySettings#symbol()}. */
    public static final String PLACEHOLDER_SYMBOL = "{symbol}";

    /** The absolute fallback: empty override → built-in title. */
    private static final BrandingSettings BUILTIN_DEFAULT = new BrandingSettings("");

    /**
     * Active snapshot. Starts as {@link #BUILTIN_DEFAULT} so it is never null, and is replaced by
     * {@link #refreshFromConfig()} or {@link #setActive(BrandingSettings)}.
     */
    private static volatile BrandingSettings active = BUILTIN_DEFAULT;

    /** Raw title template; empty means the built-in default title. */
    private final String shopTitleTemplate;

    /**
     * Stores the template exactly as given. Only of() and BUILTIN_DEFAULT call this, so the field
     * is either empty or an already trimmed and collapsed title, and equals() compares normalized
     * text.
     */
    private BrandingSettings(String shopTitleTemplate) {
        this.shopTitleTemplate = shopTitleTemplate;
    }

    /** The built-in branding: no explicit override. */
    public static BrandingSettings defaults() {
        return BUILTIN_DEFAULT;
    }

    /** The active snapshot. */
    public static BrandingSettings active() {
        return active;
    }

    /** Replace the active snapshot; null restores the built-in default. */
    public static void setActive(BrandingSettings branding) {
        // Mapping null here keeps active() from ever returning null, so render() callers need no
        // check.
        active = branding == null ? BUILTIN_DEFAULT : branding;
    }

    /** Reload the active snapshot from the config. */
    public static BrandingSettings refreshFromConfig() {
        // The "" fallback is used when the config is not loaded yet. of("") maps it to
        // BUILTIN_DEFAULT, so an early call yields the built-in title.
        BrandingSettings fresh = of(ModConfig.safeGet(ModConfig.GUI_SHOP_TITLE, ""));
        setActive(fresh);
        return fresh;
    }

    /**
     * Build a branding from the raw {@code [gui] shop_title} value. Blank or invalid input falls back
     * to the default and never throws. The accepted text is trimmed and internal whitespace runs are
     * collapsed, so {@code "  Royal   Mart "} becomes {@code "Royal Mart"}.
     */
    public static BrandingSettings of(String rawTitle) {
        if (rawTitle == null || rawTitle.isBlank()) {
            return BUILTIN_DEFAULT;
        }
        // Validation runs on the trimmed raw text, and collapsing only shortens it. So the stored
        // template never exceeds MAX_TITLE_LENGTH: "  Royal   Mart " is 13 chars when checked and
        // stored as "Royal Mart" (10).
        if (!isValidTitle(rawTitle)) {
            return BUILTIN_DEFAULT;
        }
        return new BrandingSettings(collapseSpaces(rawTitle));
    }

    /** A title must be non-blank, at most {@link #MAX_TITLE_LENGTH} chars, with no § code or control char. */
    public static boolean isValidTitle(String value) {
        return CurrencySettings.isValidLabel(value, MAX_TITLE_LENGTH);
    }

    /** Trim and collapse internal whitespace runs to one space. */
    public static String collapseSpaces(String raw) {
        return raw.trim().replaceAll("\\s+", " ");
    }

    /**
     * The raw title as configured in {@code [gui] shop_title}: may contain {@code {currency}} /
     * {@code {symbol}}. Empty when the built-in default is in use.
     */
    public String shopTitleTemplate() {
        return shopTitleTemplate;
    }

    /** True when no title override is configured. */
    public boolean isDefault() {
        return shopTitleTemplate.isEmpty();
    }

    /**
     * The shop window title shown to a player. Expands the placeholders against the given monetary
     * settings and then applies {@link CurrencySettings#localize(String)}. A null currency resolves to
     * the built-in monetary defaults; an empty template degrades to {@link #DEFAULT_SHOP_TITLE}.
     */
    public String render(CurrencySettings currency) {
        CurrencySettings money = currency == null ? CurrencySettings.defaults() : currency;
        // Placeholders are expanded before localize(). A template that hard-codes "OCS" or
        // "ZenvazaCoins" is therefore still rewritten to the configured currency.
        String base = shopTitleTemplate.isEmpty() ? DEFAULT_SHOP_TITLE : shopTitleTemplate;
        return money.localize(applyPlaceholders(base, money));
    }

    /** Replace {@code {currency}} / {@code {symbol}} tokens with the currency's identity. */
    static String applyPlaceholders(String template, CurrencySettings currency) {
        // Both tokens begin with '{', so text without one cannot contain either.
        if (template.indexOf('{') < 0) {
            return template; // no token: skip the allocations
        }
        return template
                .replace(PLACEHOLDER_CURRENCY, currency.displayName())
                .replace(PLACEHOLDER_SYMBOL, currency.symbol());
    }

    @Override
    public boolean equals(Object other) {
        // Identity is the template alone. Any instance with an empty template equals defaults().
        return other instanceof BrandingSettings that
                && shopTitleTemplate.equals(that.shopTitleTemplate);
    }

    @Override
    public int hashCode() {
        return shopTitleTemplate.hashCode();
    }

    @Override
    public String toString() {
        return "BrandingSettings[shopTitle=" + (isDefault() ? "<default>" : shopTitleTemplate) + "]";
    }
}
