// Stand-in for Minecraft (stubs/): the game client. It plays Fabric Loader on a client, runs the
// client thread at 20 ticks a second, opens singleplayer worlds on an integrated server or joins a
// dedicated server of this process, shows screens and takes typed input lines.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;

public class Minecraft {
    public static class LevelStorageSource {
        private final Path baseDir;

        LevelStorageSource(Path baseDir) {
            this.baseDir = baseDir;
        }

        public Path getBaseDir() {
            return baseDir;
        }
    }

    public class WorldOpenFlows {
        /** Opens saves/NAME on an integrated server, the player its owner; onFail when it cannot. */
        public void openWorld(String name, Runnable onFail) {
            Path dir = levelSource.getBaseDir().resolve(name);
            try {
                if (!Files.isDirectory(dir)) throw new IOException("No world " + dir);
                MinecraftServer server = new MinecraftServer(dir, false, profile);
                server.start();
                new Thread(server::runServer, "Server thread").start();
                singleplayerServer = server;
                join(server, PermissionSet.NONE);
            } catch (IOException e) {
                System.out.println("Could not open world " + name + ": " + e.getMessage());
                onFail.run();
            }
        }
    }

    public class LanguageManager {
        private String selected = "en_us";

        public void setSelected(String code) {
            selected = code;
        }
    }

    public static class SoundManager {
        /**
         * Plays nothing, whereas the game's sound manager plays the sound.
         */
        public void play(SoundInstance sound) {
        }
    }

    private static Minecraft instance;

    /**
     * The open screen and setScreen live on Gui here; the game keeps both on Minecraft itself.
     */
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final int width = 427;
    public final int height = 240;
    /** Null until options.txt is loaded, after the entrypoints. */
    public Options options;
    public volatile ClientLevel level;
    private final NameAndId profile = NameAndId.of("Player");
    private final Path gameDir;
    private final LevelStorageSource levelSource;
    private final LanguageManager languageManager = new LanguageManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile MinecraftServer singleplayerServer;
    private volatile ServerGamePacketListenerImpl connection;
    private volatile boolean running = true;
    private double mouseX;
    private double mouseY;
    /** What the open screen drew last, as "look" prints it. */
    private volatile List<String> lastFrame = List.of();
    /** Messages the player was sent. */
    public final List<Component> chat = new CopyOnWriteArrayList<>();

