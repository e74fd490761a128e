// Stand-in for Minecraft (stubs/): a game server - dedicated, or the integrated one of a
// singleplayer world - with three levels, its players, its commands and a tick loop at 20 ticks a
// second on its own thread.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private static final String LEVEL_DAT = "level.dat";

    private final Path world;
    private final boolean dedicated;
    /** The singleplayer owner, or null on a dedicated server. */
    private final NameAndId owner;
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private volatile boolean stopped;
    private int tickCount;
    /** Where the console's messages go: printed, errors to standard error. */
    public CommandSource console = MinecraftServer::print;

    public MinecraftServer(Path world, boolean dedicated, NameAndId owner) throws IOException {
        this.world = world;
        this.dedicated = dedicated;
        this.owner = owner;
        Files.createDirectories(world);
        long gameTime = 0;
        Path levelDat = world.resolve(LEVEL_DAT);
        if (Files.isRegularFile(levelDat)) {
            gameTime = Long.parseLong(Files.readString(levelDat).replaceAll("\\D", ""));
        }
        // The overworld, the_nether and the_end.
        for (int i = 0; i < 3; i++) levels.add(new ServerLevel(this, gameTime));
        commands.getDispatcher().register(Commands.literal("stop")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(ctx -> {
                    halt(false);
                    return 1;
                }));
    }

    /** The dedicated server of a game folder: its world is server.properties' level-name. */
    public static MinecraftServer dedicated(Path game) throws IOException {
        Properties properties = new Properties();
        Path file = game.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        return new MinecraftServer(game.resolve(properties.getProperty("level-name", "world")), true, null);
    }

    /** Lets the mods add their commands, then tells them the server has started. */
    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), null,
                dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().accept(this);
    }

    /** Ticks 20 times a second on the calling thread until halted, then stops the server. */
    public void runServer() {
        serverThread = Thread.currentThread();
        tickLoop(() -> running, this::tickServer);
        stopServer();
    }

    /** Runs {@code tick} 20 times a second on the calling thread while {@code running} holds. */
    public static void tickLoop(BooleanSupplier running, Runnable tick) {
        long next = System.nanoTime();
        while (running.getAsBoolean()) {
            tick.run();
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels) level.tick();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        ServerTickEvents.END_SERVER_TICK.invoker().accept(this);
        // Autosave every five minutes, as the real server does.
        if (tickCount % 6000 == 0) saveEverything(true, false, false);
    }

    /** Saves, closes every connection and tells the mods the server has stopped. */
    private void stopServer() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.connection.disconnect(Component.literal("Server closed"));
        }
        saveEverything(false, true, true);
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().accept(this);
    }

    /** Ends the tick loop; with {@code wait}, returns once the server has stopped. */
    public void halt(boolean wait) {
        running = false;
        if (wait && Thread.currentThread() != serverThread) {
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs the task on the server thread: now when called there (or once stopped), else at the next tick. */
    public void execute(Runnable task) {
        if (stopped || Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Writes the levels' data: level.dat with the game time. Levels with noSave are skipped unless forced. */
    public void saveEverything(boolean suppressLog, boolean flush, boolean force) {
        if (overworld().noSave && !force) return;
        try {
            Files.writeString(world.resolve(LEVEL_DAT), "GameTime: " + overworld().getGameTime() + "\n");
        } catch (IOException e) {
            throw new IllegalStateException("Could not save " + world, e);
        }
    }

    /** A console line: a command, or, ending in a tab, the completions of one. */
    public void runConsoleLine(String line) {
        CommandSourceStack source = createCommandSourceStack();
        if (line.endsWith("\t")) {
            String partial = line.substring(0, line.length() - 1).stripLeading();
            console.sendSystemMessage(Component.literal(String.join("  ", commands.complete(source, partial))));
        } else if (!line.isBlank()) {
            commands.performPrefixedCommand(source, line.strip());
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(console, "Server", PermissionSet.ALL, null);
    }

    /** A player joins from a client; the owner of a singleplayer world needs no operator level. */
    public ServerPlayer join(NameAndId profile, PermissionSet permissions, ServerGamePacketListenerImpl.Remote remote) {
        ServerPlayer player = new ServerPlayer(profile, overworld(), permissions);
        player.connection = new ServerGamePacketListenerImpl(player, remote);
        playerList.getPlayers().add(player);
        return player;
    }

    static void print(Component message) {
        String text = message instanceof MutableComponent m ? m.getStringWithClicks() : message.getString();
        (message.getStyle().color() == ChatFormatting.RED ? System.err : System.out).println(text);
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isSingleplayerOwner(NameAndId profile) {
        return owner != null && owner.equals(profile);
    }

    public Path getWorldPath(LevelResource resource) {
        return world.resolve(resource.id());
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public ServerLevel overworld() {
        return levels.getFirst();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
