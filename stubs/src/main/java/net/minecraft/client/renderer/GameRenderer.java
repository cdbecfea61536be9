// Stand-in for Minecraft's GameRenderer: the post effect (e.g. menu blur) that screens shut down; nothing is rendered here, so there is none to stop.
package net.minecraft.client.renderer;

public class GameRenderer {
    public void shutdownEffect() { }
}