    private Minecraft(Path gameDir) {
        this.gameDir = gameDir;
        this.levelSource = new LevelStorageSource(gameDir.resolve("saves"));
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Loads the mods as Fabric Loader does on a client, then the options, and starts the client. */
    public static Minecraft start(Path gameDir) throws IOException {
        Minecraft mc = new Minecraft(gameDir.toAbsolutePath());
        FabricLoader loader = FabricLoader.load(gameDir, EnvType.CLIENT);
        loader.invoke("preLaunch", PreLaunchEntrypoint.class, PreLaunchEntrypoint::onPreLaunch);
        loader.invoke("main", ModInitializer.class, ModInitializer::onInitialize);
        loader.invoke("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        mc.options = new Options(mc.gameDir.resolve("options.txt"));
        mc.languageManager.setSelected(mc.options.languageCode);
        Language.select(mc.options.languageCode);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().accept(mc);
        mc.gui.setScreen(new TitleScreen());
        return mc;
    }

    /** Runs the client thread on the calling thread until "quit". */
    public void run() {
        MinecraftServer.tickLoop(() -> running, this::tick);
        if (connection != null) disconnectWithSavingScreen();
    }

    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().accept(this);
        Screen screen = gui.screen;
        if (screen != null) {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor();
            screen.extractBackground(g, (int) mouseX, (int) mouseY, 0);
            screen.extractRenderState(g, (int) mouseX, (int) mouseY, 0);
            List<String> frame = new ArrayList<>();
            frame.add("screen " + screen.getClass().getSimpleName());
            for (GuiGraphicsExtractor.Text text : g.texts()) frame.add("text " + text.x() + "," + text.y() + " " + text.text());
            for (AbstractWidget widget : screen.widgets()) frame.add(widget.describe());
            lastFrame = frame;
        } else {
            lastFrame = List.of("in game, no screen");
        }
    }

    /** One typed line: a command, esc, click X Y, type TEXT, scroll N, look or quit. */
    public void input(String line) {
        String[] words = line.strip().split(" ", 2);
        Screen screen = gui.screen;
        try {
            typed(line, words, screen);
        } catch (RuntimeException e) {
            System.out.println("Could not do " + line + ": " + e);
        }
    }

    private void typed(String line, String[] words, Screen screen) {
        switch (words[0]) {
            case "esc" -> {
                if (screen != null) screen.onClose();
                else if (level != null) gui.setScreen(new PauseScreen());
            }
            case "click" -> {
                String[] xy = words[1].split(" ");
                mouseX = Double.parseDouble(xy[0]);
                mouseY = Double.parseDouble(xy[1]);
                if (screen != null) screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY), false);
            }
            case "type" -> {
                if (screen != null && words.length > 1) screen.charTyped(words[1]);
            }
            case "scroll" -> {
                if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[1]));
            }
            case "look" -> lastFrame.forEach(System.out::println);
            case "quit" -> running = false;
            default -> {
                ServerGamePacketListenerImpl conn = connection;
                if (line.startsWith("/") && conn != null) {
                    MinecraftServer server = conn.getPlayer().level().getServer();
                    server.execute(() -> server.getCommands().performPrefixedCommand(
                            conn.getPlayer().createCommandSourceStack(), line.strip()));
                } else {
                    System.out.println("Unknown input: " + line + " (/command, esc, click X Y, type TEXT, scroll N, look, quit)");
                }
            }
        }
    }

    public List<String> lastFrame() {
        return lastFrame;
    }

    /** Joins the dedicated server of this process, as an operator with {@code op}. */
    public void joinDedicated(MinecraftServer server, boolean op) {
        join(server, op ? PermissionSet.ALL : PermissionSet.NONE);
    }

    private void join(MinecraftServer server, PermissionSet permissions) {
        connection = server.join(profile, permissions, new ServerGamePacketListenerImpl.Remote() {
            @Override
            public void receive(CustomPacketPayload payload) {
                ClientPlayNetworking.receive(Minecraft.this, payload);
            }

            @Override
            public void message(Component message) {
                chat.add(message);
                System.out.println("[Chat] " + message.getString());
            }

            @Override
            public void disconnected(Component reason) {
                execute(() -> {
                    if (connection == null || connection.remote() != this) return;
                    connection = null;
                    level = null;
                    System.out.println("Disconnected: " + reason.getString());
                    gui.setScreen(new TitleScreen());
                });
            }
        }).connection;
        level = new ClientLevel();
        gui.setScreen(null);
    }

    /** Leaves the world; a singleplayer world's integrated server is stopped and saved first. */
    public void disconnectWithSavingScreen() {
        ServerGamePacketListenerImpl conn = connection;
        connection = null;
        level = null;
        if (conn != null) {
            MinecraftServer server = conn.getPlayer().level().getServer();
            server.execute(() -> conn.disconnect(Component.literal("Left the game")));
        }
        MinecraftServer server = singleplayerServer;
        if (server != null) {
            server.halt(true);
            singleplayerServer = null;
        }
    }

    /**
     * Always queues for the next tick, whereas the game runs the task at once when called on the
     * client thread outside another queued task.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Returns the server's listener for this player, where the game returns the client's own
     * packet listener.
     */
    public ServerGamePacketListenerImpl getConnection() {
        return connection;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** Applies the selected language. */
    public void reloadResourcePacks() {
        Language.select(languageManager.selected);
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
