/*
 * Lists the keys of the outermost SNBT compound or list without parsing values. One character pass
 * tracks bracket depth and skips comments and quoted strings. A bare or quoted word at depth 1 is
 * kept only when a colon follows it and it passes isValidRankId. Keys are deduplicated and
 * returned sorted ignoring case, and blank input gives an empty list.
 */
package com.zenvaza.economy.util;

import java.util.LinkedHashSet;
import java.util.List;

public final class SnbtTopLevelKeyScanner {
    private SnbtTopLevelKeyScanner() {
    }

    public static List<String> extract(String content) {
        if (content == null || content.isBlank()) {
            return List.of();
        }

        LinkedHashSet<String> keys = new LinkedHashSet<>();
        int depth = 0;
        // Set after the opening bracket, after a comma, or when a nested value closes back to
        // depth 1; cleared once a key is accepted so the value's text is not taken for a key.
        boolean expectingKey = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;
        // Zero means outside any string; otherwise it holds the quote character that will end the
        // string.
        char quote = 0;
        boolean escaped = false;

        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            // Zero past the end makes the two-character comment checks fail on the last character.
            char next = i + 1 < content.length() ? content.charAt(i + 1) : 0;

            if (inLineComment) {
                if (ch == '\n' || ch == '\r') {
                    inLineComment = false;
                }
                continue;
            }
            if (inBlockComment) {
                if (ch == '*' && next == '/') {
                    inBlockComment = false;
                    i++;
                }
                continue;
            }
            if (quote != 0) {
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == quote) {
                    quote = 0;
                }
                continue;
            }

            if (ch == '#') {
                inLineComment = true;
                continue;
            }
            if (ch == '/' && next == '/') {
                inLineComment = true;
                i++;
                continue;
            }
            if (ch == '/' && next == '*') {
                inBlockComment = true;
                i++;
                continue;
            }
            // A quote where a key is expected is read as the key itself, dropping the backslash
            // before escaped characters. Any other quote starts string skipping, so brackets
            // inside text leave depth unchanged.
            if (ch == '"' || ch == '\'') {
                if (depth == 1 && expectingKey) {
                    char keyQuote = ch;
                    StringBuilder key = new StringBuilder();
                    boolean keyEscaped = false;
                    for (i++; i < content.length(); i++) {
                        ch = content.charAt(i);
                        if (keyEscaped) {
                            key.append(ch);
                            keyEscaped = false;
                            continue;
                        }
                        if (ch == '\\') {
                            keyEscaped = true;
                            continue;
                        }
                        if (ch == keyQuote) {
                            break;
                        }
                        key.append(ch);
                    }
                    // If the key's quote never closes, i is already at the end, j lies past it and
                    // nothing is added.
                    int j = i + 1;
                    while (j < content.length() && Character.isWhitespace(content.charAt(j))) {
                        j++;
                    }
                    // On rejection expectingKey stays true and scanning resumes after the closing
                    // quote, so a later word can still match.
                    if (j < content.length() && content.charAt(j) == ':' && isValidRankId(key.toString().trim())) {
                        keys.add(key.toString().trim());
                        expectingKey = false;
                        i = j;
                    }
                } else {
                    quote = ch;
                }
                continue;
            }
            // Braces and brackets both nest, so { admin: {...}, "vip+": 1 } yields admin and vip+,
            // while keys in the inner braces sit at depth 2 and are ignored.
            if (ch == '{' || ch == '[') {
                depth++;
                if (depth == 1) {
                    expectingKey = true;
                }
                continue;
            }
            if (ch == '}' || ch == ']') {
                depth = Math.max(0, depth - 1);
                if (depth == 1) {
                    expectingKey = true;
                }
                continue;
            }
            if (depth == 1) {
                if (ch == ',') {
                    expectingKey = true;
                    continue;
                }
                if (expectingKey && !Character.isWhitespace(ch)) {
                    // Reads a bare key up to a colon or whitespace; "admin: 1" stops at the colon
                    // with key admin.
                    int start = i;
                    for (; i < content.length(); i++) {
                        ch = content.charAt(i);
                        if (ch == ':' || Character.isWhitespace(ch)) {
                            break;
                        }
                    }
                    String key = content.substring(start, i).trim();
                    // Step back so the separator search begins at the terminating character;
                    // an empty key is skipped instead to keep the scan moving forward.
                    if (i > start) {
                        i--;
                    }
                    int j = i + 1;
                    while (j < content.length() && Character.isWhitespace(content.charAt(j))) {
                        j++;
                    }
                    if (j < content.length() && content.charAt(j) == ':' && isValidRankId(key)) {
                        keys.add(key);
                        expectingKey = false;
                        i = j;
                    }
                }
            }
        }

        // Input order vip, Admin, mod comes out as Admin, mod, vip.
        return keys.stream().sorted(String::compareToIgnoreCase).toList();
    }

    private static boolean isValidRankId(String key) {
        // Accepts 1 to 128 letters, digits, underscores, dots, plus signs and hyphens.
        return key != null && key.matches("[A-Za-z0-9_.+\\-]{1,128}");
    }
}
