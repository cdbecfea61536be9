/*
 * Loads, checks and stores the shop definition kept in config/zenvaza_economy/shop.json: coin
 * packages sold for real money and priced shop entries of several types. Both load and
 * saveAndReload pass the text through parseAndValidate, which builds fresh lists for the whole
 * document before anything is published. apply then replaces each volatile list whole with an
 * unmodifiable copy, and getEntries and getCoinPackages read those lists. load first writes a
 * default file when none exists, while saveAndReload writes the parsed tree before applying it.
 * Both are synchronized, so file writes and list swaps from the two paths do not interleave.
 */
package com.zenvaza.economy.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.shop.ShopEntry;
import com.zenvaza.economy.util.AtomicFileWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Validated and atomically persisted external shop configuration. */
public class ShopConfig {

    private static final Path CONFIG_DIR = Path.of("config", "zenvaza_economy");
    private static final Path SHOP_FILE = CONFIG_DIR.resolve("shop.json");
    /**
     * The limit is compared with String.length, so it counts UTF-16 characters rather than bytes.
     */
    private static final int MAX_JSON_LENGTH = 2_000_000;
    private static final int MAX_PACKAGES = 1_000;
    private static final int MAX_ENTRIES = 10_000;
    private static final int MAX_OCS = 1_000_000_000;
    private static final int MAX_PACKAGE_OCS = 100_000_000;
    private static final BigDecimal MAX_PAYPAL_PRICE = new BigDecimal("1000000.00");

    /**
     * Volatile so that a swap made by apply is seen by other threads without locking the getters;
     * both lists stay empty until a load succeeds.
     */
    private static volatile List<ShopEntry> entries = List.of();
    private static volatile List<CoinPackage> coinPackages = List.of();

