/*
 * Creates PayPal checkout orders for shop coin packages, keeps them in a JSON file, and credits
 * coins to a player once a completed capture matches the stored order. A request is checked and
 * rate-limited on the calling thread, then handed to one background worker that creates the order
 * and sends the approval link. The same worker polls every stored order: it captures approved
 * ones, checks that the response belongs to the order and carries the expected amount, and passes
 * the credit to the Minecraft server thread. The shared state is the ORDERS map, changed and saved
 * under STORAGE_LOCK, plus a token cache guarded by TOKEN_LOCK. init must run before any request
 * is accepted, and shutdown stops the worker and saves the file.
 */
package com.zenvaza.economy.paypal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvaza.economy.ZenvazaEconomyMod;
import com.zenvaza.economy.config.CurrencySettings;
import com.zenvaza.economy.config.ModConfig;
import com.zenvaza.economy.config.SecureConfig;
import com.zenvaza.economy.config.ShopConfig;
import com.zenvaza.economy.data.BalanceStorage;
import com.zenvaza.economy.data.ModAttachments;
import com.zenvaza.economy.data.PlayerBalance;
import com.zenvaza.economy.network.ServerPayloadHandler;
import com.zenvaza.economy.network.payloads.PayPalSuccessPayload;
import com.zenvaza.economy.network.payloads.PayPalUrlPayload;
import com.zenvaza.economy.util.AtomicFileWriter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Service state lives entirely in static fields and the constructor is private, so no instance is
 * ever created. init and shutdown set up and tear down this shared state.
 */
public final class PayPalService {

