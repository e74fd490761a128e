/*
 * Wires the mod into the Fabric server: it registers the panel's network payloads, the /snapshot
 * command tree and the lifecycle, tick and disconnect hooks. Panel actions and command handlers
 * both fetch the SnapshotManager singleton, which is null when no manager is running, and pass
 * names, author and a message sink to it. Two static collections are shared across callbacks:
 * WATCHERS tracks players with the panel open, and TASKS holds delayed work that is drained on
 * every end-of-tick. When the server stops, both are cleared, and on a dedicated server with a
 * pending restore a separate thread applies the snapshot once the server thread has ended.
 */
package net.beltarel.rewind;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.beltarel.rewind.network.RewindPayloads;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * World snapshots, saved, listed, restored and deleted through the {@code /snapshot} command or the
 * side panel. Automatic snapshots are taken on a configurable interval.
 */
public class Rewind implements ModInitializer {
    public static final String MOD_ID = "rewind";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Players who currently have the side panel open. */
    private static final Set<UUID> WATCHERS = new HashSet<>();

    /** Delayed tasks as {due tick, Runnable} pairs, run on the server tick. */
    private static final List<Object[]> TASKS = new ArrayList<>();

    /**
     * Builds an identifier in the mod's own namespace, so id("x") gives rewind:x.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        RewindConfig.get();   // load the config

        // Payload types have to be registered before a receiver is bound to them and before any of
        // them is sent; Action travels from client to server, while ListReply and RestoreNow
        // travel from server to client.
        PayloadTypeRegistry.serverboundPlay().register(RewindPayloads.Action.TYPE, RewindPayloads.Action.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RewindPayloads.ListReply.TYPE, RewindPayloads.ListReply.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RewindPayloads.RestoreNow.TYPE, RewindPayloads.RestoreNow.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(RewindPayloads.Action.TYPE,
                (payload, context) -> action(context.player(), payload));

        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> register(dispatcher));

        ServerLifecycleEvents.SERVER_STARTED.register(SnapshotManager::start);
        ServerLifecycleEvents.SERVER_STOPPED.register(Rewind::stopped);
        ServerTickEvents.END_SERVER_TICK.register(Rewind::tick);
        // Drops the player from WATCHERS on disconnect, so a player who leaves with the panel open
        // is no longer counted as watching.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                WATCHERS.remove(handler.getPlayer().getUUID()));

        LOGGER.info("Rewind: world snapshots ready ({}/<world>/)", RewindConfig.get().snapshotDir);
    }

    /** Calls {@code task} in {@code ticks} server ticks. */
    public static void schedule(MinecraftServer server, int ticks, Runnable task) {
        // The due tick is the current tick count plus the delay, stored boxed as a Long. For
        // example, at tick 1000 with ticks = 40 the task is due at 1040, and tick() runs it on the
        // first call where the count is 1040 or more. A delay of zero or less runs it on the next
        // tick.
        TASKS.add(new Object[] {(long) server.getTickCount() + ticks, task});
    }

    private static void tick(MinecraftServer server) {
        if (!TASKS.isEmpty()) {
            List<Object[]> due = new ArrayList<>();
            // Due tasks are collected and removed first and only run afterwards. If a task called
            // schedule() while removeIf was still iterating, the ArrayList would throw
            // ConcurrentModificationException. A task scheduled during this loop waits at least
            // until the next tick.
            TASKS.removeIf(task -> {
                if ((Long) task[0] > server.getTickCount()) return false;
                due.add(task);
                return true;
            });
            due.forEach(task -> ((Runnable) task[1]).run());
        }

        // The manager ticks after the delayed tasks; before SERVER_STARTED and after stop it is
        // null and nothing happens.
        SnapshotManager manager = SnapshotManager.get();
        if (manager != null) manager.tick();
    }

