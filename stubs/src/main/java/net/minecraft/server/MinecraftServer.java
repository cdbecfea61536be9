// Stand-in for Minecraft's MinecraftServer: players, levels, commands, the world folder and the main-thread task queue.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The host constructs it on its main thread, then each tick calls
 * tickServer(): the tick counter and level time advance and every queued task runs.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger("MinecraftServer");
    private final Path worldRoot;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private volatile int tickCount;

    /** worldRoot is the world folder (the host uses "world" under its working folder). */
    public MinecraftServer(Path worldRoot) {
        this.worldRoot = worldRoot;
        levels.put(Level.OVERWORLD, new ServerLevel(this));
    }

    public Path getWorldPath(LevelResource resource) {
        return ".".equals(resource.id()) ? worldRoot : worldRoot.resolve(resource.id());
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameRules getGameRules() { return gameRules; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public int getTickCount() { return tickCount; }

    public int getProfilePermissions(GameProfile profile) { return playerList.getOpLevel(profile); }

    /** The server console as a command source: level 4, at the overworld origin, feedback printed as [console]. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    /** Console output. */
    public void sendSystemMessage(Component message) { System.out.println("[console] " + message.getString()); }

    // ---- main thread and task queue ----
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs now when called on the server thread, otherwise queues the task for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Always queues; the task runs when the main thread next drains the queue. */
    public void tell(TickTask task) { tasks.add(task); }

    /** Runs every queued task on the calling (main) thread, including tasks queued meanwhile; returns how many ran. */
    public int runAllTasks() {
        int ran = 0;
        for (Runnable task; (task = tasks.poll()) != null; ran++) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the server thread", e);
            }
        }
        return ran;
    }

    /** One server tick: advances the tick counter and level time, then drains the task queue. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tickTime();
        runAllTasks();
    }
}