    /**
     * Endpoint roots chosen by baseUrl when the environment override is not set.
     */
    private static final String SANDBOX_URL = "https://api.sandbox.paypal.com";
    private static final String LIVE_URL = "https://api.paypal.com";
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);
    /**
     * An order older than this no longer counts as active for its player. The poller marks it
     * EXPIRED if PayPal does not report it as APPROVED or COMPLETED.
     */
    private static final Duration ORDER_LIFETIME = Duration.ofMinutes(30);
    /**
     * Used by cleanupHistory at init to drop finished orders whose latest timestamp is older than
     * this many days.
     */
    private static final long HISTORY_RETENTION_DAYS = 90;
    /**
     * A relative path, so it is resolved against the server's working directory.
     */
    private static final Path ORDERS_FILE = Path.of("config", "zenvaza_economy", "paypal_orders.json");
    /**
     * Guards every status change and every save of ORDERS, so the file is written from a
     * consistent view of the map.
     */
    private static final Object STORAGE_LOCK = new Object();
    /**
     * Serialises token refresh, so callers arriving at the same moment do not each request a new
     * token.
     */
    private static final Object TOKEN_LOCK = new Object();
    private static final Object TRANSACTION_LOG_LOCK = new Object();
    /**
     * Keyed by PayPal order id. The values are mutable, so code that reads them outside the lock
     * works on copies made by copyOrder.
     */
    private static final Map<String, PendingOrder> ORDERS = new ConcurrentHashMap<>();
    /**
     * Time of each player's last accepted order request. It is kept in memory only and is cleared
     * at shutdown, so the rate limit resets on restart.
     */
    private static final Map<UUID, Instant> LAST_ATTEMPTS = new ConcurrentHashMap<>();
    /**
     * Order ids whose credit task is already queued on the server thread. It stops the same order
     * from being queued twice while one task is waiting.
     */
    private static final Set<String> CREDIT_IN_FLIGHT = ConcurrentHashMap.newKeySet();

    private static HttpClient httpClient;
    private static Gson gson;
    private static MinecraftServer server;
    private static ScheduledExecutorService executor;
    private static Path transactionLog;
    /**
     * The three fields are volatile, so the lock-free fast path in getAccessToken sees values
     * written by the thread that holds TOKEN_LOCK. EPOCH means "no expiry yet" or "no block".
     */
    private static volatile String cachedAccessToken;
    private static volatile Instant accessTokenExpiresAt = Instant.EPOCH;
    private static volatile Instant authRetryBlockedUntil = Instant.EPOCH;

    // Cooldown applique a l'authentification PayPal lorsque les identifiants API sont refuses.
    // Sans cela, le worker solliciterait /v1/oauth2/token toutes les 10 secondes et accumulerait
    // les echecs.
    private static final long AUTH_FAILURE_COOLDOWN_SECONDS = 60;

    /**
     * Stored in PendingOrder as the constant's name. PENDING and CANCEL_REQUESTED are the active
     * states. A cancellation request returns to PENDING when it cannot be resolved.
     */
    private enum OrderStatus { PENDING, CANCEL_REQUESTED, CANCELLED, CREDITED, EXPIRED, INVALID }

    /** Une tentative de demande, entierement validee avant toute communication reseau. */
    private record OrderRequest(UUID playerUuid, String playerName, int amount, String price, String currency) {
    }

    /** Montant confirme par la section payments.captures, jamais par amount.value. */
    private record CapturedAmount(BigDecimal amount, String currency) {
    }

    /**
     * Gson serialises and deserialises this class, so its field names are the keys in
     * paypal_orders.json. createdAt and creditedAt hold epoch milliseconds, and creditedAt stays 0
     * until a credit happens.
     */
    private static final class PendingOrder {
        private String orderId;
        /**
         * The reference_id sent with the purchase unit. verifyOrderBinding requires a PayPal
         * response to echo it before any credit.
         */
        private String requestId;
        private String playerUuid;
        private String playerName;
        private int amount;
        /**
         * A plain decimal string with exactly two fractional digits, as produced by
         * validateRequest.
         */
        private String price;
        private String currency;
        private long createdAt;
        private String status;
        private long creditedAt;
        /**
         * True while an offline player still has to be told about a credit; handlePlayerLogin
         * clears it.
         */
        private boolean notificationPending;
    }

    private PayPalService() {
    }

    /**
     * Order matters here. gson must exist before loadOrders parses the file, and cleanupHistory
     * prunes what was just loaded. Any earlier worker is stopped so a second init does not leave
     * two pollers running.
     */
    public static void init(final MinecraftServer minecraftServer) {
        server = minecraftServer;
        // Pretty printing applies to the orders file written by saveOrdersLocked.
        gson = new GsonBuilder().setPrettyPrinting().create();
        httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Relative to the working directory, like ORDERS_FILE.
        transactionLog = Path.of("zenvaza_transactions.log");
        loadOrders();
        cleanupHistory();
        if (executor != null) {
            executor.shutdownNow();
        }
        // A daemon thread does not keep the JVM alive if shutdown is never called.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "Zenvaza-PayPal-Worker");
            thread.setDaemon(true);
            return thread;
        });
        // First poll after 2 seconds, then 10 seconds after each run ends. A slow poll therefore
        // pushes the next one back instead of overlapping it, and with one thread the order
        // creation, cancellation and polling tasks never run at the same time.
        executor.scheduleWithFixedDelay(PayPalService::pollOrdersSafely, 2, 10, TimeUnit.SECONDS);
    }

    /**
     * shutdownNow interrupts the worker rather than waiting for it. Clearing server makes
     * sendMessage, sendApprovalUrl and scheduleCredit return early and makes requestOrder refuse
     * new orders. ORDERS is not cleared, but the next init reloads it from disk.
     */
    public static void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        saveOrders();
        LAST_ATTEMPTS.clear();
        CREDIT_IN_FLIGHT.clear();
        cachedAccessToken = null;
        accessTokenExpiresAt = Instant.EPOCH;
        authRetryBlockedUntil = Instant.EPOCH;
        server = null;
    }

    /**
     * ZENVAZA_PAYPAL_API_URL, when set and not blank, overrides the address. Otherwise any mode
     * other than "live", compared case-insensitively, uses the sandbox.
     */
    public static String baseUrl() {
        final String override = System.getenv("ZENVAZA_PAYPAL_API_URL");
        if (override != null && !override.isBlank()) {
            return override.trim();
        }
        // The mode defaults to "sandbox". For example "LIVE" selects LIVE_URL, while "production"
        // or any typo falls back to SANDBOX_URL.
        return "live".equalsIgnoreCase(ModConfig.safeGet(ModConfig.PAYPAL_MODE, "sandbox")) ? LIVE_URL : SANDBOX_URL;
    }

    /**
     * Runs on the caller's thread and does no network I/O itself. The checks run in this order:
     * configuration, package validation, rate limit, then an already active order. Only a request
     * that passes all of them is recorded and queued.
     */
    public static void requestOrder(final ServerPlayer player, final ShopConfig.CoinPackage pkg) {
        // A null executor means init has not run or shutdown has already happened.
        if (player == null || pkg == null || server == null || executor == null) {
            return;
        }
        if (!SecureConfig.isConfigured()) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.not_configured"));
            return;
        }

        final OrderRequest request;
        try {
            request = validateRequest(player, pkg);
        } catch (IllegalArgumentException e) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.invalid_package", e.getMessage()));
            ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("PAYPAL_ORDER_REQUEST", player.getName().getString(), "package", "-", "DENIED", e.getMessage()));
            return;
        }

        final Instant now = Instant.now();
        final int rateLimitSeconds = ModConfig.safeGet(ModConfig.RATE_LIMIT_SECONDS, 30);
        final Instant previous = LAST_ATTEMPTS.get(player.getUUID());
        if (previous != null) {
            // Duration.toSeconds truncates. With a 30-second limit and a previous attempt 12.9
            // seconds ago, elapsed is 12 and the player is told to wait 18 seconds.
            final long waitSeconds = rateLimitSeconds - Duration.between(previous, now).toSeconds();
            if (waitSeconds > 0) {
                player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.rate_limit", waitSeconds));
                return;
            }
        }
        if (hasActiveOrder(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.already_pending_cancel"));
            return;
        }
        // The attempt is recorded before the worker runs, so a creation that later fails still
        // counts toward the limit.
        LAST_ATTEMPTS.put(player.getUUID(), now);

        try {
            executor.execute(() -> createOrder(request));
        } catch (RejectedExecutionException e) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.stopping"));
        }
    }

    /**
     * The intent is persisted first, and then a worker task checks the real state with PayPal. The
     * poll loop also picks up any CANCEL_REQUESTED order, so the request is acted on even if this
     * task never runs.
     */
    public static void requestCancellation(final ServerPlayer player) {
        if (player == null || executor == null) {
            return;
        }
        final PendingOrder order = findActiveOrder(player.getUUID());
        if (order == null) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.no_pending_order"));
            return;
        }
        // Returns false if the order has vanished from the map or the file could not be written.
        if (!updateStatus(order.orderId, OrderStatus.CANCEL_REQUESTED, false)) {
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.cancel_failed"));
            return;
        }
        player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.cancel_checking"));
        // Le worker ne consulte PayPal que si CANCEL_REQUESTED a ete persiste.
        try {
            executor.execute(() -> resolveCancellation(order.orderId));
        } catch (RejectedExecutionException e) {
            // Reverting to PENDING lets the poller keep handling the order as before.
            updateStatus(order.orderId, OrderStatus.PENDING, false);
            player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.stopping"));
        }
    }

    /**
     * Any problem is reported as an IllegalArgumentException whose message requestOrder shows to
     * the player.
     */
    private static OrderRequest validateRequest(final ServerPlayer player, final ShopConfig.CoinPackage pkg) {
        // Coin amounts from 1 to 100,000,000 are accepted.
        if (pkg.amount <= 0 || pkg.amount > 100_000_000) {
            throw new IllegalArgumentException(CurrencySettings.active().localize("montant OCS hors limites"));
        }
        final BigDecimal amount;
        try {
            // BigDecimal.valueOf uses the double's decimal text, so 4.5 becomes 4.50. With
            // UNNECESSARY, a price such as 4.999 throws ArithmeticException, which is reported as
            // an invalid price.
            amount = BigDecimal.valueOf(pkg.price).setScale(2, RoundingMode.UNNECESSARY);
        } catch (Exception e) {
            throw new IllegalArgumentException("prix monétaire invalide");
        }
        // The price must be greater than zero and at most 1,000,000.00.
        if (amount.signum() <= 0 || amount.compareTo(new BigDecimal("1000000.00")) > 0) {
            throw new IllegalArgumentException("prix monétaire hors limites");
        }
        final String currency = normalizeCurrency(pkg.currency);
        // toPlainString keeps the value free of exponent notation, so PayPal receives text such as
        // "4.50".
        return new OrderRequest(player.getUUID(), player.getName().getString(), pkg.amount, amount.toPlainString(), currency);
    }

    /**
     * For example " usd " becomes "USD". A null becomes an empty string and fails the pattern.
     * Currency.getInstance rejects three-letter codes that are not known ISO 4217 codes, and every
     * failure is turned into the same exception.
     */
    private static String normalizeCurrency(final String value) {
        final String currency = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        try {
            if (!currency.matches("[A-Z]{3}")) {
                throw new IllegalArgumentException();
            }
            Currency.getInstance(currency);
            return currency;
        } catch (Exception e) {
            throw new IllegalArgumentException("devise invalide");
        }
    }

    private static boolean hasActiveOrder(final UUID playerUuid) {
        return findActiveOrder(playerUuid) != null;
    }

    /**
     * Returns the newest PENDING or CANCEL_REQUESTED order of the player that is still inside
     * ORDER_LIFETIME, as a copy. An older order that is still PENDING in the map is ignored here
     * until the poller expires it.
     */
    private static PendingOrder findActiveOrder(final UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }
        final long expiredBefore = Instant.now().minus(ORDER_LIFETIME).toEpochMilli();
        return ORDERS.values().stream()
                .filter(order -> order != null
                && playerUuid.toString().equals(order.playerUuid)
                && (OrderStatus.PENDING.name().equals(order.status) || OrderStatus.CANCEL_REQUESTED.name().equals(order.status))
                && order.createdAt >= expiredBefore)
                .max(Comparator.comparingLong(order -> order.createdAt))
                .map(PayPalService::copyOrder)
                .orElse(null);
    }

    /**
     * Runs on the worker thread. Any failure is reported to the player, and nothing is stored
     * unless PayPal accepted the order and the file write succeeded.
     */
    private static void createOrder(final OrderRequest request) {
        try {
            final String token = getAccessToken();
            if (token == null) {
                sendMessage(request.playerUuid(), Component.translatable("message.zenvaza_economy.paypal.connection_error"));
                return;
            }

            // One random id is used as reference_id, as the PayPal-Request-Id header and as the
            // stored requestId, which is what later binds PayPal's responses to this order.
            final UUID referenceId = UUID.randomUUID();
            final JsonObject body = new JsonObject();
            // With the CAPTURE intent, an approved order still needs the explicit capture call
            // that captureOrder makes.
            body.addProperty("intent", "CAPTURE");

            final JsonArray items = new JsonArray();
            final JsonObject item = new JsonObject();
            item.addProperty("reference_id", referenceId.toString());
            // custom_id lie la commande a son joueur; il est verifie avant tout credit.
            item.addProperty("custom_id", request.playerUuid().toString());
            final JsonObject amount = new JsonObject();
            amount.addProperty("currency_code", request.currency());
            amount.addProperty("value", request.price());
            item.add("amount", amount);
            item.addProperty("description", CurrencySettings.active().externalDescription(request.amount()));
            items.add(item);
            body.add("purchase_units", items);

            final JsonObject context = new JsonObject();
            // Completion is detected by polling order status, so these redirect targets are never
            // read back here.
            context.addProperty("return_url", "https://localhost/zenvaza/success");
            context.addProperty("cancel_url", "https://localhost/zenvaza/cancel");
            body.add("application_context", context);

            final HttpRequest httpRequest = requestBuilder(baseUrl() + "/v2/checkout/orders")
                    .header("Authorization", "Bearer " + token)
                    .header("Content-Type", "application/json")
                    .header("PayPal-Request-Id", referenceId.toString())
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            final HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // On a non-2xx reply the player is told and nothing is stored.
            if (!isSuccessful(response.statusCode())) {
                final String paypalError = logHttpFailure("create_order", response);
                ZenvazaEconomyMod.LOGGER.warn(ZenvazaEconomyMod.actionLog("PAYPAL_ORDER_CREATE", request.playerName(), "-", request.price() + " " + request.currency(), "DENIED", paypalError));
                sendMessage(request.playerUuid(), Component.translatable("message.zenvaza_economy.paypal.create_error"));
                return;
            }

            final JsonObject json = parseObject(response.body(), "create order response");
            // A missing id makes requiredJsonString throw, which the outer catch reports as a
            // generic exception message.
            final String orderId = requiredJsonString(json, "id");
            final String approveUrl = findApproveUrl(json);
            // The approval link is sent to the client only if it is https on the expected PayPal
            // host.
            if (orderId.isBlank() || !isTrustedPayPalUrl(approveUrl)) {
                ZenvazaEconomyMod.LOGGER.error("PayPal returned an invalid order id or approval URL.");
                sendMessage(request.playerUuid(), Component.translatable("message.zenvaza_economy.paypal.invalid_response"));
                return;
            }

            final PendingOrder order = new PendingOrder();
            order.orderId = orderId;
            order.requestId = referenceId.toString();
            order.playerUuid = request.playerUuid().toString();
            order.playerName = request.playerName();
            order.amount = request.amount();
            order.price = request.price();
            order.currency = request.currency();
            order.createdAt = Instant.now().toEpochMilli();
            order.status = OrderStatus.PENDING.name();
            // The save runs under the lock. If it fails, the entry is removed again and the
            // approval link is withheld, so the player is never sent to pay for an order the
            // server could not recover after a restart.
            synchronized (STORAGE_LOCK) {
                ORDERS.put(orderId, order);
                if (!saveOrdersLocked()) {
                    ORDERS.remove(orderId);
                    sendMessage(request.playerUuid(), Component.translatable("message.zenvaza_economy.paypal.persistence_error"));
                    return;
                }
            }
            // The link is sent only after the order has been persisted.
            sendApprovalUrl(request.playerUuid(), approveUrl);
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("PAYPAL_ORDER_CREATE", request.playerName(), orderId, CurrencySettings.active().format(request.amount()) + " / " + request.price() + " " + request.currency(), "SUCCESS", null));
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("PayPal createOrder exception", e);
            sendMessage(request.playerUuid(), Component.translatable("message.zenvaza_economy.paypal.exception"));
        }
    }

    /**
     * Returns a bearer token, or null when a cooldown is active, credentials are not configured,
     * or the request fails. The fast path reads the volatile fields without the lock, and the
     * check is repeated inside TOKEN_LOCK so that only one thread refreshes.
     */
    private static String getAccessToken() {
        final Instant now = Instant.now();
        if (now.isBefore(authRetryBlockedUntil)) {
            // Evite une rafale d'appels auprès de PayPal après un refus d'authentification
            // tout en préservant le polling après une éventuelle erreur passagère de ce endpoint.
            return null;
        }
        final String cached = cachedAccessToken;
        // A token is reused until 60 seconds before it expires, so it does not run out during a
        // request that is still in flight.
        if (cached != null && now.isBefore(accessTokenExpiresAt.minusSeconds(60))) {
            return cached;
        }

        synchronized (TOKEN_LOCK) {
            final Instant lockedNow = Instant.now();
            if (lockedNow.isBefore(authRetryBlockedUntil)) {
                return null;
            }
            if (cachedAccessToken != null && lockedNow.isBefore(accessTokenExpiresAt.minusSeconds(60))) {
                return cachedAccessToken;
            }
            if (!SecureConfig.isConfigured()) {
                return null;
            }

            try {
                final String clientId = SecureConfig.getPayPalClientId();
                final String clientSecret = SecureConfig.getPayPalClientSecret();
                // This is the OAuth 2.0 client-credentials form: the text client_id:client_secret,
                // Base64-encoded, sent as Basic credentials.
                final String auth = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
                final HttpRequest request = requestBuilder(baseUrl() + "/v1/oauth2/token")
                        .header("Authorization", "Basic " + auth)
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"))
                        .build();
                final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                if (!isSuccessful(response.statusCode())) {
                    final String paypalError = logHttpFailure("access_token", response);
                    // Only statuses that PayPalPollPolicy classes as token problems start the
                    // cooldown. Other failures return null and are retried on the next call.
                    if (PayPalPollPolicy.isTokenProblem(response.statusCode())) {
                        // Un refus d'authentification signifie que la configuration ne contient pas
                        // une paire client_id/client_secret valable pour l'endpoint utilisé.
                        final boolean live = "live".equalsIgnoreCase(ModConfig.safeGet(ModConfig.PAYPAL_MODE, "sandbox"));
                        ZenvazaEconomyMod.LOGGER.error("PayPal authentication refused ({}). Verifie la paire client_id/client_secret du compte {} : base={}, client_id={}. {}",
                                response.statusCode(), live ? "PRODUCTION" : "BAC A SABLE", baseUrl(), SecureConfig.mask(clientId), paypalError);
                        authRetryBlockedUntil = Instant.now().plusSeconds(AUTH_FAILURE_COOLDOWN_SECONDS);
                    }
                    return null;
                }
                final JsonObject json = parseObject(response.body(), "access token response");
                final String token = requiredJsonString(json, "access_token");
                // The lifetime has a floor of 120 seconds and is 300 when the field is absent.
                // With expires_in 32400 the token is reused for 32340 seconds; with expires_in 30
                // the floor gives 120, so it is reused for 60 seconds.
                final long expiresIn = json.has("expires_in") ? Math.max(120, json.get("expires_in").getAsLong()) : 300;
                cachedAccessToken = token;
                accessTokenExpiresAt = Instant.now().plusSeconds(expiresIn);
                // A success lifts any earlier cooldown.
                authRetryBlockedUntil = Instant.EPOCH;
                return token;
            } catch (Exception e) {
                ZenvazaEconomyMod.LOGGER.error("PayPal access-token request failed: {}", e.getMessage());
                return null;
            }
        }
    }

    /**
     * Works on the live map entry and acts only while it is still CANCEL_REQUESTED. When both the
     * queued task and the poll loop reach the same order, whichever runs second returns at once.
     * Each failure path puts the order back to PENDING.
     */
    private static void resolveCancellation(final String orderId) {
        final PendingOrder order = ORDERS.get(orderId);
        if (order == null || !OrderStatus.CANCEL_REQUESTED.name().equals(order.status)) {
            return;
        }
        final String token = getAccessToken();
        // Without a token the state cannot be checked, so the cancellation is refused rather than
        // assumed.
        if (token == null) {
            updateStatus(orderId, OrderStatus.PENDING, false);
            sendMessage(UUID.fromString(order.playerUuid), Component.translatable("message.zenvaza_economy.paypal.cancel_failed"));
            return;
        }

        try {
            final HttpRequest request = requestBuilder(baseUrl() + "/v2/checkout/orders/" + order.orderId)
                    .header("Authorization", "Bearer " + token)
                    .GET()
                    .build();
            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (!isSuccessful(response.statusCode())) {
                updateStatus(orderId, OrderStatus.PENDING, false);
                logHttpFailure("cancel_check", response);
                sendMessage(UUID.fromString(order.playerUuid), Component.translatable("message.zenvaza_economy.paypal.cancel_failed"));
                return;
            }
            final JsonObject json = parseObject(response.body(), "cancel order status response");
            // Unlike pollOrders, a mismatched id here only refuses the cancellation; the order is
            // not invalidated.
            if (!order.orderId.equals(requiredJsonString(json, "id"))) {
                updateStatus(orderId, OrderStatus.PENDING, false);
                sendMessage(UUID.fromString(order.playerUuid), Component.translatable("message.zenvaza_economy.paypal.cancel_failed"));
                return;
            }
            final String paypalStatus = optionalJsonString(json, "status");
            final UUID playerUuid = UUID.fromString(order.playerUuid);
            // The status is set back to PENDING before capture or credit because
            // creditOrderOnServerThread credits only orders that are PENDING.
            if ("APPROVED".equals(paypalStatus)) {
                // Deja approuvee: la commande reste active et la capture est lancee immediatement.
                updateStatus(orderId, OrderStatus.PENDING, false);
                sendMessage(playerUuid, Component.translatable("message.zenvaza_economy.paypal.cancel_too_late"));
                captureOrder(order, token);
            } else if ("COMPLETED".equals(paypalStatus)) {
                updateStatus(orderId, OrderStatus.PENDING, false);
                sendMessage(playerUuid, Component.translatable("message.zenvaza_economy.paypal.cancel_too_late"));
                verifyAndPrepareCredit(order, json);
            } else {
                updateStatus(orderId, OrderStatus.CANCELLED, false);
                sendMessage(playerUuid, Component.translatable("message.zenvaza_economy.paypal.cancelled"));
                logTransaction(order, "CANCELLED", "paypal_status=" + paypalStatus);
            }
        } catch (Exception e) {
            updateStatus(orderId, OrderStatus.PENDING, false);
            ZenvazaEconomyMod.LOGGER.warn("PayPal cancellation check failed for {}: {}", orderId, e.getMessage());
            // Sending is wrapped so that an error while notifying the player cannot escape this
            // catch block.
            try {
                sendMessage(UUID.fromString(order.playerUuid), Component.translatable("message.zenvaza_economy.paypal.cancel_failed"));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Couche defensive: une exception non capturee arreterait definitivement la tache planifiee
     * du ScheduledExecutorService.
     */
    private static void pollOrdersSafely() {
        // Cancellation requests are resolved before the regular poll. Each call reads the current
        // entry by id, because the snapshot holds copies.
        try {
            for (final PendingOrder order : snapshotOrders(OrderStatus.CANCEL_REQUESTED)) {
                resolveCancellation(order.orderId);
            }
            pollOrders();
        } catch (Throwable e) {
            ZenvazaEconomyMod.LOGGER.error("PayPal polling task failed", e);
        }
    }

    /**
     * Polls every PENDING order using copies taken under the lock, so no HTTP call is made while
     * STORAGE_LOCK is held.
     */
    private static void pollOrders() {
        final List<PendingOrder> pending = snapshotOrders(OrderStatus.PENDING);
        // Returning early when nothing is pending avoids any token request while the service is
        // idle.
        if (pending.isEmpty()) {
            return;
        }
        final String token = getAccessToken();
        if (token == null) {
            return;
        }

        for (final PendingOrder order : pending) {
            try {
                final HttpRequest request = requestBuilder(baseUrl() + "/v2/checkout/orders/" + order.orderId)
                        .header("Authorization", "Bearer " + token)
                        .GET()
                        .build();
                final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // A failed lookup leaves the order PENDING and skips the expiry check for this
                // round.
                if (!isSuccessful(response.statusCode())) {
                    logHttpFailure("get_order", response);
                    continue;
                }
                final JsonObject json = parseObject(response.body(), "order status response");
                if (!order.orderId.equals(requiredJsonString(json, "id"))) {
                    // A reply for a different order id ends this order as INVALID.
                    invalidateOrder(order, "paypal_order_id_mismatch");
                    continue;
                }
                final String paypalStatus = optionalJsonString(json, "status");
                if ("APPROVED".equals(paypalStatus)) {
                    captureOrder(order, token);
                } else if ("COMPLETED".equals(paypalStatus)) {
                    verifyAndPrepareCredit(order, json);
                } else if (Instant.ofEpochMilli(order.createdAt).plus(ORDER_LIFETIME).isBefore(Instant.now())) {
                    updateStatus(order.orderId, OrderStatus.EXPIRED, false);
                    logTransaction(order, "EXPIRED", "payment_not_completed_before_timeout");
                }
            } catch (Exception e) {
                ZenvazaEconomyMod.LOGGER.error("PayPal poll failed for order {}: {}", order.orderId, e.getMessage());
            }
        }
    }

    /**
     * Any failure only logs and returns. The order stays PENDING, so the next poll looks it up
     * again and retries.
     */
    private static void captureOrder(final PendingOrder order, final String token) {
        try {
            final HttpRequest request = requestBuilder(baseUrl() + "/v2/checkout/orders/" + order.orderId + "/capture")
                    .header("Authorization", "Bearer " + token)
                    .header("Content-Type", "application/json")
                    .header("PayPal-Request-Id", "zenvaza-capture-" + order.orderId)
                    .POST(HttpRequest.BodyPublishers.ofString("{}"))
                    .build();
            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (!isSuccessful(response.statusCode())) {
                logHttpFailure("capture_order", response);
                return;
            }
            final JsonObject json = parseObject(response.body(), "capture response");
            if (!order.orderId.equals(requiredJsonString(json, "id"))) {
                invalidateOrder(order, "capture_order_id_mismatch");
                return;
            }
            // A capture that is not yet COMPLETED leaves the order PENDING. A later poll sees
            // COMPLETED and credits through verifyAndPrepareCredit.
            if ("COMPLETED".equals(optionalJsonString(json, "status"))) {
                verifyAndPrepareCredit(order, json);
            }
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("PayPal capture failed for order {}: {}", order.orderId, e.getMessage());
        }
    }

    /**
     * Any binding or extraction error ends the order as INVALID with the reason in the transaction
     * log. Only a match on both amount and currency goes on to the credit.
     */
    private static void verifyAndPrepareCredit(final PendingOrder order, final JsonObject paypalResponse) {
        final CapturedAmount captured;
        try {
            // La reponse doit porter le reference_id et le custom_id de cette commande.
            verifyOrderBinding(order, paypalResponse);
            captured = extractCompletedCapture(paypalResponse);
        } catch (Exception e) {
            invalidateOrder(order, "invalid_capture_details:" + e.getMessage());
            return;
        }

        // compareTo ignores scale, and the currency is compared case-insensitively. For a stored
        // price "5.00" USD, completed captures of 3.00 and 2.00 USD sum to 5.00 and match, while
        // 4.99 USD or 5.00 EUR invalidates the order.
        final BigDecimal expectedAmount = new BigDecimal(order.price).setScale(2, RoundingMode.UNNECESSARY);
        final boolean amountAndCurrencyMatch = expectedAmount.compareTo(captured.amount()) == 0
                && order.currency.equalsIgnoreCase(captured.currency());
        if (!amountAndCurrencyMatch) {
            invalidateOrder(order, "amount_or_currency_mismatch,expected="
                    + expectedAmount + " " + order.currency + ",captured="
                    + captured.amount() + " " + captured.currency());
            return;
        }

        // The credit itself runs on the Minecraft server thread, not on the worker thread.
        scheduleCredit(order.orderId);
    }

    /**
     * At least one purchase unit must carry both this order's requestId as reference_id and the
     * player's UUID as custom_id; otherwise the response is rejected.
     */
    private static void verifyOrderBinding(final PendingOrder order, final JsonObject response) {
        final JsonArray units = response.has("purchase_units") && response.get("purchase_units").isJsonArray()
                ? response.getAsJsonArray("purchase_units") : null;
        if (units == null || units.isEmpty()) {
            throw new IllegalArgumentException("missing_purchase_units");
        }
        boolean matched = false;
        for (var element : units) {
            if (element.isJsonObject()) {
                final JsonObject unit = element.getAsJsonObject();
                if (order.requestId.equals(optionalJsonString(unit, "reference_id"))
                        && order.playerUuid.equals(optionalJsonString(unit, "custom_id"))) {
                    matched = true;
                    break;
                }
            }
        }
        if (!matched) {
            throw new IllegalArgumentException("order_binding_mismatch");
        }
    }

    /**
     * Adds up every COMPLETED capture across all purchase units and skips any other capture
     * status. A completed capture with no amount, a non-positive value, or a currency that differs
     * from an earlier capture throws.
     */
    private static CapturedAmount extractCompletedCapture(final JsonObject response) {
        final JsonArray units = response.has("purchase_units") && response.get("purchase_units").isJsonArray()
                ? response.getAsJsonArray("purchase_units") : null;
        if (units == null || units.isEmpty()) {
            throw new IllegalArgumentException("missing_purchase_units");
        }

        BigDecimal captured = BigDecimal.ZERO;
        String currency = null;
        int completedCaptures = 0;
        for (var element : units) {
            if (!element.isJsonObject()) {
                continue;
            }
            final JsonObject unit = element.getAsJsonObject();
            if (!unit.has("payments") || !unit.get("payments").isJsonObject()) {
                continue;
            }
            final JsonObject payments = unit.getAsJsonObject("payments");
            if (!payments.has("captures") || !payments.get("captures").isJsonArray()) {
                continue;
            }
            for (var captureElement : payments.getAsJsonArray("captures")) {
                if (!captureElement.isJsonObject()) {
                    continue;
                }
                final JsonObject capture = captureElement.getAsJsonObject();
                if (!"COMPLETED".equals(optionalJsonString(capture, "status"))) {
                    continue;
                }
                final JsonObject amountObject = capture.has("amount") && capture.get("amount").isJsonObject()
                        ? capture.getAsJsonObject("amount") : null;
                if (amountObject == null) {
                    throw new IllegalArgumentException("missing_capture_amount");
                }
                final String captureCurrency = requiredJsonString(amountObject, "currency_code").toUpperCase(Locale.ROOT);
                // A non-numeric value makes the BigDecimal constructor throw, which the caller
                // treats as invalid capture details.
                final BigDecimal captureAmount = new BigDecimal(requiredJsonString(amountObject, "value"));
                if (captureAmount.signum() <= 0) {
                    throw new IllegalArgumentException("non_positive_capture");
                }
                if (currency != null && !currency.equals(captureCurrency)) {
                    throw new IllegalArgumentException("multiple_capture_currencies");
                }
                currency = captureCurrency;
                captured = captured.add(captureAmount);
                completedCaptures++;
            }
        }
        if (completedCaptures == 0 || currency == null) {
            throw new IllegalArgumentException("no_completed_capture");
        }
        // UNNECESSARY throws if the sum has more than two decimals, for example 1.005. That too
        // ends the order as INVALID.
        return new CapturedAmount(captured.setScale(2, RoundingMode.UNNECESSARY), currency);
    }

    /**
     * INVALID orders are never picked up again by the poll or cancellation snapshots.
     */
    private static void invalidateOrder(final PendingOrder order, final String reason) {
        updateStatus(order.orderId, OrderStatus.INVALID, false);
        ZenvazaEconomyMod.LOGGER.error(ZenvazaEconomyMod.actionLog("PAYPAL_PAYMENT_VERIFY", order.playerName, order.orderId, CurrencySettings.active().format(order.amount), "DENIED", reason));
        logTransaction(order, "INVALID", reason);
    }

    /**
     * Reads the server field once so a concurrent shutdown cannot null it between the check and
     * the call. add returns false when a credit task for this order is already queued.
     */
    private static void scheduleCredit(final String orderId) {
        final MinecraftServer minecraftServer = server;
        if (minecraftServer == null || !CREDIT_IN_FLIGHT.add(orderId)) {
            return;
        }
        minecraftServer.execute(() -> creditOrderOnServerThread(orderId));
    }

    /**
     * Runs on the server thread and rereads the live entry, so a status change since scheduling is
     * respected. The in-flight marker is removed in finally, so a later poll can schedule the
     * order again.
     */
    private static void creditOrderOnServerThread(final String orderId) {
        try {
            final PendingOrder order = ORDERS.get(orderId);
            if (order == null || !OrderStatus.PENDING.name().equals(order.status)) {
                return;
            }
            final UUID playerUuid;
            try {
                playerUuid = UUID.fromString(order.playerUuid);
            } catch (Exception e) {
                invalidateOrder(order, "invalid_player_uuid");
                return;
            }
            final BalanceStorage.CreditResult creditResult = BalanceStorage.creditPayPalTransaction(
                    playerUuid, order.amount, order.orderId);
            if (creditResult == BalanceStorage.CreditResult.INVALID
                    || creditResult == BalanceStorage.CreditResult.OVERFLOW) {
                invalidateOrder(order, "balance_credit_" + creditResult.name().toLowerCase(Locale.ROOT));
                return;
            }
            // The order stays PENDING, so the next poll that sees COMPLETED schedules the credit
            // again.
            if (creditResult == BalanceStorage.CreditResult.PERSISTENCE_FAILED) {
                ZenvazaEconomyMod.LOGGER.error("PayPal credit persistence failed for order {}; it will be retried.", order.orderId);
                return;
            }

            // ALREADY_CREDITED couvre une commande restée PENDING alors que le crédit était déjà appliqué.
            final ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(playerUuid);
            final boolean persistentNotification = player == null;
            synchronized (STORAGE_LOCK) {
                final PendingOrder current = ORDERS.get(orderId);
                if (current == null) {
                    return;
                }
                // Le solde crédité fait foi, quel que soit le statut courant.
                current.status = OrderStatus.CREDITED.name();
                current.creditedAt = Instant.now().toEpochMilli();
                current.notificationPending = persistentNotification;
                saveOrdersLocked();
            }

            if (player != null) {
                // The attachment is refreshed from the stored balance, not incremented, and then
                // synced to the client.
                final PlayerBalance balance = player.getData(ModAttachments.BALANCE);
                balance.setCoins(BalanceStorage.getBalance(playerUuid));
                player.setData(ModAttachments.BALANCE, balance);
                ServerPayloadHandler.syncBalance(player);
                sendCreditNotification(player, order.amount);
            }
            // The details text records whether this was a repeat of an earlier credit or whether
            // the player was offline.
            final String details = creditResult == BalanceStorage.CreditResult.ALREADY_CREDITED
                    ? "idempotent_recovery=true"
                    : (persistentNotification ? "offline_credit=true" : "offline_credit=false");
            ZenvazaEconomyMod.LOGGER.info(ZenvazaEconomyMod.actionLog("PAYPAL_CREDIT", order.playerName, order.orderId, CurrencySettings.active().format(order.amount), "SUCCESS", details));
            logTransaction(order, "CREDITED", details);
        } finally {
            CREDIT_IN_FLIGHT.remove(orderId);
        }
    }

    /**
     * The flag is cleared and saved under the lock before anything is sent, so two overlapping
     * logins cannot both collect the same notification.
     */
    public static void handlePlayerLogin(final ServerPlayer player) {
        if (player == null) {
            return;
        }
        final List<PendingOrder> toNotify = new ArrayList<>();
        synchronized (STORAGE_LOCK) {
            for (final PendingOrder order : ORDERS.values()) {
                if (order != null
                        && OrderStatus.CREDITED.name().equals(order.status)
                        && order.notificationPending
                        && player.getUUID().toString().equals(order.playerUuid)) {
                    order.notificationPending = false;
                    toNotify.add(copyOrder(order));
                }
            }
            if (!toNotify.isEmpty()) {
                saveOrdersLocked();
            }
        }
        for (final PendingOrder order : toNotify) {
            sendCreditNotification(player, order.amount);
        }
    }

    private static void sendCreditNotification(final ServerPlayer player, final int amount) {
        player.connection.send(new PayPalSuccessPayload(amount, ""));
    }

    /**
     * Hops to the server thread because the worker calls this. The player is looked up when the
     * task runs, and a player who is offline by then gets nothing because the message is not
     * queued.
     */
    private static void sendMessage(final UUID playerUuid, final Component message) {
        final MinecraftServer minecraftServer = server;
        if (minecraftServer == null) {
            return;
        }
        minecraftServer.execute(() -> {
            final ServerPlayer player = minecraftServer.getPlayerList().getPlayer(playerUuid);
            if (player != null) {
                player.sendSystemMessage(message);
            }
        });
    }

    /**
     * If the player has logged off, the link is dropped. The order itself stays stored and keeps
     * being polled until it expires.
     */
    private static void sendApprovalUrl(final UUID playerUuid, final String approveUrl) {
        final MinecraftServer minecraftServer = server;
        if (minecraftServer == null) {
            return;
        }
        minecraftServer.execute(() -> {
            final ServerPlayer player = minecraftServer.getPlayerList().getPlayer(playerUuid);
            if (player != null) {
                player.sendSystemMessage(Component.translatable("message.zenvaza_economy.paypal.started"));
                player.connection.send(new PayPalUrlPayload(approveUrl));
            }
        });
    }

    /**
     * Each request gets a 20-second timeout on top of the client's 10-second connect timeout.
     */
    private static HttpRequest.Builder requestBuilder(final String url) {
        return HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("User-Agent", "ZenvazaEconomy/1.0");
    }

    /**
     * Any 2xx status counts as success.
     */
    private static boolean isSuccessful(final int status) {
        return status >= 200 && status < 300;
    }

    /**
     * Throttling and server errors are logged as warnings and all other failures as errors. The
     * returned PayPalErrorSummary text lets callers put it in their own logs.
     */
    private static String logHttpFailure(final String operation, final HttpResponse<String> response) {
        final String debugId = response.headers().firstValue("paypal-debug-id").orElse("-");
        final String error = PayPalErrorSummary.of(response.body());
        final String message = "PayPal {} failed: HTTP {} debug_id={} {}";
        if (PayPalPollPolicy.isThrottled(response.statusCode()) || PayPalPollPolicy.isServerError(response.statusCode())) {
            ZenvazaEconomyMod.LOGGER.warn(message, operation, response.statusCode(), debugId, error);
        } else {
            ZenvazaEconomyMod.LOGGER.error(message, operation, response.statusCode(), debugId, error);
        }
        return error;
    }

    /**
     * A null body is parsed as an empty string. Malformed JSON makes JsonParser throw, and valid
     * JSON that is not an object throws IllegalArgumentException.
     */
    private static JsonObject parseObject(final String json, final String description) {
        final JsonElement element = JsonParser.parseString(json == null ? "" : json);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException(description + " is not a JSON object");
        }
        return element.getAsJsonObject();
    }

    /**
     * A blank value is treated the same as a missing field.
     */
    private static String requiredJsonString(final JsonObject object, final String field) {
        final String value = optionalJsonString(object, field);
        if (value.isBlank()) {
            throw new IllegalArgumentException("Missing PayPal field: " + field);
        }
        return value;
    }

    /**
     * Returns "" for a missing field, a JSON null, or a value whose getAsString throws, such as an
     * object. A number is returned as its text, so 5 gives "5".
     */
    private static String optionalJsonString(final JsonObject object, final String field) {
        try {
            return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the href of the first link whose rel is "approve", or "" when there is none, which
     * isTrustedPayPalUrl then rejects.
     */
    private static String findApproveUrl(final JsonObject order) {
        if (!order.has("links") || !order.get("links").isJsonArray()) {
            return "";
        }
        for (var element : order.getAsJsonArray("links")) {
            if (element.isJsonObject()) {
                final JsonObject link = element.getAsJsonObject();
                if ("approve".equals(optionalJsonString(link, "rel"))) {
                    return optionalJsonString(link, "href");
                }
            }
        }
        return "";
    }

    /**
     * Accepts only https with the exact host in the check or a subdomain of it. A host that merely
     * ends with the same letters, without the dot boundary, is rejected, and a malformed string
     * makes URI.create throw, which gives false.
     */
    private static boolean isTrustedPayPalUrl(final String value) {
        try {
            final URI uri = URI.create(value);
            final String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && host != null
                    && (host.equalsIgnoreCase("paypal.com") || host.toLowerCase(Locale.ROOT).endsWith(".paypal.com"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Also overwrites notificationPending with the given value. Returns the result of the save,
     * and the in-memory change is kept even if the write fails.
     */
    private static boolean updateStatus(final String orderId, final OrderStatus status, final boolean notificationPending) {
        synchronized (STORAGE_LOCK) {
            final PendingOrder order = ORDERS.get(orderId);
            if (order == null) {
                return false;
            }
            order.status = status.name();
            order.notificationPending = notificationPending;
            return saveOrdersLocked();
        }
    }

    /**
     * The copies are taken under the lock, so callers can read them and make network calls without
     * holding STORAGE_LOCK.
     */
    private static List<PendingOrder> snapshotOrders(final OrderStatus status) {
        final List<PendingOrder> result = new ArrayList<>();
        synchronized (STORAGE_LOCK) {
            for (final PendingOrder order : ORDERS.values()) {
                if (order != null && status.name().equals(order.status)) {
                    result.add(copyOrder(order));
                }
            }
        }
        return result;
    }

    /**
     * A field-by-field shallow copy, which is enough because every field is a primitive or an
     * immutable String. A field added to PendingOrder must also be added here.
     */
    private static PendingOrder copyOrder(final PendingOrder source) {
        final PendingOrder copy = new PendingOrder();
        copy.orderId = source.orderId;
        copy.requestId = source.requestId;
        copy.playerUuid = source.playerUuid;
        copy.playerName = source.playerName;
        copy.amount = source.amount;
        copy.price = source.price;
        copy.currency = source.currency;
        copy.createdAt = source.createdAt;
        copy.status = source.status;
        copy.creditedAt = source.creditedAt;
        copy.notificationPending = source.notificationPending;
        return copy;
    }

    /**
     * Clears the map first and skips invalid entries one by one. An I/O or parse error is logged,
     * and only the orders loaded before the error remain. Requires gson, which init creates
     * beforehand.
     */
    private static void loadOrders() {
        synchronized (STORAGE_LOCK) {
            ORDERS.clear();
            if (!Files.exists(ORDERS_FILE)) {
                return;
            }
            try {
                final JsonObject file = parseObject(Files.readString(ORDERS_FILE, StandardCharsets.UTF_8), "paypal_orders.json");
                if (!file.has("orders") || !file.get("orders").isJsonArray()) {
                    return;
                }
                for (var element : file.getAsJsonArray("orders")) {
                    final PendingOrder order = gson.fromJson(element, PendingOrder.class);
                    if (isValidStoredOrder(order)) {
                        ORDERS.put(order.orderId, order);
                    } else {
                        ZenvazaEconomyMod.LOGGER.warn("Ignored an invalid persisted PayPal order.");
                    }
                }
            } catch (Exception e) {
                ZenvazaEconomyMod.LOGGER.error("Failed to load paypal_orders.json; pending orders cannot be recovered.", e);
            }
        }
    }

    /**
     * normalizeCurrency is used only as a check here and the stored text is not replaced. A stored
     * "usd" therefore passes and stays "usd", which still matches because verifyAndPrepareCredit
     * compares currencies case-insensitively.
     */
    private static boolean isValidStoredOrder(final PendingOrder order) {
        if (order == null
                || order.orderId == null || order.orderId.isBlank() || order.orderId.length() > 128
                || order.requestId == null
                || order.playerUuid == null
                || order.playerName == null || order.playerName.length() > 64
                || order.status == null || order.price == null || order.currency == null
                || order.amount <= 0 || order.amount > 100_000_000 || order.createdAt <= 0) {
            return false;
        }
        try {
            UUID.fromString(order.playerUuid);
            UUID.fromString(order.requestId);
            // Rejects a stored price with more than two decimals, the same rule the amount check
            // in verifyAndPrepareCredit relies on.
            new BigDecimal(order.price).setScale(2, RoundingMode.UNNECESSARY);
            normalizeCurrency(order.currency);
            OrderStatus.valueOf(order.status);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void saveOrders() {
        synchronized (STORAGE_LOCK) {
            saveOrdersLocked();
        }
    }

    /**
     * The caller must hold STORAGE_LOCK. The whole map is written on every change, and values are
     * copied into a list first so Gson serialises a fixed sequence. Returns false instead of
     * throwing.
     */
    private static boolean saveOrdersLocked() {
        try {
            final JsonObject file = new JsonObject();
            file.addProperty("schemaVersion", 1);
            file.add("orders", gson.toJsonTree(new ArrayList<>(ORDERS.values())));
            AtomicFileWriter.writeString(ORDERS_FILE, gson.toJson(file), StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("Failed to persist PayPal orders", e);
            return false;
        }
    }

    /**
     * PENDING orders are always kept. Any other order, CANCEL_REQUESTED included, is removed once
     * the later of creditedAt and createdAt is older than 90 days and no notification is waiting.
     * An order credited 100 days ago is dropped, unless its owner has not yet been told.
     */
    private static void cleanupHistory() {
        final long cutoff = Instant.now().minus(HISTORY_RETENTION_DAYS, ChronoUnit.DAYS).toEpochMilli();
        synchronized (STORAGE_LOCK) {
            if (ORDERS.values().removeIf(order -> order != null
                    && !OrderStatus.PENDING.name().equals(order.status)
                    && Math.max(order.creditedAt, order.createdAt) < cutoff
                    && !order.notificationPending)) {
                // The file is rewritten only when something was actually removed.
                saveOrdersLocked();
            }
        }
    }

    /**
     * Appends one line per outcome. The lock keeps lines written from different threads in this
     * process from interleaving, and errors are logged and swallowed so a logging failure never
     * undoes a status change already saved.
     */
    private static void logTransaction(final PendingOrder order, final String result, final String details) {
        try {
            final String safeDetails = details == null ? "-" : details.replace('\n', '_').replace('\r', '_');
            final String entry = String.format(Locale.ROOT,
                    "[%s] RESULT=%s PLAYER=%s UUID=%s AMOUNT=%d PRICE=%s CURRENCY=%s ORDER=%s DETAILS=%s%n",
                    Instant.now(), result, sanitizeLogField(order.playerName), order.playerUuid,
                    order.amount, order.price, order.currency, order.orderId, sanitizeLogField(safeDetails));
            synchronized (TRANSACTION_LOG_LOCK) {
                Files.writeString(transactionLog, entry, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception e) {
            ZenvazaEconomyMod.LOGGER.error("Failed to append PayPal transaction log", e);
        }
    }

    /** Keeps the log line parseable even if a field contains whitespace or line breaks. */
    private static String sanitizeLogField(final String value) {
        // Each run of whitespace becomes one underscore, so "a b\tc" becomes "a_b_c", and null
        // becomes "-".
        return value == null ? "-" : value.replaceAll("[\\r\\n\\t ]+", "_");
    }
}
