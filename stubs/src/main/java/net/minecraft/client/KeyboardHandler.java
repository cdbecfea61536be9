// Stand-in for Minecraft's KeyboardHandler: a clipboard that prints what is copied.
package net.minecraft.client;

public class KeyboardHandler {
    public void setClipboard(String text) {
        System.out.println("[clipboard] " + text);
    }
}
