// Stand-in for PayPal's REST API (OAuth token, create, get and capture order) that answers unpaid: nobody can approve an order here.
package standin.paypal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 that keeps real state: the tokens it issued and the orders
 * created through it. Orders stay CREATED: nothing here approves one, so capture is refused.
 * Each request is printed as one
 * {@code [paypal] METHOD PATH -> STATUS} line.
 */
public final class PayPalStandIn {

    private static final long TOKEN_LIFETIME_SECONDS = 32_400;
    private static final Pattern ORDER_PATH = Pattern.compile("/v2/checkout/orders/([A-Z0-9]+)(/capture)?");
    private static final String ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final int requestedPort;
    private final String clientId;
    private final String clientSecret;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Instant> tokens = new HashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Map<String, String> orderByRequestId = new HashMap<>();
    private volatile HttpServer server;

    /** @param port the port to bind on 127.0.0.1, 0 for a free one (see {@link #port()}) */
    public PayPalStandIn(final int port, final String clientId, final String clientSecret) {
        this.requestedPort = port;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Binds and starts serving. */
    public PayPalStandIn start() {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        final HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        created.createContext("/", this::handle);
        created.start();
        server = created;
        return this;
    }

    /** The bound port; valid after {@link #start()}. */
    public int port() {
        final HttpServer current = server;
        if (current == null) {
            throw new IllegalStateException("not started");
        }
        return current.getAddress().getPort();
    }

    /** The value for ZENVAZA_PAYPAL_API_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Not synchronized: HttpServer.stop waits for the dispatcher, which may be waiting for the lock. */
    public void stop() {
        final HttpServer current = server;
        server = null;
        if (current != null) {
            current.stop(0);
        }
    }

    /**
     * Hands a stored order to the caller under the server's lock, or null when it is unknown. Not
     * reachable over HTTP; the stand-in itself never approves an order.
     */
    public synchronized <T> T withOrder(final String orderId, final Function<JsonObject, T> use) {
        final JsonObject order = orders.get(orderId);
        return order == null ? null : use.apply(order);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final Reply reply;
            synchronized (this) {
                reply = route(exchange, body);
            }
            System.out.println("[paypal] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + reply.status());
            final byte[] bytes = reply.json().toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("paypal-debug-id", randomId(13).toLowerCase(Locale.ROOT));
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private record Reply(int status, JsonObject json) {
    }

    private Reply route(final HttpExchange exchange, final String body) {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/v1/oauth2/token")) {
            return method.equals("POST") ? token(auth, body) : notFound();
        }
        if (!path.startsWith("/v2/checkout/orders")) {
            return notFound();
        }
        if (!validBearer(auth)) {
            return new Reply(401, oauthError("invalid_token", "The access token is invalid or has expired"));
        }
        if (path.equals("/v2/checkout/orders") && method.equals("POST")) {
            return createOrder(exchange.getRequestHeaders().getFirst("PayPal-Request-Id"), body);
        }
        final Matcher m = ORDER_PATH.matcher(path);
        if (!m.matches()) {
            return notFound();
        }
        final JsonObject order = orders.get(m.group(1));
        if (m.group(2) == null && method.equals("GET")) {
            return order == null ? orderNotFound(m.group(1)) : new Reply(200, order.deepCopy());
        }
        if (m.group(2) != null && method.equals("POST")) {
            return order == null ? orderNotFound(m.group(1)) : capture(order);
        }
        return notFound();
    }

    private Reply token(final String auth, final String body) {
        final String expected = "Basic " + Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            return new Reply(401, oauthError("invalid_client", "Client Authentication failed"));
        }
        // Only this exact body, after trimming, is accepted, so extra form fields or a differently
        // encoded body get 400 here, whereas PayPal parses the form fields and does not need the
        // body to match this text exactly.
        if (!body.trim().equals("grant_type=client_credentials")) {
            return new Reply(400, oauthError("unsupported_grant_type", "Grant Type is NULL or not supported"));
        }
        final String token = "A21AA" + randomId(40);
        tokens.put(token, Instant.now().plusSeconds(TOKEN_LIFETIME_SECONDS));
        final JsonObject json = new JsonObject();
        json.addProperty("scope", "https://uri.paypal.com/services/payments/payment");
        json.addProperty("access_token", token);
        json.addProperty("token_type", "Bearer");
        json.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        return new Reply(200, json);
    }

    private boolean validBearer(final String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) {
            return false;
        }
        final Instant expiry = tokens.get(auth.substring("Bearer ".length()));
        return expiry != null && Instant.now().isBefore(expiry);
    }

