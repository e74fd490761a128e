package net.beltarel.rewind;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Reads and writes snapshots on disk.
 *
 * <p>Layout: {@code <snapshots>/<world>/<name>/} holds {@code snapshot.json}, {@code manifest.json}
 * and the copied world folders. Snapshots are written under a {@code .partial-} name and renamed
 * into place, so a crash can leave a partial directory but never a broken one.
 */
public final class SnapshotStore {
	public static final String META = "snapshot.json";
	public static final String MANIFEST = "manifest.json";
	public static final String PENDING = "pending_restore.json";

	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.+-]{1,48}");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/** Description given to automatic snapshots; {@link #describe} translates it. */
	public static final String AUTO_DESCRIPTION = "Automatic snapshot";

	private SnapshotStore() {
	}

	/** Snapshot name: letters, digits and {@code . _ + -}, 1..48 chars, not starting with a dot. */
	public static boolean validName(String name) {
		// The leading-dot check rejects ".", ".." and ".partial-" names, so a snapshot can never
		// collide with a partial directory.
		return name != null && NAME.matcher(name).matches() && !name.startsWith(".");
	}

	public static Path root(Path gameDir, String world) {
		return gameDir.resolve(RewindConfig.get().snapshotDir).resolve(world);
	}

	public static List<Meta> list(Path root) {
		List<Meta> out = new ArrayList<>();
		if (!Files.isDirectory(root)) {
			return out;
		}
		try (Stream<Path> dirs = Files.list(root)) {
			// Entries without a readable snapshot.json are skipped, including .partial-
			// directories and pending_restore.json.
			for (Path dir : (Iterable<Path>) dirs::iterator) {
				Meta meta = readMeta(dir);
				if (meta != null) {
					out.add(meta);
				}
			}
		} catch (IOException e) {
			Rewind.LOGGER.error("Could not list {}", root, e);
		}
		// Newest first. SnapshotManager takes the first entry as the link source, and prune keeps
		// the first keep entries of a kind.
		out.sort(Comparator.comparingLong((Meta m) -> m.created).reversed());
		return out;
	}

	public static Meta readMeta(Path dir) {
		Path file = dir.resolve(META);
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try (Reader reader = Files.newBufferedReader(file)) {
			return GSON.fromJson(reader, Meta.class);
		} catch (Exception e) {
			return null;
		}
	}

	private static void write(Path file, Object value) throws IOException {
		// Writing goes to a sibling .tmp first, so the target changes only once the whole JSON is
		// on disk.
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		try (Writer writer = Files.newBufferedWriter(tmp)) {
			GSON.toJson(value, writer);
		}
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * This maps relative paths, with '/' separators, to {size, mtime in ms}. A missing or
	 * unreadable manifest yields an empty map, so every file gets copied.
	 */
	private static Map<String, long[]> readManifest(Path dir) {
		Path file = dir.resolve(MANIFEST);
		if (!Files.isRegularFile(file)) {
			return Map.of();
		}
		try (Reader reader = Files.newBufferedReader(file)) {
			Map<String, long[]> m = GSON.fromJson(reader, new TypeToken<Map<String, long[]>>() {
			}.getType());
			return m == null ? Map.of() : m;
		} catch (Exception e) {
			return Map.of();
		}
	}

	/** Snapshot metadata, stored as {@code snapshot.json}. */
	public static class Meta {
		public String name;
		public String kind = "manual";
		public String description = "";
		public String createdBy = "";
		public long created;
		public long gameTime;
		/** Files this snapshot references (new files plus files unchanged since the last one). */
		public long files;
		/** Total size of those files. */
		public long bytes;
		/** Bytes actually copied. Hard links added no space. */
		public long newBytes;
		public List<String> mods = new ArrayList<>();
		/** Dimensions this snapshot covers, as {@code namespace:path}. */
		public List<String> maps = new ArrayList<>();
	}

	/** Maps a path under {@code dimensions/<namespace>/<path>/} to {@code namespace:path}, otherwise null. */
	public static String mapOf(String rel) {
		String[] parts = rel.split("/");
		// Example: "dimensions/minecraft/the_nether/region/r.0.0.mca" gives
		// "minecraft:the_nether". Paths outside dimensions/, such as "region/r.0.0.mca", give
		// null.
		return parts.length >= 4 && parts[0].equals("dimensions") ? parts[1] + ":" + parts[2] : null;
	}

	public static class Pending {
		public String snapshot;
		public String requestedBy = "";
		public long requestedAt;
	}

	// region creating

	private static final class Counter {
		long files;
		long bytes;
		long newBytes;
	}

	private static boolean skipped(Path rel) {
		String name = rel.getFileName() == null ? "" : rel.getFileName().toString();
		// session.lock belongs to the running server; top-level .tmp files are left out too.
		return name.equals("session.lock") || name.endsWith(".tmp") && rel.getNameCount() == 1;
	}

	/**
	 * Copies {@code world} into a new snapshot directory under {@code root}, hard-linking files
	 * that {@code previous} already has. The caller must ensure the world is not being written to
	 * for the duration of the call.
	 */
	public static Meta create(Path world, Path root, Meta meta, @Nullable Meta previous) throws IOException {
		Path target = root.resolve(meta.name);
		Path partial = root.resolve(".partial-" + meta.name);
		// This removes leftovers from an earlier failed attempt under the same name.
		deleteTree(partial);
		Files.createDirectories(partial);

		Path prevDir = previous == null ? null : root.resolve(previous.name);
		Map<String, long[]> previousManifest = prevDir == null ? Map.of() : readManifest(prevDir);
		Map<String, long[]> manifest = new HashMap<>();
		Counter counter = new Counter();

		Files.walkFileTree(world, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Directories are recreated even when all their files are skipped, so empty
				// folders survive.
				Files.createDirectories(partial.resolve(world.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Path rel = world.relativize(file);
				// walkFileTree does not follow links here, so symbolic links and other non-regular
				// entries are left out.
				if (skipped(rel) || !attrs.isRegularFile()) {
					return FileVisitResult.CONTINUE;
				}
				// Backslashes are normalized so that keys match between manifests written on
				// Windows and on other systems.
				String key = rel.toString().replace('\\', '/');
				long size = attrs.size();
				long mtime = attrs.lastModifiedTime().toMillis();
				Path dest = partial.resolve(rel.toString());

				boolean linked = false;
				long[] before = previousManifest.get(key);
				// Only size and modification time are compared, not content. A file rewritten with
				// the same size and mtime would be linked to the old copy.
				if (before != null && before[0] == size && before[1] == mtime) {
					try {
						// The link shares storage with the previous snapshot's file. It counts
						// toward bytes but not newBytes.
						Files.createLink(dest, prevDir.resolve(rel.toString()));
						linked = true;
					} catch (IOException | UnsupportedOperationException e) {
						// Linking not possible: fall back to a real copy below.
					}
				}
				if (!linked) {
					Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					counter.newBytes += size;
				}
				manifest.put(key, new long[]{size, mtime});
				counter.files++;
				counter.bytes += size;
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				// An unreadable file must not abort the whole snapshot.
				Rewind.LOGGER.warn("Skipping unreadable file {}: {}", file, exc.toString());
				return FileVisitResult.CONTINUE;
			}
		});

		meta.files = counter.files;
		meta.bytes = counter.bytes;
		meta.newBytes = counter.newBytes;
		meta.maps = manifest.keySet().stream().map(SnapshotStore::mapOf).filter(Objects::nonNull).distinct().sorted().toList();
		// Both files are written into the partial directory before the rename. list() only picks
		// up directories with a readable snapshot.json, so partial ones never show.
		write(partial.resolve(MANIFEST), manifest);
		write(partial.resolve(META), meta);

		// Replace any snapshot already occupying this name.
		deleteTree(target);
		Files.move(partial, target);
		return meta;
	}

	// endregion

	// region restoring

	/**
	 * Replaces the world with {@code snapshot} and moves the previous world aside as
	 * {@code safetyName}. The previous world must not have a running server on it.
	 *
	 * <p>The new tree is assembled in a sibling directory first, so the old world is untouched until
	 * the replacement is complete. The slow part - copying the files - therefore happens before
	 * anything irreversible.
	 */
	public static void restore(Path world, Path root, String snapshot, @Nullable String safetyName, Meta safetyMeta)
			throws IOException {
		Path source = root.resolve(snapshot);
		if (readMeta(source) == null) {
			throw new IOException("No snapshot named " + snapshot);
		}

		// fresh is a sibling of world, so the final move stays within one parent directory.
		Path fresh = world.resolveSibling(world.getFileName() + ".rewind-restoring");
		deleteTree(fresh);
		copyTree(source, fresh);
		// snapshot.json and manifest.json are snapshot metadata, not part of the world.
		Files.deleteIfExists(fresh.resolve(META));
		Files.deleteIfExists(fresh.resolve(MANIFEST));

		if (Files.exists(world)) {
			if (safetyName != null) {
				Path aside = root.resolve(safetyName);
				deleteTree(aside);
				// The lock is removed so the safety snapshot, like snapshots made by create, does
				// not contain it.
				Files.deleteIfExists(world.resolve("session.lock"));
				try {
					Files.move(world, aside);
				} catch (IOException e) {
					// Move failed: fall back to a copy, then drop the old world.
					copyTree(world, aside);
					deleteTree(world);
				}
				safetyMeta.name = safetyName;
				Map<String, long[]> manifest = new HashMap<>();
				Counter counter = new Counter();
				// The safety snapshot gets a real manifest so a later create can hard-link against
				// it. Everything in it was written fresh, so newBytes equals bytes.
				try (Stream<Path> walk = Files.walk(aside)) {
					for (Path file : (Iterable<Path>) walk::iterator) {
						if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
							long size = Files.size(file);
							manifest.put(aside.relativize(file).toString().replace('\\', '/'),
									new long[]{size, Files.getLastModifiedTime(file).toMillis()});
							counter.files++;
							counter.bytes += size;
						}
					}
				}
				safetyMeta.files = counter.files;
				safetyMeta.bytes = counter.bytes;
				safetyMeta.newBytes = counter.bytes;
				write(aside.resolve(MANIFEST), manifest);
				write(aside.resolve(META), safetyMeta);
			} else {
				deleteTree(world);
			}
		}
		// When world did not exist, fresh simply becomes the world.
		Files.move(fresh, world);
	}

	public static void delete(Path root, String snapshot) throws IOException {
		deleteTree(root.resolve(snapshot));
	}

	// endregion

	// region pending restore

	public static @Nullable Pending readPending(Path root) {
		Path file = root.resolve(PENDING);
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try (Reader reader = Files.newBufferedReader(file)) {
			return GSON.fromJson(reader, Pending.class);
		} catch (Exception e) {
			return null;
		}
	}

	public static void writePending(Path root, Pending pending) throws IOException {
		Files.createDirectories(root);
		write(root.resolve(PENDING), pending);
	}

	public static void clearPending(Path root) {
		// Without removing the marker, every future start would restore again.
		try {
			Files.deleteIfExists(root.resolve(PENDING));
		} catch (IOException e) {
			Rewind.LOGGER.error("Could not remove {}", root.resolve(PENDING), e);
		}
	}

	/**
	 * Carries out a scheduled restore, if one is pending. Call this when no server instance is
	 * running. Returns the snapshot that was restored, or null.
	 */
	public static @Nullable String applyPending(Path world, Path root) throws IOException {
		Pending pending = readPending(root);
		if (pending == null) {
			return null;
		}
		// Second resolution: a second restore within the same second replaces the earlier safety
		// snapshot.
		String safety = "before-restore-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		Meta meta = new Meta();
		meta.kind = "before-restore";
		meta.description = "The world as it was before snapshot " + pending.snapshot + " was restored";
		meta.createdBy = pending.requestedBy;
		meta.created = System.currentTimeMillis();
		restore(world, root, pending.snapshot, safety, meta);
		// The marker is cleared only after restore returns. If restore throws, the marker stays
		// and the next start tries again.
		clearPending(root);
		// Pruning runs after the restore, so the new safety snapshot counts toward
		// keepBeforeRestore.
		prune(root, "before-restore", RewindConfig.get().keepBeforeRestore);
		return pending.snapshot;
	}

	// endregion

	// region shared helpers

	/** Deletes the oldest snapshots of {@code kind} beyond {@code keep}. {@code keep <= 0} deletes them all. */
	public static void prune(Path root, String kind, int keep) {
		List<Meta> all = list(root);
		int n = 0;
		for (Meta meta : all) {
			if (kind.equals(meta.kind)) {
				n++;
				// Example: with keep 3 and five matching snapshots, the two oldest are deleted,
				// because list() is newest first.
				if (n > Math.max(0, keep)) {
					try {
						delete(root, meta.name);
						Rewind.LOGGER.info("Pruned old snapshot {}", meta.name);
					} catch (IOException e) {
						Rewind.LOGGER.error("Could not delete {}", meta.name, e);
					}
				}
			}
		}
	}

	public static void copyTree(Path from, Path to) throws IOException {
		Files.walkFileTree(from, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// The same skip rules as create apply, so session.lock and top-level .tmp files
				// are not copied.
				if (!skipped(from.relativize(file))) {
					Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.COPY_ATTRIBUTES);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	public static void deleteTree(Path dir) throws IOException {
		// A missing path is a no-op.
		if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		Files.walkFileTree(dir, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
				Files.delete(d);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	// endregion

	// region presentation

	// Descriptions this mod writes itself are stored in English; these turn them into translatable text.
	private static final Pattern BEFORE_RESTORE = Pattern.compile("The world as it was before snapshot (.+) was restored");

	public static MutableComponent describe(String kind, String description) {
		// Only the exact English text this mod writes is translated. User descriptions are shown
		// as typed.
		if ("auto".equals(kind) && AUTO_DESCRIPTION.equals(description)) {
			return Component.translatable("rewind.description.auto");
		}
		if ("before-restore".equals(kind) && description != null) {
			Matcher matcher = BEFORE_RESTORE.matcher(description);
			if (matcher.matches()) {
				return Component.translatable("rewind.description.before_restore", matcher.group(1));
			}
		}
		return Component.literal(description == null ? "" : description);
	}

	public static MutableComponent kindName(String kind) {
		// '-' becomes '_', so "before-restore" looks up rewind.kind.before_restore. Unknown kinds
		// fall back to the raw kind.
		return Component.translatableWithFallback("rewind.kind." + kind.replace('-', '_'), kind);
	}

	// endregion

	public static String size(long bytes) {
		// Example: 1572864 bytes gives "1.5 MB". Anything under 1 MB is shown in KB, and 0 gives
		// "0 KB".
		if (bytes >= 1024L * 1024 * 1024) {
			return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
		}
		if (bytes >= 1024 * 1024) {
			return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
		}
		return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
	}
}