    /**
     * Any exception, including a failed default write, is logged and turned into false; the
     * previous lists stay in place because apply is only reached after the whole document has
     * validated.
     */
    public static synchronized boolean load() {
        try {
            Files.createDirectories(CONFIG_DIR);
            if (!Files.exists(SHOP_FILE)) writeDefault();
            apply(parseAndValidate(Files.readString(SHOP_FILE, StandardCharsets.UTF_8)));
            return true;
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("Failed to load shop config: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * The order is validate, write, apply: invalid JSON throws before the file is touched, and an
     * IOException from the write leaves the live lists unchanged. The file receives the
     * pretty-printed parsed tree, not the caller's text, so values later set on ShopEntry objects
     * are not written back.
     */
    public static synchronized void saveAndReload(String json) throws IOException {
        ParsedShop parsed = parseAndValidate(json);
        String normalized = new GsonBuilder().setPrettyPrinting().create().toJson(parsed.root());
        AtomicFileWriter.writeString(SHOP_FILE, normalized, StandardCharsets.UTF_8);
        apply(parsed);
    }

    /**
     * Runs every check and discards the result, so callers can test text without saving or
     * changing the live lists.
     */
    public static void validateJson(String json) {
        parseAndValidate(json);
    }

    /**
     * These are two separate volatile writes, so a reader between them can see the new packages
     * alongside the old entries.
     */
    private static void apply(ParsedShop parsed) {
        coinPackages = List.copyOf(parsed.packages());
        entries = List.copyOf(parsed.entries());
    }

    private static ParsedShop parseAndValidate(String json) {
        // The cheap emptiness and size checks run before Gson parses anything.
        if (json == null || json.isBlank()) throw new ShopValidationException("Le JSON de la boutique est vide.");
        if (json.length() > MAX_JSON_LENGTH) throw new ShopValidationException("Le JSON de la boutique dépasse 2 Mo.");
        JsonElement parsedElement;
        try {
            parsedElement = JsonParser.parseString(json);
        } catch (Exception exception) {
            throw new ShopValidationException("JSON invalide : " + exception.getMessage());
        }
        if (!parsedElement.isJsonObject()) throw new ShopValidationException("La racine de shop.json doit être un objet JSON.");
        JsonObject root = parsedElement.getAsJsonObject();
        // Both arrays must be present, but empty arrays pass and give an empty shop section.
        JsonArray packageArray = requiredArray(root, "coinPackages");
        JsonArray itemArray = requiredArray(root, "shopItems");
        // The counts are checked before any element is parsed, so an oversized list fails without
        // per-item work.
        if (packageArray.size() > MAX_PACKAGES) {
            throw new ShopValidationException("Trop de packs PayPal (maximum " + MAX_PACKAGES + ").");
        }
        if (itemArray.size() > MAX_ENTRIES) {
            throw new ShopValidationException("Trop d'articles (maximum " + MAX_ENTRIES + ").");
        }

        List<CoinPackage> packages = new ArrayList<>(packageArray.size());
        for (int i = 0; i < packageArray.size(); i++) {
            JsonObject source = requireObject(packageArray.get(i), "coinPackages[" + i + "]");
            packages.add(parsePackage(source, i));
        }

        List<ShopEntry> validatedEntries = new ArrayList<>(itemArray.size());
        // Holds the purchase ids already seen; ids are compared exactly (case-sensitive), and a
        // repeat rejects the whole document rather than just that entry.
        Set<String> purchaseIds = new HashSet<>();
        for (int i = 0; i < itemArray.size(); i++) {
            JsonObject source = requireObject(itemArray.get(i), "shopItems[" + i + "]");
            ShopEntry entry = parseEntry(source, i);
            entry.ensurePurchaseId();
            if (!purchaseIds.add(entry.purchaseId)) {
                throw new ShopValidationException("purchase_id dupliqué pour l'article " + i + " : " + entry.purchaseId);
            }
            validatedEntries.add(entry);
        }
        return new ParsedShop(root, packages, validatedEntries);
    }

    private static CoinPackage parsePackage(JsonObject source, int index) {
        CoinPackage pkg = new CoinPackage();
        // The amount must lie in 1..100,000,000.
        pkg.amount = requiredInt(source, "amount", "coinPackages[" + index + "]");
        if (pkg.amount <= 0 || pkg.amount > MAX_PACKAGE_OCS) {
            throw new ShopValidationException(CurrencySettings.active().localize(
                    "Montant OCS invalide pour le pack " + index + "."));
        }
        BigDecimal price = requiredDecimal(source, "price", "coinPackages[" + index + "]");
        // Worked example: 4.50 strips to 4.5 with scale 1 and passes; 4.005 has scale 3 and fails;
        // 1E+2 strips to scale -2, which decimalPlaces clamps to 0.
        if (price.signum() <= 0 || price.compareTo(MAX_PAYPAL_PRICE) > 0 || decimalPlaces(price) > 2) {
            throw new ShopValidationException("Prix PayPal invalide pour le pack " + index
                    + " (positif, 2 décimales maximum). ");
        }
        // The price is kept as a double only after the exact BigDecimal checks have passed.
        pkg.price = price.doubleValue();
        // When "currency" is absent or null, the default is whatever ModConfig.safeGet returns for
        // CURRENCY, with "EUR" as its fallback.
        pkg.currency = normalizeCurrency(optionalString(source, "currency", ModConfig.safeGet(ModConfig.CURRENCY, "EUR")),
                "pack " + index);
        return pkg;
    }

    private static ShopEntry parseEntry(JsonObject source, int index) {
        String context = "shopItems[" + index + "]";
        ShopEntry.Type type;
        try {
            // The type is matched case-insensitively, so "item" becomes ITEM. Because
            // ShopValidationException is an IllegalArgumentException, a missing or non-text type
            // is also caught here and reported as an unknown type.
            type = ShopEntry.Type.valueOf(requiredString(source, "type", context).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new ShopValidationException("Type inconnu dans " + context + ".");
        }
        int price = requiredInt(source, "price", context);
        // Zero is accepted, so a free entry is valid.
        if (price < 0 || price > MAX_OCS) {
            throw new ShopValidationException(CurrencySettings.active()
                    .localize("Prix OCS invalide dans " + context + "."));
        }
        String name = requiredString(source, "name", context).trim();
        // The name is trimmed first, so a name made only of spaces fails the 1-character minimum.
        requireLength(name, 1, 128, "Nom invalide dans " + context + ".");
        ShopEntry entry = new ShopEntry(type, price, name);
        entry.description = optionalString(source, "description", "").trim();
        requireLength(entry.description, 0, 512, "Description trop longue dans " + context + ".");
        entry.category = optionalString(source, "category", "general").trim();
        // A blank or missing category falls back to "general" before the length check.
        if (entry.category.isEmpty()) entry.category = "general";
        requireLength(entry.category, 1, 64, "Catégorie invalide dans " + context + ".");
        if (entry.category.chars().anyMatch(Character::isISOControl)) {
            throw new ShopValidationException("La catégorie contient un caractère interdit dans " + context + ".");
        }
        entry.purchaseId = optionalString(source, "purchase_id", "").trim();
        // An empty purchase_id means none was given; otherwise it must be 1-128 characters of
        // letters, digits, '.', '_', ':' or '-'.
        if (!entry.purchaseId.isEmpty() && !entry.purchaseId.matches("[A-Za-z0-9._:-]{1,128}")) {
            throw new ShopValidationException("purchase_id invalide dans " + context + ".");
        }
        entry.maxPurchasesPerPlayer = optionalInt(source, "max_purchases_per_player", 0, context);
        // The range is 0..1,000,000, and 0 is the default when the field is absent.
        if (entry.maxPurchasesPerPlayer < 0 || entry.maxPurchasesPerPlayer > 1_000_000) {
            throw new ShopValidationException("Limite d'achat invalide dans " + context + ".");
        }
        entry.uniquePurchase = optionalBoolean(source, "unique_purchase", false, context);
        // Each type reads only its own extra fields; the default branch accepts a type with no
        // extra fields.
        switch (type) {
            case ITEM -> {
                entry.itemId = requiredString(source, "item", context).trim();
                // tryParse returns null for a malformed id, and the explicit AIR check also
                // rejects that id.
                ResourceLocation itemId = ResourceLocation.tryParse(entry.itemId);
                Item item = itemId == null ? null : BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
                if (item == null || item == Items.AIR) {
                    throw new ShopValidationException("Item inconnu dans " + context + " : " + entry.itemId);
                }
                entry.itemCount = optionalInt(source, "count", 1, context);
                ItemStack stack = new ItemStack(item);
                // The upper bound is the item's own max stack size: for diamond this is 64, so a
                // count of 65 is rejected.
                if (entry.itemCount <= 0 || entry.itemCount > stack.getMaxStackSize()) {
                    throw new ShopValidationException("Quantité d'item invalide dans " + context + ".");
                }
                entry.stack = new ItemStack(item, entry.itemCount);
            }
            case COMMAND -> {
                entry.command = requiredString(source, "command", context).trim();
                requireLength(entry.command, 1, 2048, "Commande invalide dans " + context + ".");
            }
            case RANK -> {
                // Le champ "rank" contient l'identifiant FTBRanks (ex. "vip") ; un rang vide est refusé.
                entry.rank = requiredString(source, "rank", context).trim();
                if (entry.rank.isEmpty()) {
                    throw new ShopValidationException("Identifiant FTBRanks vide pour l'article \"" + entry.name
                            + "\" dans " + context + ". Renseigne le champ Rank (ex. vip).");
                }
                requireLength(entry.rank, 1, 128, "Identifiant FTBRanks trop long dans " + context + ".");
                entry.rankDurationDays = optionalInt(source, "duration_days", 0, context);
                // The duration must lie in 0..36,500 days, and 0 is the default when the field is
                // absent.
                if (entry.rankDurationDays < 0 || entry.rankDurationDays > 36_500) {
                    throw new ShopValidationException("Durée de rank invalide dans " + context + ".");
                }
                entry.rankRenewableAllowed = optionalBoolean(source, "renewable_allowed", false, context);
            }
            case CHUNK -> {
                // The count defaults to 1 and must lie in 1..100,000.
                entry.chunkCount = optionalInt(source, "count", 1, context);
                if (entry.chunkCount <= 0 || entry.chunkCount > 100_000) {
                    throw new ShopValidationException("Nombre de chunks invalide dans " + context + ".");
                }
            }
            case NPC -> {
                entry.npcId = requiredString(source, "npc_id", context).trim();
                requireLength(entry.npcId, 1, 256, "Identifiant de preset NPC invalide dans " + context + ".");
            }
            default -> {
            }
        }
        return entry;
    }

    private static JsonArray requiredArray(JsonObject root, String name) {
        if (!root.has(name) || !root.get(name).isJsonArray()) {
            throw new ShopValidationException("Champ tableau manquant : " + name);
        }
        return root.getAsJsonArray(name);
    }

    private static JsonObject requireObject(JsonElement element, String context) {
        if (element == null || !element.isJsonObject()) {
            throw new ShopValidationException(context + " doit être un objet JSON.");
        }
        return element.getAsJsonObject();
    }

    /**
     * Only JSON strings pass; numbers and booleans are not turned into text.
     */
    private static String requiredString(JsonObject source, String name, String context) {
        if (!source.has(name) || source.get(name).isJsonNull()
                || !source.get(name).isJsonPrimitive() || !source.getAsJsonPrimitive(name).isString()) {
            throw new ShopValidationException("Champ texte manquant/invalide " + name + " dans " + context + ".");
        }
        return source.get(name).getAsString();
    }

    /**
     * Absent and explicit null both give the fallback; the error message names the field but not
     * the entry.
     */
    private static String optionalString(JsonObject source, String name, String fallback) {
        if (!source.has(name) || source.get(name).isJsonNull()) return fallback;
        JsonElement element = source.get(name);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new ShopValidationException("Champ texte invalide : " + name);
        }
        return element.getAsString();
    }

    private static int requiredInt(JsonObject source, String name, String context) {
        if (!source.has(name) || source.get(name).isJsonNull()) {
            throw new ShopValidationException("Champ entier manquant " + name + " dans " + context + ".");
        }
        try {
            JsonElement element = source.get(name);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException();
            }
            // Going through BigDecimal.intValueExact accepts 3.0 as 3 but rejects 3.5 and anything
            // beyond the int range instead of truncating or wrapping. The inner
            // IllegalArgumentException is caught below and reported with its context.
            return element.getAsBigDecimal().intValueExact();
        } catch (Exception exception) {
            throw new ShopValidationException("Champ entier invalide " + name + " dans " + context + ".");
        }
    }

    private static int optionalInt(JsonObject source, String name, int fallback, String context) {
        // Only absence gives the fallback; an explicit null goes to requiredInt and is rejected as
        // missing, unlike optionalString.
        return source.has(name) ? requiredInt(source, name, context) : fallback;
    }

    private static BigDecimal requiredDecimal(JsonObject source, String name, String context) {
        if (!source.has(name) || source.get(name).isJsonNull()) {
            throw new ShopValidationException("Champ décimal manquant " + name + " dans " + context + ".");
        }
        try {
            JsonElement element = source.get(name);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException();
            }
            // The BigDecimal keeps the written scale, so "4.00" reaches decimalPlaces as written.
            return element.getAsBigDecimal();
        } catch (Exception exception) {
            throw new ShopValidationException("Champ décimal invalide " + name + " dans " + context + ".");
        }
    }

    private static boolean optionalBoolean(JsonObject source, String name, boolean fallback, String context) {
        // An explicit null is not treated as absent: it fails the primitive check and is rejected,
        // as are strings such as "true".
        if (!source.has(name)) return fallback;
        try {
            JsonElement element = source.get(name);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException();
            }
            return element.getAsBoolean();
        } catch (Exception exception) {
            throw new ShopValidationException("Champ booléen invalide " + name + " dans " + context + ".");
        }
    }

