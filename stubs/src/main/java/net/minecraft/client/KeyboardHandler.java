// Stand-in for Minecraft's KeyboardHandler: a clipboard that prints what is copied.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }

    public String getClipboard() { return clipboard; }
}
