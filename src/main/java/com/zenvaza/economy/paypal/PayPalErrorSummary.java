package com.zenvaza.economy.paypal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Turns a raw PayPal error response body into a short, log-safe diagnostic
 * string.
 *
 * <p>When the body is a JSON object, the fields {@code name}, {@code error},
 * {@code message}, {@code error_description} and at most a few
 * {@code details[]} entries ({@code field}, {@code location}, {@code issue},
 * {@code description}) are extracted. Values are sanitized: line breaks, tabs
 * and {@code §} become single spaces, other control characters are dropped,
 * and the result is capped. Unparseable bodies degrade to a generic size note
 * rather than echoing their content.
 */
public final class PayPalErrorSummary {

    /** Hard cap on the produced diagnostic, in characters. */
    public static final int MAX_LENGTH = 300;

    /** Bodies longer than this many characters are not parsed. */
    public static final int MAX_BODY_LENGTH = 16 * 1024;

    /**
     * MAX_FIELD_LENGTH caps each extracted value before joining, and MAX_LENGTH then caps the
     * joined text. Each cap appends "...", so a result can end 3 chars past its cap.
     */
    private static final int MAX_DETAILS = 3;
    private static final int MAX_FIELD_LENGTH = 120;

    private PayPalErrorSummary() {
    }

    /**
     * Builds the diagnostic for a PayPal JSON error body.
     *
     * @param body the raw HTTP response body (may be null or blank)
     * @return a short, control-character-free description
     */
    public static String of(String body) {
        if (body == null || body.isBlank()) {
            return "-";
        }
        // This check runs before parsing, so an oversized body never reaches the JSON parser. Only
        // its length is reported, never its content.
        if (body.length() > MAX_BODY_LENGTH) {
            return "corps trop volumineux (" + body.length() + " octets)";
        }

        JsonObject json;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            // Arrays and bare primitives are valid JSON but carry no named fields, so they get the
            // same note as malformed text.
            if (!parsed.isJsonObject()) {
                return "corps non analysable (" + body.length() + " octets)";
            }
            json = parsed.getAsJsonObject();
        } catch (Exception e) {
            return "corps non analysable (" + body.length() + " octets)";
        }

        StringBuilder summary = new StringBuilder();
        // Fields join in this order with " / ". For example,
        // {"name":"INVALID_REQUEST","message":"Bad"} yields "INVALID_REQUEST / Bad".
        appendSeparator(summary, text(json, "name"));
        appendSeparator(summary, text(json, "error"));
        appendSeparator(summary, text(json, "message"));
        appendSeparator(summary, text(json, "error_description"));
        appendSeparator(summary, details(json));

        if (summary.length() == 0) {
            return "corps sans detail exploitable (" + body.length() + " octets)";
        }
        return truncate(sanitize(summary.toString()));
    }

    /** Summarizes the {@code details[]} array: up to {@link #MAX_DETAILS} entries. */
    private static String details(JsonObject json) {
        JsonElement element = json.get("details");
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        JsonArray details = element.getAsJsonArray();

        StringBuilder out = new StringBuilder();
        int kept = 0;
        for (JsonElement item : details) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonObject detail = item.getAsJsonObject();
            StringBuilder entry = new StringBuilder();
            appendSeparator(entry, labeled(detail, "field"));
            appendSeparator(entry, labeled(detail, "location"));
            appendSeparator(entry, labeled(detail, "issue"));
            appendSeparator(entry, labeled(detail, "description"));
            if (entry.length() == 0) {
                continue;
            }
            if (kept > 0) {
                out.append(" ; ");
            }
            out.append(entry);
            kept++;
            if (kept >= MAX_DETAILS) {
                break;
            }
        }
        if (kept == 0) {
            return null;
        }
        // The remainder counts every array item, including skipped non-objects. For example, 5
        // items with 3 kept adds " (+ 2 autres)".
        String more = details.size() > kept ? " (+ " + (details.size() - kept) + " autres)" : "";
        return "details: " + out + more;
    }

    private static String labeled(JsonObject detail, String key) {
        String value = text(detail, key);
        return value == null ? null : key + "=" + value;
    }

    /** Reads a non-boolean primitive value, sanitized and bounded; null when absent or empty. */
    private static String text(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // JSON null is not a primitive, so it is dropped here. Numbers pass and are read back as
        // their text.
        if (element == null || !element.isJsonPrimitive() || element.getAsJsonPrimitive().isBoolean()) {
            return null;
        }
        String value = sanitize(element.getAsString());
        if (value.isEmpty()) {
            return null;
        }
        return value.length() > MAX_FIELD_LENGTH ? value.substring(0, MAX_FIELD_LENGTH) + "..." : value;
    }

    private static void appendSeparator(StringBuilder builder, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(" / ");
        }
        builder.append(value);
    }

    /**
     * Makes the value safe to embed in a single log line: line breaks, tabs,
     * spaces and {@code §} collapse to single spaces, other control characters
     * and DEL are dropped.
     */
    static String sanitize(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Runs of these characters collapse, so "a\n\n b" becomes "a b". A leading break adds
            // nothing because out is still empty, and trim removes a trailing space. § starts a
            // Minecraft formatting code, so it is neutralized as well.
            if (c == '\n' || c == '\r' || c == '\t' || c == ' ' || c == '§') {
                if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                    out.append(' ');
                }
                continue;
            }
            if (c < 0x20 || c == 0x7F) {
                continue; // Drop other C0 controls and DEL.
            }
            out.append(c);
        }
        return out.toString().trim();
    }

    static String truncate(String value) {
        if (value.length() <= MAX_LENGTH) {
            return value;
        }
        return value.substring(0, MAX_LENGTH) + "...";
    }
}