    private static String normalizeCurrency(String value, String context) {
        // The input is trimmed and upper-cased, so " eur " becomes "EUR"; the code must be three
        // letters and also one that java.util.Currency recognizes.
        String currency = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        try {
            if (!currency.matches("[A-Z]{3}")) throw new IllegalArgumentException();
            Currency.getInstance(currency);
            return currency;
        } catch (Exception exception) {
            throw new ShopValidationException("Devise invalide pour " + context + " : " + currency);
        }
    }

    private static int decimalPlaces(BigDecimal value) {
        // Trailing zeros are stripped first, so 2.10 counts as one decimal place.
        return Math.max(0, value.stripTrailingZeros().scale());
    }

    private static void requireLength(String value, int min, int max, String message) {
        // A null value is rejected the same way as a length outside min..max.
        if (value == null || value.length() < min || value.length() > max) {
            throw new ShopValidationException(message);
        }
    }

    /**
     * Writes sample data that load then parses like any other file, so every value here must pass
     * the same rules: one item, command, rank and chunk entry plus three EUR packages.
     */
    private static void writeDefault() throws IOException {
        JsonObject root = new JsonObject();

        JsonArray packages = new JsonArray();
        packages.add(packageJson(100,  "1.00", "EUR"));
        packages.add(packageJson(500,  "4.00", "EUR"));
        packages.add(packageJson(1000, "7.00", "EUR"));
        root.add("coinPackages", packages);

        JsonArray items = new JsonArray();
        JsonObject diamond = new JsonObject();
        diamond.addProperty("type",     "item");
        diamond.addProperty("item",     "minecraft:diamond");
        diamond.addProperty("count",    1);
        diamond.addProperty("price",    50);
        diamond.addProperty("name",     "Diamond");
        diamond.addProperty("category", "items");
        items.add(diamond);

        JsonObject fly = new JsonObject();
        fly.addProperty("type",     "command");
        fly.addProperty("command",  "fly {player}");
        fly.addProperty("price",    200);
        fly.addProperty("name",     "Fly 1h");
        fly.addProperty("category", "commands");
        items.add(fly);

        // Exemple de rank - 'rank' = identifiant FTBRanks (pas le nom affiché)
        JsonObject vip = new JsonObject();
        vip.addProperty("type",              "rank");
        vip.addProperty("rank",              "vip");
        vip.addProperty("price",             1000);
        vip.addProperty("name",              "Rank VIP");
        vip.addProperty("description",       "Attribue le rang VIP.");
        vip.addProperty("category",          "ranks");
        vip.addProperty("duration_days",     30);
        vip.addProperty("renewable_allowed", true);
        items.add(vip);

        JsonObject chunk = new JsonObject();
        chunk.addProperty("type",     "chunk");
        chunk.addProperty("count",    5);
        chunk.addProperty("price",    500);
        chunk.addProperty("name",     "5 Chunk Claims");
        chunk.addProperty("category", "chunks");
        items.add(chunk);
        root.add("shopItems", items);

        AtomicFileWriter.writeString(SHOP_FILE,
                new GsonBuilder().setPrettyPrinting().create().toJson(root),
                StandardCharsets.UTF_8);
    }

