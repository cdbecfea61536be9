/*
 * Builds one NeoForge config spec in a single static initializer, grouping the values into the
 * currency, gui, paypal, security and integration sections. Each define returns a handle that
 * other classes read, and SPEC is built only after every define has run. The validators for the
 * currency and GUI values delegate to the same rules CurrencySettings and BrandingSettings apply,
 * so the file accepts exactly what those classes accept. The safeGet overloads let callers read a
 * value before the config is loaded.
 */
package com.zenvaza.economy.config;

import com.zenvaza.economy.data.PlayerChunkPurchaseData;

import java.util.Currency;
import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {

    /**
     * Shared by the whole static block. Every push must be matched by a pop, or later keys land in
     * the wrong section.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Assigned once at the end of the static block, after every define has been added to BUILDER.
     */
    public static final ModConfigSpec SPEC;

    // --- Currency identity ---------------------------------------------------------------
    // Read into CurrencySettings by CurrencySettings.refreshFromConfig().
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_NAME;
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_SYMBOL;
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_SYMBOL_POSITION;
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_CHAT_PREFIX;

    // --- GUI branding (non-monetary identity) -----------------------------------------
    // The shop window title is part of the world's identity but NOT of its money, so it lives apart from
    // the currency block above.
    public static final ModConfigSpec.ConfigValue<String> GUI_SHOP_TITLE;

    // --- PayPal ---------------------------------------------------------------------
    public static final ModConfigSpec.ConfigValue<String> PAYPAL_CLIENT_ID;
    public static final ModConfigSpec.ConfigValue<String> PAYPAL_CLIENT_SECRET;
    public static final ModConfigSpec.ConfigValue<String> PAYPAL_MODE;
    public static final ModConfigSpec.ConfigValue<String> CURRENCY;

    // --- Integration ---------------------------------------------------------------------
    public static final ModConfigSpec.ConfigValue<String> SHOP_COMMAND;

    // --- Rate limiting ---
    public static final ModConfigSpec.IntValue RATE_LIMIT_SECONDS;

    // --- Claim limits ---
    public static final ModConfigSpec.IntValue MAX_PURCHASABLE_CHUNKS;

    // --- Command templates ---
    public static final ModConfigSpec.ConfigValue<String> RANK_COMMAND_TEMPLATE;
    public static final ModConfigSpec.ConfigValue<String> CHUNK_COMMAND_TEMPLATE;
    public static final ModConfigSpec.ConfigValue<String> NPC_COMMAND_TEMPLATE;

    static {
        // --- Currency identity ---------------------------------------------------------
        BUILDER.push("currency");
        // The validator rejects a trimmed value longer than 24 chars or one holding a § or control
        // character. CurrencySettings.of applies the same rule and falls back to ZenvazaCoins.
        CURRENCY_NAME = BUILDER
                .comment("Nom long de la monnaie. Utilisé dans les titres, la description des ordres PayPal et les logs.",
                        "Vide ou absent = ZenvazaCoins. 24 caracteres maximum, sans saut de ligne ni code couleur §.")
                .define("name", CurrencySettings.DEFAULT_NAME, ModConfig::isCurrencyLabel);
        CURRENCY_SYMBOL = BUILDER
                .comment("Symbole court affiche a cote des montants, ex. \"PR\", \"$.\", \"Eco\".",
                        "Sert aussi bien au GUI (500 PR) qu'aux logs d'audit. 24 caracteres maximum.")
                .define("symbol", CurrencySettings.DEFAULT_SYMBOL, ModConfig::isCurrencyLabel);
        // The default is written as "after". Any spelling that SymbolPosition.parse recognises,
        // such as "Prefix" or "avant", passes validation. That raw text is what refreshFromConfig
        // reads back and parses again.
        CURRENCY_SYMBOL_POSITION = BUILDER
                .comment("Placement du symbole par rapport au montant : \"after\" => 500 OCS | \"before\" => OCS 500.")
                .define("symbol_position", CurrencySettings.SymbolPosition.AFTER.configValue(),
                        ModConfig::isSymbolPosition);
        // A blank value passes validation and means no prefix, because CurrencySettings.of turns
        // blank into an empty prefix rather than the default.
        CURRENCY_CHAT_PREFIX = BUILDER
                .comment("Prefixe en tete de chaque message chat, ex. \"[OCS]\", \"[Boutique]\".",
                        "Chaine vide pour supprimer completement le prefixe.")
                .define("chat_prefix", CurrencySettings.DEFAULT_CHAT_PREFIX, ModConfig::isChatPrefix);
        BUILDER.pop();

        // --- GUI branding --------------------------------------------------------------
        BUILDER.push("gui");
        // The default is empty, not the built-in title, so BrandingSettings.of returns its
        // built-in default and the title can still be translated.
        GUI_SHOP_TITLE = BUILDER
                .comment("Titre affiche en tete de la fenetre de boutique.",
                        "Vide ou absent = titre par defaut, traduit selon la langue du joueur (\"Zenvaza Shop\" / \"Boutique Zenvaza\").",
                        "Jetons remplaces : {currency} = nom long de la monnaie, {symbol} = son symbole. 64 caracteres maximum.")
                .define("shop_title", "", ModConfig::isGuiTitle);
        BUILDER.pop();

        // --- PayPal ---------------------------------------------------------------------
        BUILDER.push("paypal");
        PAYPAL_CLIENT_ID = BUILDER
                .comment("[DÉPRÉCIÉ - Utiliser secret.properties ou variables d'env] PayPal REST API Client ID")
                .define("client_id", "USE_SECRET_FILE");
        PAYPAL_CLIENT_SECRET = BUILDER
                .comment("[DÉPRÉCIÉ - Utiliser secret.properties ou variables d'env] PayPal REST API Client Secret")
                .define("client_secret", "USE_SECRET_FILE");
        PAYPAL_MODE = BUILDER
                .comment("sandbox or live")
                .define("mode", "sandbox", ModConfig::isPayPalMode);
        // This key sits in the paypal section, apart from the currency identity section above.
        // Only a three-letter code that java.util.Currency knows passes.
        CURRENCY = BUILDER
                .comment("Fallback ISO-4217 currency code (EUR, USD, etc.)")
                .define("currency", "EUR", ModConfig::isCurrencyCode);
        BUILDER.pop();

        // --- Security -------------------------------------------------------------------
        BUILDER.push("security");
        // Inclusive bounds of 5 to 3600 seconds, with a default of 30.
        RATE_LIMIT_SECONDS = BUILDER
                .comment("Minimum seconds between PayPal purchase attempts")
                .defineInRange("rate_limit_seconds", 30, 5, 3600);
        // A range of 0 to 100000, so 0 is an accepted setting.
        MAX_PURCHASABLE_CHUNKS = BUILDER
                .comment("Maximum number of chunks a single player (per UUID) can buy through ZenvazaEconomy")
                .defineInRange("max_purchasable_chunks", PlayerChunkPurchaseData.DEFAULT_MAX_PURCHASABLE_CHUNKS, 0, 100_000);
        BUILDER.pop();

        // --- Integration ---------------------------------------------------------------
        BUILDER.push("integration");
        SHOP_COMMAND = BUILDER
                .comment("Base command to open shop")
                .define("shop_command", "zenvaza shop");
        RANK_COMMAND_TEMPLATE = BUILDER
                .comment("Command template for FTBRanks. Placeholders: {player}, {rank}")
                .define("rank_command_template", "ftbranks add {player} {rank}");
        CHUNK_COMMAND_TEMPLATE = BUILDER
                .comment("Command template for FTBChunks. Placeholders: {player}, {count}")
                .define("chunk_command_template", "ftbchunks claim_for {player} {count}");
        NPC_COMMAND_TEMPLATE = BUILDER
                .comment("Command template for EasyNPC. Placeholders: {player}, {uuid}, {npc_id}, {position}")
                .define("npc_command_template", "easy_npc preset import_with_owner world {npc_id} {player} {position}");
        BUILDER.pop();

        // Any define added after this line would not be part of SPEC.
        SPEC = BUILDER.build();
    }

    /** String read that returns the fallback when the config is not yet loaded. */
    public static String safeGet(ModConfigSpec.ConfigValue<String> value, String fallback) {
        // get() throws IllegalStateException while the config is not loaded. Only that exception
        // is caught, so any other failure still propagates to the caller.
        try {
            return value.get();
        } catch (IllegalStateException notLoadedYet) {
            return fallback;
        }
    }

    /** Integer read that returns the fallback when the config is not yet loaded. */
    public static int safeGet(ModConfigSpec.IntValue value, int fallback) {
        // Same pattern as the String overload, for integer values such as RATE_LIMIT_SECONDS.
        try {
            return value.get();
        } catch (IllegalStateException notLoadedYet) {
            return fallback;
        }
    }

    /**
     * The check ignores case, so "LIVE" and "Sandbox" pass. A value that is not a String fails.
     */
    private static boolean isPayPalMode(Object value) {
        return value instanceof String s
                && ("sandbox".equalsIgnoreCase(s) || "live".equalsIgnoreCase(s));
    }

    /** A monetary label (name / symbol) is valid when {@link CurrencySettings#isValidLabel} accepts it. */
    private static boolean isCurrencyLabel(Object value) {
        // The parameter is Object, so the type check comes first and a value that is not a String
        // is rejected before the label rule runs.
        return value instanceof String s
                && CurrencySettings.isValidLabel(s, CurrencySettings.MAX_LABEL_LENGTH);
    }

    /** Blank means the default title; otherwise the title rule applies. */
    private static boolean isGuiTitle(Object value) {
        // Blank is checked first because isValidTitle rejects empty text. For example "   " passes
        // here, and BrandingSettings.of later maps it to the built-in title.
        return value instanceof String s
                && (s.isBlank()
                        || BrandingSettings.isValidTitle(s));
    }

    /**
     * The prefix has its own upper bound of 32 chars instead of the 24 used for labels.
     */
    private static boolean isChatPrefix(Object value) {
        // Blank is a valid, explicit opt-out of the prefix; otherwise apply the label rule.
        return value instanceof String s
                && (s.isBlank() || CurrencySettings.isValidLabel(s, CurrencySettings.MAX_PREFIX_LENGTH));
    }

    /**
     * A null fallback makes an unrecognised value come back as null. For example "after" gives
     * AFTER and passes, while "middle" gives null and fails.
     */
    private static boolean isSymbolPosition(Object value) {
        return value instanceof String s
                && CurrencySettings.SymbolPosition.parse(s, null) != null;
    }

    private static boolean isCurrencyCode(Object value) {
        // The regex runs on the trimmed text, so " usd " passes this step as three ASCII letters.
        if (!(value instanceof String s) || !s.trim().matches("[A-Za-z]{3}")) {
            return false;
        }
        try {
            // Codes are upper-cased before lookup, so "usd" is looked up as USD. A three-letter
            // code that is not a known ISO 4217 code throws, and the catch below turns that into
            // false.
            Currency.getInstance(s.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