    /**
     * When a restore is pending on a dedicated server, the snapshot is applied from a separate thread
     * once the server thread has finished (waiting at most a minute). If a restore was requested and
     * a restart exit code is configured, the process then exits with that code so that whatever
     * started the server can start it again on the restored world.
     */
    private static void stopped(MinecraftServer server) {
        // The reference is taken before stop() is called, and it is what the restore thread below
        // works with.
        SnapshotManager manager = SnapshotManager.get();
        SnapshotManager.stop();
        TASKS.clear();
        WATCHERS.clear();

        // Nothing more happens for integrated servers, when no manager existed, or when the
        // snapshot root holds no pending restore.
        if (manager == null || !server.isDedicatedServer()
                || SnapshotStore.readPending(manager.root()) == null) {
            return;
        }

        // SERVER_STOPPED runs on the server thread, so the new thread can join it. After the 60
        // second timeout, join returns and the restore is applied even if the server thread is
        // still alive.
        Thread serverThread = Thread.currentThread();
        Thread thread = new Thread(() -> {
            try {
                serverThread.join(60_000);                           // wait for the server thread to finish
                String done = SnapshotStore.applyPending(manager.world(), manager.root());
                LOGGER.warn("Restored snapshot {} into {}", done, manager.world());
            } catch (Exception e) {
                LOGGER.error("Restoring the snapshot failed; it stays pending and is retried at the next start", e);
            }
            // This check runs whether the apply succeeded or threw. A configured exit code of 0
            // means the process is left to end normally.
            int code = RewindConfig.get().restartExitCode;
            if (manager.restoring() && code != 0) {
                LOGGER.warn("Exiting with code {} so the server is restarted with the restored world", code);
                System.exit(code);
            }
        }, "Rewind restore");
        // A non-daemon thread keeps the JVM alive until the restore and the optional exit have
        // finished.
        thread.setDaemon(false);
        thread.start();
    }

