// Stand-in for Minecraft's client: open screen, local player, connection, clipboard, options and a task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ScreenConsole;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static Minecraft instance;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public Screen screen;
    public Player player;
    public ClientPacketListener connection;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Font font = new Font();
    /** Scaled GUI size every screen is initialised with: a 1920x1080 window at GUI scale 2, where every mod layout fits. */
    public int guiWidth = 960, guiHeight = 540;

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance != null ? instance : new Minecraft(); }

    public ClientPacketListener getConnection() { return connection; }

    /** The old screen is told it was removed, then the new one is laid out at the GUI size; the change is printed. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) next.init(this, guiWidth, guiHeight);
        if (old != null || next != null) System.out.println(ScreenConsole.status(this));
    }

    /** Queues work for the client main thread; the host drains it each tick with runTasks. */
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
