package net.beltarel.rewind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.beltarel.rewind.network.RewindPayloads;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Creates and restores snapshots on the server thread.
 *
 * <p>The expensive part of a save (hard-linking or copying the world's files) runs on a
 * dedicated background thread so the game keeps ticking; the server thread stays free. The live
 * server writing chunks to disk in the middle of a snapshot is prevented by setting
 * {@code noSave} on every level while the copy runs.
 */
public final class SnapshotManager {
	private static @Nullable SnapshotManager instance;

	private final MinecraftServer server;
	/** True while a save is in flight. Volatile because the worker thread clears it. */
	private volatile boolean busy;
	private long ticks;
	/** Levels this manager paused autosave on. */
	private final List<ServerLevel> paused = new ArrayList<>();
	/** True once a restore has been accepted. Rejects further saves and restores. */
	private volatile boolean restoring;

	private SnapshotManager(MinecraftServer server) {
		this.server = server;
	}

	public static void start(MinecraftServer server) {
		instance = new SnapshotManager(server);
	}

	public static void stop() {
		instance = null;
	}

	public static @Nullable SnapshotManager get() {
		return instance;
	}

	/**
	 * The path is normalized so that getFileName gives the folder name: "./world/." becomes
	 * ".../world".
	 */
	public Path world() {
		return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
	}

	public String worldName() {
		return world().getFileName().toString();
	}

	public Path root() {
		return SnapshotStore.root(FabricLoader.getInstance().getGameDir(), worldName());
	}

	public boolean busy() {
		return busy;
	}

	public boolean restoring() {
		return restoring;
	}

	public List<SnapshotStore.Meta> list() {
		return SnapshotStore.list(root());
	}

	/**
	 * Second resolution: two saves in the same second get the same name, and create replaces the
	 * older one.
	 */
	public static String timestamp() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
	}

	/**
	 * Starts a snapshot. Must be called on the server thread; performs the save itself.
	 *
	 * @param reply receives progress and the final result, always on the server thread
	 * @return false if the snapshot could not be started (busy, restore scheduled or invalid name)
	 */
	public boolean save(String name, String kind, String description, String by, Consumer<Component> reply) {
		// Nothing in this class clears restoring. Once a restore is accepted, every later save and
		// restore on this instance is refused.
		if (busy || restoring) {
			reply.accept(Component.translatable("rewind.busy").withStyle(ChatFormatting.RED));
			return false;
		}
		if (!SnapshotStore.validName(name)) {
			reply.accept(Component.translatable("rewind.bad_name", name).withStyle(ChatFormatting.RED));
			return false;
		}

		busy = true;
		long started = System.currentTimeMillis();
		reply.accept(Component.translatable("rewind.saving", name).withStyle(ChatFormatting.GRAY));

		// Flush every world to disk, then pause autosave so the folder stays frozen while we copy.
		server.saveEverything(true, true, true);
		// paused holds only the levels this call switched off. Levels that already had noSave set
		// keep it when the worker finishes.
		paused.clear();
		for (ServerLevel level : server.getAllLevels()) {
			if (!level.noSave) {
				level.noSave = true;
				paused.add(level);
			}
		}

		// Everything the worker needs is gathered here, on the server thread.
		SnapshotStore.Meta meta = new SnapshotStore.Meta();
		meta.name = name;
		meta.kind = kind;
		// A null description is stored as empty.
		meta.description = description == null ? "" : description;
		meta.createdBy = by;
		meta.created = System.currentTimeMillis();
		meta.gameTime = server.overworld().getGameTime();
		for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
			String id = mod.getMetadata().getId();
			// Every id starting with "fabric" is left out, along with java, minecraft and
			// mixinextras. The rest are recorded as "id version".
			if (!id.startsWith("fabric") && !id.equals("java") && !id.equals("minecraft") && !id.equals("mixinextras")) {
				meta.mods.add(id + " " + mod.getMetadata().getVersion().getFriendlyString());
			}
		}

		Path world = world();
		Path root = root();
		List<SnapshotStore.Meta> existing = SnapshotStore.list(root);
		// list() is sorted newest first, so previous is the most recently created snapshot. Its
		// manifest decides which files get hard-linked instead of copied.
		SnapshotStore.Meta previous = existing.isEmpty() ? null : existing.getFirst();

		Thread worker = new Thread(() -> {
			Component result;
			try {
				Files.createDirectories(root);
				SnapshotStore.Meta done = SnapshotStore.create(world, root, meta, previous);
				double seconds = (System.currentTimeMillis() - started) / 1000.0;
				result = Component.translatable("rewind.saved", name, done.maps.size(),
						SnapshotStore.size(done.bytes), SnapshotStore.size(done.newBytes), String.format(Locale.ROOT, "%.1f", seconds))
						.withStyle(ChatFormatting.GREEN);
				Rewind.LOGGER.info("Snapshot {} saved: {} files, {} ({} new) in {} s; maps: {}", name, done.files,
						SnapshotStore.size(done.bytes), SnapshotStore.size(done.newBytes), seconds, String.join(", ", done.maps));
				// Pruning runs after the new snapshot exists, so the new one counts toward
				// autoKeep.
				if ("auto".equals(kind)) {
					SnapshotStore.prune(root, "auto", RewindConfig.get().autoKeep);
				}
			} catch (Exception e) {
				Rewind.LOGGER.error("Snapshot {} failed", name, e);
				result = Component.translatable("rewind.failed", name, e.toString()).withStyle(ChatFormatting.RED);
			}

			// Autosave must resume on the server thread - those flags live on ServerLevel.
			Component outcome = result;
			// This hands control back to the server thread. busy is cleared only here, after
			// noSave is restored, so no new save can start while levels are still paused by this
			// one.
			server.execute(() -> {
				for (ServerLevel level : paused) {
					level.noSave = false;
				}
				paused.clear();
				busy = false;
				reply.accept(outcome);
				broadcastList();
			});
		}, "Rewind snapshot " + name);
		// Non-daemon, so the JVM does not exit on its own while the copy is still running.
		worker.setDaemon(false);
		worker.start();
		return true;
	}

	/** Called from the server tick: keeps world saves paused and runs the auto-snapshot timer. */
	public void tick() {
		if (busy) {
			// Also pause levels whose autosave got enabled after the save started.
			for (ServerLevel level : server.getAllLevels()) {
				if (!level.noSave && !paused.contains(level)) {
					level.noSave = true;
					paused.add(level);
				}
			}
		}

		int minutes = RewindConfig.get().autoIntervalMinutes;
		if (minutes <= 0) {
			return;
		}
		ticks++;
		// The interval is counted in ticks at 20 per second, so 10 minutes is 12000 ticks. A
		// multiple that arrives while a save is busy is skipped, not retried; the next attempt
		// waits for the following multiple.
		if (ticks % (minutes * 20L * 60) == 0 && !busy) {
			save("auto-" + timestamp(), "auto", SnapshotStore.AUTO_DESCRIPTION, "server",
					c -> Rewind.LOGGER.info(c.getString()));
		}
	}

	/** Deletes a snapshot synchronously. The snapshot a pending restore points to is kept. */
	public boolean delete(String name, Consumer<Component> reply) {
		SnapshotStore.Pending pending = SnapshotStore.readPending(root());
		if (busy || pending != null && name.equals(pending.snapshot)) {
			reply.accept(Component.translatable("rewind.busy").withStyle(ChatFormatting.RED));
			return false;
		}
		if (!SnapshotStore.validName(name) || SnapshotStore.readMeta(root().resolve(name)) == null) {
			reply.accept(Component.translatable("rewind.unknown", name).withStyle(ChatFormatting.RED));
			return false;
		}
		try {
			SnapshotStore.delete(root(), name);
			reply.accept(Component.translatable("rewind.deleted", name).withStyle(ChatFormatting.YELLOW));
			broadcastList();
			return true;
		} catch (Exception e) {
			reply.accept(Component.translatable("rewind.failed", name, e.toString()).withStyle(ChatFormatting.RED));
			return false;
		}
	}

	/**
	 * Schedules a restore: writes the pending marker and stops the server. The swap itself happens
	 * on the next start, before the level opens.
	 */
	public boolean restore(String name, String by, Consumer<Component> reply) {
		if (busy || restoring) {
			reply.accept(Component.translatable("rewind.busy").withStyle(ChatFormatting.RED));
			return false;
		}
		if (!SnapshotStore.validName(name) || SnapshotStore.readMeta(root().resolve(name)) == null) {
			reply.accept(Component.translatable("rewind.unknown", name).withStyle(ChatFormatting.RED));
			return false;
		}

		SnapshotStore.Pending pending = new SnapshotStore.Pending();
		pending.snapshot = name;
		pending.requestedBy = by;
		pending.requestedAt = System.currentTimeMillis();
		try {
			SnapshotStore.writePending(root(), pending);
		} catch (Exception e) {
			reply.accept(Component.translatable("rewind.failed", name, e.toString()).withStyle(ChatFormatting.RED));
			return false;
		}

		// This is set only after the marker was written, so a failed write leaves restores
		// possible.
		restoring = true;
		Rewind.LOGGER.warn("{} restores snapshot {} of {}", by, name, worldName());
		Component msg = Component.translatable("rewind.restoring", name, by).withStyle(ChatFormatting.GOLD);
		server.getPlayerList().broadcastSystemMessage(msg, false);

		if (server.isDedicatedServer()) {
			// Dedicated server: after the configured warning delay, kick everyone and stop.
			int countdown = Math.max(0, RewindConfig.get().restoreWarningSeconds);
			Rewind.schedule(server, countdown * 20, () -> {
				// This iterates a copy, so the loop is unaffected if disconnecting changes the
				// live player list.
				for (ServerPlayer onlinePlayer : List.copyOf(server.getPlayerList().getPlayers())) {
					onlinePlayer.connection.disconnect(Component.translatable("rewind.kick", name));
				}
				server.halt(false);
			});
		} else {
			// Singleplayer: tell the host's client which snapshot to restore.
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (server.isSingleplayerOwner(player.nameAndId())) {
					ServerPlayNetworking.send(player, new RewindPayloads.RestoreNow(worldName(), name));
				}
			}
		}
		return true;
	}

	public void broadcastList() {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (Rewind.watching(player)) {
				ServerPlayNetworking.send(player, RewindPayloads.list(this, Rewind.mayManage(player)));
			}
		}
	}
}