    /** May manage snapshots: the owner of a singleplayer world and players with gamemaster permission. */
    public static boolean mayManage(ServerPlayer player) {
        // Either condition is enough: a player who owns the singleplayer world may manage
        // snapshots without gamemaster permission.
        MinecraftServer server = player.level().getServer();
        return server.isSingleplayerOwner(player.nameAndId())
                || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static boolean mayManage(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // Sources with no player, such as the console, are judged only by the permission level of
        // the source itself.
        return player == null ? source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                : mayManage(player);
    }

    /** Whether this player has the side panel open. */
    public static boolean watching(ServerPlayer player) {
        return WATCHERS.contains(player.getUUID());
    }

    // ---- the side panel ------------------------------------------------------------------------

    private void action(ServerPlayer player, RewindPayloads.Action act) {
        // Every panel action, CLOSE included, is ignored while no manager is running.
        SnapshotManager manager = SnapshotManager.get();
        if (manager == null) return;

        // CLOSE and OPEN are open to every player; OPEN also sends the list, telling the client
        // whether this player may manage snapshots.
        if (act.action() == RewindPayloads.CLOSE) {
            WATCHERS.remove(player.getUUID());
            return;
        }

        if (act.action() == RewindPayloads.OPEN) {    // list: the panel is looking
            WATCHERS.add(player.getUUID());
            ServerPlayNetworking.send(player, RewindPayloads.list(manager, mayManage(player)));
            return;
        }

        // From here on, every action needs permission, and a refused player gets a red message and
        // no list refresh.
        if (!mayManage(player)) {
            player.sendSystemMessage(Component.translatable("rewind.not_allowed").withStyle(ChatFormatting.RED));
            return;
        }

        String by = player.getName().getString();
        switch (act.action()) {
            // A blank panel name is replaced with "snapshot-" plus a timestamp, while restore and
            // delete hand the name to the manager unchanged. An unknown action code does nothing,
            // yet it still receives the refreshed list below.
            case RewindPayloads.SAVE -> manager.save(act.name().isBlank() ? "snapshot-" + SnapshotManager.timestamp() : act.name(),
                    "manual", act.text(), by, player::sendSystemMessage);
            case RewindPayloads.RESTORE -> manager.restore(act.name(), by, player::sendSystemMessage);
            case RewindPayloads.DELETE -> manager.delete(act.name(), player::sendSystemMessage);
            default -> { }
        }

        // The flag is hard-coded to true because the permission check above has already passed.
        ServerPlayNetworking.send(player, RewindPayloads.list(manager, true));
    }

    // ---- the command ---------------------------------------------------------------------------

    private static final SuggestionProvider<CommandSourceStack> NAMES = (ctx, builder) -> {
        SnapshotManager manager = SnapshotManager.get();
        if (manager != null) {
            for (SnapshotStore.Meta meta : manager.list()) builder.suggest(meta.name);
        }
        return builder.buildFuture();
    };

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // requires() hides the whole tree from sources that fail mayManage. For restore and
        // delete, the bare name only prints a confirmation button, and the action happens only
        // through the "confirm" literal. Under auto, 10080 minutes is one week; "off" stores 0
        // minutes and keeps the current keep count, and leaving out keep reuses the configured
        // value.
        dispatcher.register(Commands.literal("snapshot").requires(Rewind::mayManage)
                .then(Commands.literal("list").executes(Rewind::list))
                .then(Commands.literal("save").executes(ctx -> save(ctx, null, ""))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> save(ctx, StringArgumentType.getString(ctx, "name"), ""))
                                .then(Commands.argument("description", StringArgumentType.greedyString())
                                        .executes(ctx -> save(ctx, StringArgumentType.getString(ctx, "name"),
                                                StringArgumentType.getString(ctx, "description"))))))
                .then(Commands.literal("info")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(NAMES)
                                .executes(Rewind::info)))
                .then(Commands.literal("restore")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(NAMES)
                                .executes(ctx -> confirm(ctx, "restore"))
                                .then(Commands.literal("confirm").executes(Rewind::restore))))
                .then(Commands.literal("delete")
                        .then(Commands.argument("name", StringArgumentType.word()).suggests(NAMES)
                                .executes(ctx -> confirm(ctx, "delete"))
                                .then(Commands.literal("confirm").executes(Rewind::delete))))
                .then(Commands.literal("auto").executes(Rewind::autoShow)
                        .then(Commands.literal("off").executes(ctx -> auto(ctx, 0, RewindConfig.get().autoKeep)))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 10080))
                                .executes(ctx -> auto(ctx, IntegerArgumentType.getInteger(ctx, "minutes"),
                                        RewindConfig.get().autoKeep))
                                .then(Commands.argument("keep", IntegerArgumentType.integer(1, 1000))
                                        .executes(ctx -> auto(ctx, IntegerArgumentType.getInteger(ctx, "minutes"),
                                                IntegerArgumentType.getInteger(ctx, "keep")))))));
    }

    /**
     * Sends a failure message when no manager is running; each caller then returns 0 as the
     * command result.
     */
    private static SnapshotManager manager(CommandContext<CommandSourceStack> ctx) {
        SnapshotManager manager = SnapshotManager.get();
        if (manager == null) {
            ctx.getSource().sendFailure(Component.translatable("rewind.not_running"));
        }
        return manager;
    }

    private static String by(CommandSourceStack source) {
        return source.getTextName();
    }

    private static int save(CommandContext<CommandSourceStack> ctx, String name, String description) {
        SnapshotManager manager = manager(ctx);
        if (manager == null) return 0;
        CommandSourceStack source = ctx.getSource();
        // Without a name, the snapshot is called "snapshot-" plus a timestamp. Passing true to
        // sendSuccess also broadcasts the manager's messages to other operators.
        boolean done = manager.save(name == null ? "snapshot-" + SnapshotManager.timestamp() : name,
                "manual", description, by(source), msg -> source.sendSuccess(() -> msg, true));
        return done ? 1 : 0;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        SnapshotManager manager = manager(ctx);
        if (manager == null) return 0;

        List<SnapshotStore.Meta> metas = manager.list();
        CommandSourceStack source = ctx.getSource();
        if (metas.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("rewind.none", manager.worldName()), false);
            return 0;
        }

        // The header total adds up each snapshot's newBytes, while each line shows meta.bytes.
        // With two snapshots whose newBytes are 10 and 5, the header reports 15.
        long kept = 0;
        for (SnapshotStore.Meta meta : metas) kept += meta.newBytes;
        // The sum is copied into a variable that never changes, because the lambda below cannot
        // capture kept, which the loop above reassigns.
        long total = kept;
        source.sendSuccess(() -> Component.translatable("rewind.list_head", metas.size(),
                manager.worldName(), SnapshotStore.size(total)).withStyle(ChatFormatting.GOLD), false);

        // A new SimpleDateFormat is made on each call, and it formats in the JVM's default time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (SnapshotStore.Meta meta : metas) {
            MutableComponent line = Component.literal(" " + meta.name)
                    .withStyle(kindColor(meta.kind))
                    .append(Component.literal("  " + format.format(new Date(meta.created))
                            + "  " + SnapshotStore.size(meta.bytes)).withStyle(ChatFormatting.GRAY));
            if (!meta.description.isEmpty()) {
                line.append(Component.literal("  ").append(SnapshotStore.describe(meta.kind, meta.description))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            // SuggestCommand only fills the chat box with "/snapshot restore <name>", so the
            // player still goes through the confirmation step.
            line.append(Component.literal("  [").append(Component.translatable("rewind.list_restore")).append("]")
                    .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                            .withClickEvent(new ClickEvent.SuggestCommand("/snapshot restore " + meta.name))
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("rewind.click_restore")))));
            source.sendSuccess(() -> line, false);
        }
        return metas.size();
    }

    /**
     * Snapshots of kind "auto" show green and "before-restore" show yellow; all other kinds,
     * "manual" among them, show white.
     */
    private static ChatFormatting kindColor(String kind) {
        return switch (kind) {
            case "auto" -> ChatFormatting.GREEN;
            case "before-restore" -> ChatFormatting.YELLOW;
            default -> ChatFormatting.WHITE;
        };
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        SnapshotManager manager = manager(ctx);
        if (manager == null) return 0;
        String name = StringArgumentType.getString(ctx, "name");
        // The name is checked with validName before it is resolved against the snapshot root. An
        // invalid name and a folder without readable metadata both end up as "unknown".
        SnapshotStore.Meta meta = SnapshotStore.validName(name) ? SnapshotStore.readMeta(manager.root().resolve(name)) : null;
        if (meta == null) {
            ctx.getSource().sendFailure(Component.translatable("rewind.unknown", name));
            return 0;
        }
        // gameTime is divided by 24000 ticks, the length of a Minecraft day, so a gameTime of
        // 50000 shows as 2 days. The maps field may be null or empty, which shows a "no maps" text
        // instead.
        Component text = Component.translatable("rewind.info", meta.name, SnapshotStore.kindName(meta.kind),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(meta.created)),
                meta.createdBy, String.valueOf(meta.gameTime / 24000L), String.valueOf(meta.files),
                SnapshotStore.size(meta.bytes), SnapshotStore.size(meta.newBytes),
                SnapshotStore.describe(meta.kind, meta.description),
                meta.maps == null || meta.maps.isEmpty()
                        ? Component.translatable("rewind.info.no_maps") : Component.literal(String.join(", ", meta.maps)),
                String.join(", ", meta.mods));
        ctx.getSource().sendSuccess(() -> text, false);
        return 1;
    }

    /** Restoring or deleting first prints a clickable button that runs the confirmed command. */
    private static int confirm(CommandContext<CommandSourceStack> ctx, String what) {
        SnapshotManager manager = manager(ctx);
        if (manager == null) return 0;
        String name = StringArgumentType.getString(ctx, "name");
        if (!SnapshotStore.validName(name) || SnapshotStore.readMeta(manager.root().resolve(name)) == null) {
            ctx.getSource().sendFailure(Component.translatable("rewind.unknown", name));
            return 0;
        }
        String cmd = "/snapshot " + what + " " + name + " confirm";
        ctx.getSource().sendSuccess(() -> Component.translatable("rewind.confirm_" + what, name)
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" [")
                        .append(Component.translatable("rewind.confirm")).append("]")
                        .withStyle(style -> style.withColor(ChatFormatting.RED).withBold(true)
                                .withClickEvent(new ClickEvent.RunCommand(cmd))
                                .withHoverEvent(new HoverEvent.ShowText(Component.literal(cmd))))), false);
        return 1;
    }

    private static int restore(CommandContext<CommandSourceStack> ctx) {
        SnapshotManager manager = manager(ctx);
        if (manager == null) return 0;
        CommandSourceStack source = ctx.getSource();
        // The name is passed to the manager as typed; success or failure comes back as the
        // boolean, and the messages are broadcast to operators.
        boolean done = manager.restore(StringArgumentType.getString(ctx, "name"),
                by(source), msg -> source.sendSuccess(() -> msg, true));
        return done ? 1 : 0;
    }

    private static int delete(CommandContext<CommandSourceStack> ctx) {
        SnapshotManager manager = manager(ctx);
        if (manager == null) return 0;
        CommandSourceStack source = ctx.getSource();
        // Like restore, this returns 1 only when the manager reports that the delete succeeded.
        boolean done = manager.delete(StringArgumentType.getString(ctx, "name"),
                msg -> source.sendSuccess(() -> msg, true));
        return done ? 1 : 0;
    }

    /**
     * The command result is the interval in minutes, so it is 0 while automatic snapshots are off.
     */
    private static int autoShow(CommandContext<CommandSourceStack> ctx) {
        RewindConfig config = RewindConfig.get();
        ctx.getSource().sendSuccess(() -> config.autoIntervalMinutes > 0
                ? Component.translatable("rewind.auto_on", config.autoIntervalMinutes, config.autoKeep)
                : Component.translatable("rewind.auto_off"), false);
        return config.autoIntervalMinutes;
    }

    /**
     * Both values are written to the shared config object and saved before the new state is
     * reported. The "off" branch passes the existing keep count, so turning snapshots off leaves
     * it unchanged.
     */
    private static int auto(CommandContext<CommandSourceStack> ctx, int minutes, int keep) {
        RewindConfig config = RewindConfig.get();
        config.autoIntervalMinutes = minutes;
        config.autoKeep = keep;
        config.save();
        return autoShow(ctx);
    }
}