    private Reply createOrder(final String requestId, final String body) {
        if (requestId != null && orderByRequestId.containsKey(requestId)) {
            return new Reply(200, orders.get(orderByRequestId.get(requestId)).deepCopy());
        }
        final JsonObject request;
        try {
            final JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException();
            }
            request = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return new Reply(400, error("INVALID_REQUEST", "Request is not well-formed, syntactically incorrect, or violates schema.",
                    "", "MALFORMED_REQUEST_JSON", "The request JSON is not well formed."));
        }
        final String intent = request.has("intent") && request.get("intent").isJsonPrimitive() ? request.get("intent").getAsString() : "";
        if (!intent.equals("CAPTURE")) {
            return invalid("/intent", "INVALID_PARAMETER_VALUE", "The value of a field is invalid.");
        }
        if (!request.has("purchase_units") || !request.get("purchase_units").isJsonArray()
                || request.getAsJsonArray("purchase_units").isEmpty()) {
            return invalid("/purchase_units", "MISSING_REQUIRED_PARAMETER", "A required field / parameter is missing.");
        }
        final JsonArray units = request.getAsJsonArray("purchase_units").deepCopy();
        for (int i = 0; i < units.size(); i++) {
            final String field = "/purchase_units/" + i + "/amount";
            if (!units.get(i).isJsonObject() || !units.get(i).getAsJsonObject().has("amount")
                    || !units.get(i).getAsJsonObject().get("amount").isJsonObject()) {
                return invalid(field, "MISSING_REQUIRED_PARAMETER", "A required field / parameter is missing.");
            }
            final JsonObject unit = units.get(i).getAsJsonObject();
            final JsonObject amount = unit.getAsJsonObject("amount");
            // The checks stop at a three-letter code and a positive value with at most two
            // decimals, for any currency; PayPal also rejects currencies it does not support,
            // rejects decimals in currencies such as JPY, and checks amount breakdowns against
            // items, none of which happens here.
            try {
                if (!amount.get("currency_code").getAsString().matches("[A-Z]{3}")) {
                    throw new IllegalArgumentException();
                }
                final BigDecimal value = new BigDecimal(amount.get("value").getAsString());
                if (value.signum() <= 0 || value.scale() > 2) {
                    throw new IllegalArgumentException();
                }
            } catch (RuntimeException e) {
                return invalid(field, "INVALID_PARAMETER_VALUE", "The value of a field is invalid.");
            }
        }
        final String id = randomId(17);
        final JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("intent", intent);
        order.addProperty("status", "CREATED");
        order.add("purchase_units", units);
        order.addProperty("create_time", Instant.now().toString());
        final JsonArray links = new JsonArray();
        // The approve link points at PayPal's sandbox, which has no record of this order, so
        // following it never changes the order held here; on PayPal, a payer approving through
        // this link is what moves an order to APPROVED.
        links.add(link("https://www.sandbox.paypal.com/checkoutnow?token=" + id, "approve", "GET"));
        order.add("links", links);
        orders.put(id, order);
        if (requestId != null) {
            orderByRequestId.put(requestId, id);
        }
        // The full stored order is returned whatever Prefer header the request sends; PayPal
        // answers a create with only id, status and links unless the request asks for the full
        // representation.
        return new Reply(201, order.deepCopy());
    }

    private Reply capture(final JsonObject order) {
        final String status = order.get("status").getAsString();
        if (status.equals("COMPLETED")) {
            return unprocessable("ORDER_ALREADY_CAPTURED", "Order already captured.If 'intent=CAPTURE' only one capture per order is allowed.");
        }
        if (!status.equals("APPROVED")) {
            return unprocessable("ORDER_NOT_APPROVED", "Payer has not yet approved the Order for payment.");
        }
        final String now = Instant.now().toString();
        for (final JsonElement element : order.getAsJsonArray("purchase_units")) {
            final JsonObject unit = element.getAsJsonObject();
            // Each capture record holds only id, status, amount, final_capture and create_time;
            // PayPal's captures carry further fields, such as the seller receivable breakdown, so
            // code that reads them would find those fields missing here.
            final JsonObject capture = new JsonObject();
            capture.addProperty("id", randomId(17));
            capture.addProperty("status", "COMPLETED");
            capture.add("amount", unit.getAsJsonObject("amount").deepCopy());
            capture.addProperty("final_capture", true);
            capture.addProperty("create_time", now);
            final JsonArray captures = new JsonArray();
            captures.add(capture);
            final JsonObject payments = new JsonObject();
            payments.add("captures", captures);
            unit.add("payments", payments);
        }
        order.addProperty("status", "COMPLETED");
        order.addProperty("update_time", now);
        return new Reply(201, order.deepCopy());
    }

    private Reply orderNotFound(final String id) {
        return new Reply(404, error("RESOURCE_NOT_FOUND", "The specified resource does not exist.",
                "path", "INVALID_RESOURCE_ID", "Specified resource ID does not exist. Please check the resource ID and try again."));
    }

    private Reply notFound() {
        final JsonObject json = new JsonObject();
        json.addProperty("name", "NOT_FOUND");
        json.addProperty("message", "The requested resource was not found.");
        return new Reply(404, json);
    }

    private Reply invalid(final String field, final String issue, final String description) {
        final JsonObject json = error("INVALID_REQUEST", "Request is not well-formed, syntactically incorrect, or violates schema.",
                "body", issue, description);
        json.getAsJsonArray("details").get(0).getAsJsonObject().addProperty("field", field);
        return new Reply(400, json);
    }

    private Reply unprocessable(final String issue, final String description) {
        return new Reply(422, error("UNPROCESSABLE_ENTITY",
                "The requested action could not be performed, semantically incorrect, or failed business validation.",
                "", issue, description));
    }

    private static JsonObject error(final String name, final String message, final String location,
                                    final String issue, final String description) {
        final JsonObject detail = new JsonObject();
        if (!location.isEmpty()) {
            detail.addProperty("location", location);
        }
        detail.addProperty("issue", issue);
        detail.addProperty("description", description);
        final JsonArray details = new JsonArray();
        details.add(detail);
        final JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.add("details", details);
        json.addProperty("message", message);
        return json;
    }

    private static JsonObject oauthError(final String error, final String description) {
        final JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        return json;
    }

    private static JsonObject link(final String href, final String rel, final String method) {
        final JsonObject json = new JsonObject();
        json.addProperty("href", href);
        json.addProperty("rel", rel);
        json.addProperty("method", method);
        return json;
    }

    private String randomId(final int length) {
        final StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(ALPHANUM.charAt(random.nextInt(ALPHANUM.length())));
        }
        return out.toString();
    }

    /** Args: PORT CLIENT_ID CLIENT_SECRET (PORT 0 picks a free port, printed on start). */
    public static void main(final String[] args) {
        if (args.length != 3) {
            System.err.println("usage: PayPalStandIn PORT CLIENT_ID CLIENT_SECRET");
            System.exit(2);
        }
        final PayPalStandIn standIn = new PayPalStandIn(Integer.parseInt(args[0]), args[1], args[2]).start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("PayPal stand-in listening on " + standIn.baseUrl());
    }
}
