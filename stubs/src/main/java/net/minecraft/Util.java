// Stand-in for Minecraft's Util: only the platform hook that opens links, which here prints them.
package net.minecraft;

import java.net.URI;

public final class Util {
    private Util() {}

    public static OS getPlatform() { return OS.UNKNOWN; }

    public enum OS {
        UNKNOWN;

        public void openUri(URI uri) { System.out.println("[browser] " + uri); }
    }
}
