package com.zenvaza.economy.config;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>Monetary identity</b> of the world: how the currency is named, labelled and <em>written</em> to
 * players.
 *
 * <h2>Why it is configurable</h2>
 * The mod ships with a built-in identity (ZenvazaCoins / OCS / {@code [OCS]}); a server may replace
 * the name, the symbol, its position and the chat prefix through {@link ModConfig}.
 *
 * <h2>Colours and length</h2>
 * Labels take no Minecraft formatting codes; chat decoration goes through {@link #decorateError} /
 * {@link #decorateSuccess}. Labels are length-bounded ({@link #MAX_LABEL_LENGTH} /
 * {@link #MAX_PREFIX_LENGTH}). Validation rejects rather than truncates, and an invalid value falls
 * back to the built-in default.
 *
 * <h2>Localization at the currency boundary</h2>
 * Messages are written with the {@code OCS} symbol / {@code [OCS]} prefix / {@code ZenvazaCoins}
 * name. {@link #localize(String)} rewrites those tokens to the configured currency.
 *
 * @see ModConfig
 */
public final class CurrencySettings {

    public static final String DEFAULT_NAME = "ZenvazaCoins";
    public static final String DEFAULT_SYMBOL = "OCS";
    public static final String DEFAULT_CHAT_PREFIX = "[OCS]";

    /**
     * The fixed tokens the mod's text uses for the currency; {@link #localize(String)} replaces them
     * with the configured currency.
     */
    static final String TOKEN_SYMBOL = DEFAULT_SYMBOL;
    static final String TOKEN_NAME = DEFAULT_NAME;
    static final String TOKEN_PREFIX = DEFAULT_CHAT_PREFIX;

    /** Longest name / symbol accepted on each monetary label; longer is rejected, never truncated. */
    public static final int MAX_LABEL_LENGTH = 24;

    /** Longest chat prefix accepted. */
    public static final int MAX_PREFIX_LENGTH = 32;

    /**
     * Placeholders used by {@link #localize(String)} to shield the prefix token ({@code "[OCS] "} and
     * a bare {@code "[OCS]"}) from the symbol passes; they are swapped for the configured prefix at
     * the end.
     */
    private static final String PREFIX_SENTINEL_SPACED = "\u0000";
    private static final String PREFIX_SENTINEL_BARE = "\u0001";

    /**
     * Where the unit sits next to the amount. {@code AFTER} yields {@code 500 OCS};
     * {@code BEFORE} yields {@code OCS 500}.
     *
     * <p>The parse is forgiving: "before…", anything containing "prefix", or a French "av…" mean
     * {@code BEFORE}; "after…", anything containing "suffix", or "apr…" mean {@code AFTER}. Anything
     * unrecognised returns the caller-supplied fallback rather than throwing.
     */
    public enum SymbolPosition {
        AFTER,
        BEFORE;

        /** Tolerant parse; {@code fallback} is returned for {@code null} or an unrecognised value. */
        public static SymbolPosition parse(String raw, SymbolPosition fallback) {
            if (raw == null) return fallback;
            String normalized = raw.trim().toLowerCase(Locale.ROOT);
            if (normalized.startsWith("before") || normalized.contains("prefix")
                    || normalized.startsWith("av")) {
                return BEFORE;
            }
            if (normalized.startsWith("after") || normalized.contains("suffix")
                    || normalized.startsWith("apr")) {
                return AFTER;
            }
            return fallback;
        }

        /** The value written to the config file for this position. */
        public String configValue() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A standalone occurrence of {@link #TOKEN_SYMBOL} in text — not part of a longer identifier, a
     * path or a dotted name — or one directly preceded by a Minecraft format code.
     */
    private static final Pattern STANDALONE_UNIT = Pattern.compile(
            "(?:(?<![A-Za-z0-9_/:.])|(?<=§[0-9a-fk-orA-FK-OR]))"
                    + TOKEN_SYMBOL
                    + "(?![A-Za-z0-9_])");

    /** The absolute fallback: the mod's built-in identity, used when every config value is unusable. */
    private static final CurrencySettings BUILTIN_DEFAULT = new CurrencySettings(
            DEFAULT_NAME, DEFAULT_SYMBOL, SymbolPosition.AFTER, DEFAULT_CHAT_PREFIX);

    /**
     * Active snapshot. Starts as {@link #BUILTIN_DEFAULT} so it is never null, and is replaced by
     * {@link #refreshFromConfig()} or {@link #setActive(CurrencySettings)}. The snapshot is immutable,
     * so {@code volatile} is enough to publish it.
     */
    private static volatile CurrencySettings active = BUILTIN_DEFAULT;

    private final String displayName;
    private final String symbol;
    private final SymbolPosition symbolPosition;
    private final String chatPrefix;
    private final Pattern amountThenUnit;

    public CurrencySettings(String displayName, String symbol, SymbolPosition symbolPosition, String chatPrefix) {
        this.displayName = defaulted(displayName, DEFAULT_NAME);
        this.symbol = defaulted(symbol, DEFAULT_SYMBOL);
        this.symbolPosition = symbolPosition == null ? SymbolPosition.AFTER : symbolPosition;
        this.chatPrefix = chatPrefix == null ? DEFAULT_CHAT_PREFIX : chatPrefix;
        // Only BEFORE position needs to move the unit; AFTER already names it at the end.
        this.amountThenUnit = this.symbolPosition == SymbolPosition.BEFORE
                ? Pattern.compile("(%(?:\\d+\\$)?[sd])[ \\u00A0]*" + Pattern.quote(this.symbol))
                : null;
    }

    /** The built-in identity (ZenvazaCoins / OCS / {@code [OCS]}). */
    public static CurrencySettings defaults() {
        return BUILTIN_DEFAULT;
    }

    /** The active snapshot. */
    public static CurrencySettings active() {
        return active;
    }

    /** Replace the active snapshot; null restores the built-in default. */
    public static void setActive(CurrencySettings settings) {
        active = settings == null ? BUILTIN_DEFAULT : settings;
    }

    /** Reload the active snapshot from the config. */
    public static CurrencySettings refreshFromConfig() {
        CurrencySettings fresh = of(
                ModConfig.safeGet(ModConfig.CURRENCY_NAME, DEFAULT_NAME),
                ModConfig.safeGet(ModConfig.CURRENCY_SYMBOL, DEFAULT_SYMBOL),
                ModConfig.safeGet(ModConfig.CURRENCY_SYMBOL_POSITION, SymbolPosition.AFTER.configValue()),
                ModConfig.safeGet(ModConfig.CURRENCY_CHAT_PREFIX, DEFAULT_CHAT_PREFIX));
        setActive(fresh);
        return fresh;
    }

    /**
     * Build a {@code CurrencySettings} from raw config values. Invalid input degrades to the built-in
     * defaults rather than throwing:
     *
     * <ul>
     *   <li>a blank {@code name} or {@code symbol} → the built-in default;</li>
     *   <li>a label too long or carrying a {@code §} code / control character → the built-in default
     *       (longer labels are refused, never truncated);</li>
     *   <li>a null {@code chatPrefix} → the built-in {@code [OCS]}, a blank one → no prefix, an invalid
     *       one → the built-in {@code [OCS]};</li>
     *   <li>an unknown {@code symbolPosition} → {@link SymbolPosition#AFTER}.</li>
     * </ul>
     *
     * @param rawName           config {@code currency.name}
     * @param rawSymbol         config {@code currency.symbol}
     * @param rawPosition       config {@code currency.symbol_position}; tolerant of casing and synonyms
     * @param rawChatPrefix     config {@code currency.chat_prefix}; blank = no prefix
     */
    public static CurrencySettings of(String rawName, String rawSymbol, String rawPosition, String rawChatPrefix) {
        String name = sanitize(rawName, MAX_LABEL_LENGTH, DEFAULT_NAME);
        String symbol = sanitize(rawSymbol, MAX_LABEL_LENGTH, DEFAULT_SYMBOL);
        String prefix = rawChatPrefix == null
                ? DEFAULT_CHAT_PREFIX
                : rawChatPrefix.isBlank()
                        ? ""                                // explicit opt-out of the prefix
                        : sanitize(rawChatPrefix, MAX_PREFIX_LENGTH, DEFAULT_CHAT_PREFIX);
        SymbolPosition position = SymbolPosition.parse(rawPosition, SymbolPosition.AFTER);
        return new CurrencySettings(name, symbol, position, prefix);
    }

    /**
     * A label is displayable when, trimmed, it is non-empty, at most {@code maxLength} chars, and
     * contains no control character, {@code §} (section sign) or stray UTF-16 surrogate. Also used by
     * {@link ModConfig}'s validators.
     */
    public static boolean isValidLabel(String value, int maxLength) {
        if (value == null) return false;
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.length() > maxLength) return false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < 0x20 || c == 0x7F || c == '§' || Character.isSurrogate(c)) {
                return false;
            }
        }
        return true;
    }

    /** Validate and tidy a label, collapsing interior whitespace runs; fall back when invalid. */
    private static String sanitize(String raw, int maxLength, String fallback) {
        if (!isValidLabel(raw, maxLength)) return fallback;
        return raw.trim().replaceAll("\\s+", " ");
    }

    private static String defaulted(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /** Long name of the currency. */
    public String displayName() { return displayName; }

    /** Short unit shown next to amounts. */
    public String symbol() { return symbol; }

    public SymbolPosition symbolPosition() { return symbolPosition; }

    /** Chat prefix, or empty when the server has opted out of prefixing. */
    public String chatPrefix() { return chatPrefix; }

    /** True when this is exactly the built-in identity. */
    public boolean isDefault() {
        return DEFAULT_NAME.equals(displayName)
                && DEFAULT_SYMBOL.equals(symbol)
                && DEFAULT_CHAT_PREFIX.equals(chatPrefix)
                && symbolPosition == SymbolPosition.AFTER;
    }

    /** Format a whole amount with the unit. */
    public String format(long amount) {
        return format(Long.toString(amount));
    }

    /** Attach the unit to an already-formatted numeric string, on the configured side. */
    public String format(String amountText) {
        return symbolPosition == SymbolPosition.BEFORE
                ? symbol + " " + amountText
                : amountText + " " + symbol;
    }

    /** Render a full currency description, {@code "<name> <formatted amount>"}, for external sinks. */
    public String externalDescription(long amount) {
        return displayName + " " + format(amount);
    }

    /** Prefix and colour a player-facing failure ({@code §c} prefix, {@code §f} message). */
    public String decorateError(String message) {
        return "§c" + prefixBlock() + "§f" + message;
    }

    /** Prefix and colour a player-facing success ({@code §a} prefix, {@code §f} message). */
    public String decorateSuccess(String message) {
        return "§a" + prefixBlock() + "§f" + message;
    }

    /** The chat prefix with a trailing space, or empty, so callers never re-derive the spacing. */
    private String prefixBlock() {
        return chatPrefix.isEmpty() ? "" : chatPrefix + " ";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CurrencySettings that)) return false;
        return displayName.equals(that.displayName)
                && symbol.equals(that.symbol)
                && chatPrefix.equals(that.chatPrefix)
                && symbolPosition == that.symbolPosition;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, symbol, chatPrefix, symbolPosition);
    }

    /**
     * Rewrite the mod's fixed currency tokens to this currency: {@code ZenvazaCoins} becomes
     * {@link #displayName()}, a standalone {@code OCS} becomes {@link #symbol()}, {@code [OCS] } /
     * {@code [OCS]} become {@link #chatPrefix()} (dropped when the prefix is empty), and with
     * {@link SymbolPosition#BEFORE} a format argument followed by the symbol is swapped to put the
     * symbol first. Null, empty text and the built-in identity pass through unchanged.
     */
    public String localize(String text) {
        if (text == null || text.isEmpty() || isDefault()) {
            return text;
        }
        String result = text;

        // Shield the prefix tokens so the symbol passes cannot rewrite the "OCS" inside them.
        boolean spacedTag = result.contains(TOKEN_PREFIX + " ");
        boolean bareTag = result.contains(TOKEN_PREFIX) && result.replace(TOKEN_PREFIX + " ", "").contains(TOKEN_PREFIX);
        if (spacedTag) {
            result = result.replace(TOKEN_PREFIX + " ", PREFIX_SENTINEL_SPACED);
        }
        if (bareTag) {
            result = result.replace(TOKEN_PREFIX, PREFIX_SENTINEL_BARE);
        }

        if (!DEFAULT_NAME.equals(displayName) && result.contains(TOKEN_NAME)) {
            result = result.replace(TOKEN_NAME, displayName);
        }

        if (!DEFAULT_SYMBOL.equals(symbol)) {
            result = STANDALONE_UNIT.matcher(result).replaceAll(Matcher.quoteReplacement(symbol));
        }

        if (amountThenUnit != null) {
            result = amountThenUnit.matcher(result).replaceAll(Matcher.quoteReplacement(symbol) + " $1");
        }

        if (spacedTag) {
            result = result.replace(PREFIX_SENTINEL_SPACED, chatPrefix.isEmpty() ? "" : chatPrefix + " ");
        }
        if (bareTag) {
            result = result.replace(PREFIX_SENTINEL_BARE, chatPrefix);
        }
        return result;
    }

    @Override
    public String toString() {
        return "CurrencySettings[name=" + displayName
                + ", symbol=" + symbol
                + ", position=" + symbolPosition
                + ", prefix=" + (chatPrefix.isEmpty() ? "<none>" : chatPrefix) + "]";
    }
}
