/*
 * Holds no members, and its private constructor prevents creating instances.
 */
package com.zenvaza.economy.client;

public final class ClientTooltipHandler {
    private ClientTooltipHandler() {
    }
}
