// Stand-in for the game host (NeoForge's loader plus Minecraft's integrated or dedicated server): loads the mod, ticks, reads console lines.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import java.io.*;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;
import java.util.jar.JarFile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ScreenConsole;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.*;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.NetworkRouter;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Start: {@code java standin.GameHost [--dedicated] [--player NAME] [--with-corpse]} in the working
 * folder where config/ and world/ are written. Tests drive the same instance through boot(),
 * startServer(), run(line), tick(n) and stopServer().
 */
public final class GameHost {
    /** Extra console lines (first word → handler returning the lines to print), added by other host parts. */
    public static final Map<String, BiFunction<GameHost, String, List<String>>> LINES = new LinkedHashMap<>();
    private static GameHost instance;

    public final boolean dedicated;
    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public final List<ModContainer> mods = new ArrayList<>();
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    public MinecraftServer server;
    public Minecraft minecraft;
    public String localName = "Dev";
    private long resumeTick;

    private GameHost(boolean dedicated) { this.dedicated = dedicated; }

    /** Loads the mod once per JVM, as NeoForge does: dist, mod bus, @Mod constructor, subscribers, registration, setup. */
    public static synchronized GameHost boot(boolean dedicated, Set<String> extraMods) {
        if (instance != null) return instance;
        GameHost host = new GameHost(dedicated);
        instance = host;
        host.captureOutput();
        FMLEnvironment.dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        extraMods.forEach(id -> ModList.get().setLoaded(id, true));
        try {
            for (String name : modClasses()) {
                // Class.forName initializes every class under the mod root and runs its static
                // initializers. NeoForge finds @Mod and @EventBusSubscriber in scanned bytecode
                // without loading the classes.
                Class<?> cls = Class.forName(name);
                Mod mod = cls.getAnnotation(Mod.class);
                if (mod != null) {
                    ModContainer container = new ModContainer(mod.value());
                    ModList.get().setLoaded(mod.value(), true);
                    host.mods.add(container);
                    // Only an (IEventBus, ModContainer) constructor is accepted. NeoForge also
                    // accepts constructors that take any of IEventBus, ModContainer and Dist; here
                    // another signature throws NoSuchMethodException, which is reported as mod
                    // loading failed.
                    cls.getConstructor(IEventBus.class, ModContainer.class).newInstance(host.modBus, container);
                }
                EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
                if (sub != null && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) host.subscribe(cls);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        DeferredRegister.runAll();
        host.modBus.post(new RegisterPayloadHandlersEvent());
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        host.modBus.post(setup);
        setup.runEnqueuedWork();
        ServerGamePacketListenerImpl.sender = NetworkRouter::toClient;
        WorldLines.install();
        DeathLines.install();
        if (!dedicated) {
            host.minecraft = new Minecraft();
            NetworkRouter.clientPlayer = () -> host.minecraft.player;
        }
        return host;
    }

    /** Classes of the loaded mods: every class under a classpath root that holds META-INF/neoforge.mods.toml. */
    private static List<String> modClasses() {
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(GameHost.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                String s = url.toString();
                if (s.startsWith("file:")) {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    try (var walk = Files.walk(root)) {
                        walk.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(className(root.relativize(p).toString())));
                    }
                } else if (s.startsWith("jar:file:")) {
                    try (JarFile jar = new JarFile(Path.of(new URL(s.substring(4, s.indexOf("!/"))).toURI()).toFile())) {
                        jar.stream().filter(e -> e.getName().endsWith(".class")).forEach(e -> names.add(className(e.getName())));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot scan the mod classes", e);
        }
        // Sorting by class name makes mods and subscribers load in alphabetical order, whereas
        // NeoForge orders mod construction by declared dependencies.
        Collections.sort(names);
        return names;
    }

    private static String className(String path) {
        return path.replace(File.separatorChar, '/').replaceAll("\\.class$", "").replace('/', '.');
    }

    /** Registers each static @SubscribeEvent method: mod-bus events on the mod bus, the rest on the game bus. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void subscribe(Class<?> cls) {
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null || m.getParameterCount() != 1) continue;
            Class type = m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(s.priority(), s.receiveCanceled(), type, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex.getCause() != null ? ex.getCause() : ex);
                }
            });
        }
    }

    /** Copies stdout into {@link #output} so tests can read what was printed. */
    private void captureOutput() {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();
            @Override public synchronized void write(int b) {
                console.write(b);
                if (b == '\n') {
                    output.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else if (b != '\r') line.write(b);
            }
            @Override public void flush() { console.flush(); }
        }, true, StandardCharsets.UTF_8));
    }

    // ---- server life ----

    /** Starts the server in world/: SERVER config, commands, ServerStartedEvent, then the local player (integrated only). */
    public MinecraftServer startServer() {
        server = new MinecraftServer(Path.of("world"));
        for (ModContainer c : mods) c.loadConfigs(ModConfig.Type.SERVER, server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("serverconfig"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // Of the server start events, only ServerStartedEvent is posted here; NeoForge also fires
        // ServerAboutToStartEvent and ServerStartingEvent before it.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (!dedicated) {
            minecraft.connection = new ClientPacketListener(() -> server.getPlayerList().getPlayers().stream().map(Player::getGameProfile).toList());
            join(localName);
            clientTick(); // the client handles its login packets (branding) and ticks before the player acts
        }
        return server;
    }

    /** Logout of everyone (the local client first leaves its world), ServerStoppedEvent, player data saved. */
    public void stopServer() {
        if (server == null) return;
        if (minecraft != null) {
            minecraft.setScreen(null);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            minecraft.player = null;
        }
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) leave(p);
        // NeoForge posts ServerStoppingEvent before this one; here ServerStoppedEvent comes
        // straight after the logouts.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        for (ModContainer c : mods) c.unloadConfigs(ModConfig.Type.SERVER);
        NetworkRouter.localPlayer = null;
        NetworkRouter.SERVER_WORK.clear();
        NetworkRouter.CLIENT_WORK.clear();
        server = null;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID localUuid() { return offlineUuid(localName); }

    /** A player logs in (offline-mode UUID from the name); saved attachments are read back first. */
    public ServerPlayer join(String name) {
        UUID id = offlineUuid(name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.connection = new ServerGamePacketListenerImpl(player);
        if (minecraft != null && name.equals(localName)) {
            // The local client: op level 4 as in single-player, and the packets to it reach the client.
            server.getPlayerList().op(player.getGameProfile(), 4);
            NetworkRouter.localPlayer = player;
            minecraft.player = new Player(new Level(true), player.getGameProfile());
        }
        loadPlayerData(player);
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayerData(player);
        server.getPlayerList().remove(player);
    }

    private Path playerFile(ServerPlayer player) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("playerdata").resolve(player.getUUID() + ".json");
    }

    /** Saves every attachment declared with a codec, under its registry id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void savePlayerData(ServerPlayer player) {
        // Attachments are written as JSON to playerdata/UUID.json instead of the NBT player file
        // that Minecraft and NeoForge use. Types without a codec or a registry id are not saved.
        JsonObject root = new JsonObject();
        player.attachments().forEach((type, value) -> {
            Codec codec = type.codec();
            var id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (codec != null && id != null) root.add(id.toString(), codec.encode(value));
        });
        try {
            Files.createDirectories(playerFile(player).getParent());
            Files.writeString(playerFile(player), new Gson().toJson(root));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadPlayerData(ServerPlayer player) {
        Path file = playerFile(player);
        if (!Files.exists(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                AttachmentType type = NeoForgeRegistries.ATTACHMENT_TYPES.get(net.minecraft.resources.ResourceLocation.parse(e.getKey()));
                if (type != null && type.codec() != null) player.setData(type, type.codec().decode(e.getValue()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- ticking and console lines ----

    /** One tick on the calling (main) thread: server tasks and packet work, player ticks, then the client. */
    public void tick() {
        if (server == null) return;
        server.tickServer();
        NetworkRouter.runAll(NetworkRouter.SERVER_WORK);
        // PlayerTickEvent.Post is posted after the whole server tick, not right after each
        // player's own tick inside the level tick as in NeoForge.
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        if (minecraft != null) clientTick();
    }

    private void clientTick() {
        minecraft.runTasks();
        NetworkRouter.runAll(NetworkRouter.CLIENT_WORK);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    /** Runs one console line now and returns what it printed (including one tick of follow-up work). */
    public List<String> run(String line) {
        int mark = output.size();
        for (String s : runLine(line.strip())) System.out.println(s);
        tick();
        synchronized (output) {
            return new ArrayList<>(output.subList(mark, output.size()));
        }
    }

    private List<String> runLine(String line) {
        if (line.isEmpty() || line.startsWith("#")) return List.of();
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1].strip() : "";
        if (line.startsWith("/")) {
            CommandSourceStack source = dedicated ? server.createCommandSourceStack() : player(localName).createCommandSourceStack();
            server.getCommands().performPrefixedCommand(source, line);
            return List.of();
        }
        switch (parts[0]) {
            case "console" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest);
            case "as" -> {
                String[] p = rest.split(" ", 2);
                ServerPlayer target = player(p[0]);
                if (target == null || p.length < 2) return List.of("[host] usage: as ONLINE_PLAYER /command");
                server.getCommands().performPrefixedCommand(target.createCommandSourceStack(), p[1]);
            }
            case "join" -> {
                if (rest.isEmpty() || player(rest) != null) return List.of("[host] " + (rest.isEmpty() ? "usage: join NAME" : rest + " is already online"));
                join(rest);
                return List.of("[host] " + rest + " joined");
            }
            case "leave", "op", "deop" -> {
                ServerPlayer target = player(rest);
                if (target == null) return List.of("[host] no online player " + rest);
                if (parts[0].equals("leave")) leave(target);
                else if (parts[0].equals("op")) server.getPlayerList().op(target.getGameProfile(), 4);
                else server.getPlayerList().deop(target.getGameProfile());
                return List.of("[host] " + parts[0] + " " + rest);
            }
            case "wait" -> {
                try {
                    resumeTick = server.getTickCount() + Math.round(Double.parseDouble(rest) * 20);
                } catch (NumberFormatException e) {
                    return List.of("[host] usage: wait SECONDS");
                }
            }
            case "screen", "click", "type", "key", "scroll", "shot" -> {
                if (minecraft == null) return List.of("[host] no local client on a dedicated server");
                return ScreenConsole.run(minecraft, line);
            }
            default -> {
                var handler = LINES.get(parts[0]);
                if (handler == null) return List.of("[host] unknown line: " + line);
                return handler.apply(this, rest);
            }
        }
        return List.of();
    }

    /** The start: load, start the server, then 20 ticks a second on this thread until quit (or end of input). */
    public static void main(String[] args) throws Exception {
        List<String> list = Arrays.asList(args);
        Set<String> extra = list.contains("--with-corpse") ? Set.of("corpse") : Set.of();
        int at = list.indexOf("--player");
        GameHost host = boot(list.contains("--dedicated"), extra);
        if (at >= 0 && at + 1 < args.length) host.localName = args[at + 1];
        host.startServer();
        System.out.println("[host] server started" + (host.dedicated ? " (dedicated)" : ", " + host.localName + " logged in") + "; type quit to stop");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add("quit");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            // One line a tick, as run(line) does: what a line sends is handled before the next line reads the screen.
            if (host.server.getTickCount() >= host.resumeTick && !lines.isEmpty()) {
                String line = lines.poll().strip();
                if (line.equals("quit")) {
                    host.stopServer();
                    System.out.println("[host] stopped");
                    System.exit(0);
                }
                try {
                    for (String s : host.runLine(line)) System.out.println(s);
                } catch (RuntimeException e) {
                    System.out.println("[host] " + line + " failed: " + e);
                }
            }
            host.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }
}