    private static JsonObject packageJson(int amount, String price, String currency) {
        JsonObject obj = new JsonObject();
        obj.addProperty("amount", amount);
        // A BigDecimal makes Gson write 1.00 rather than the double form 1.0, keeping the
        // two-decimal text in the file.
        obj.addProperty("price", new BigDecimal(price));
        obj.addProperty("currency", currency);
        return obj;
    }

    /**
     * The getters return the current unmodifiable snapshots; the element objects themselves have
     * public fields that can still be changed.
     */
    public static List<ShopEntry> getEntries() { return entries; }
    public static List<CoinPackage> getCoinPackages() { return coinPackages; }
    public static Path getShopFile() { return SHOP_FILE; }

    /**
     * A plain mutable holder filled by parsePackage; price holds the checked value of at most two
     * decimals as a double.
     */
    public static class CoinPackage {
        public int amount;
        public double price;
        public String currency;
    }

    /**
     * Carries the raw root with the validated lists so that saveAndReload can write exactly the
     * tree that was checked.
     */
    private record ParsedShop(JsonObject root, List<CoinPackage> packages, List<ShopEntry> entries) {
    }

    /**
     * Unchecked because it extends IllegalArgumentException, so validateJson and saveAndReload can
     * throw it without declaring it; its message is the French text shown to whoever edits the
     * shop.
     */
    public static class ShopValidationException extends IllegalArgumentException {
        public ShopValidationException(String message) {
            super(message);
        }
    }
}
