// Stand-in for Minecraft's GameRenderer: only the post effect (e.g. menu blur) that screens can shut down.
package net.minecraft.client.renderer;

public class GameRenderer {
    /** Name of the active post effect, or null. */
    public String postEffect;

    public void shutdownEffect() { postEffect = null; }
}
