/*
 * Tests SnapshotStore directly on small worlds, each test in its own folder under a shared
 * temporary game folder so no test sees another's snapshots. meta() hands out rising creation
 * times, so the newest-first order of list() does not depend on the clock. The tests cover copying
 * and hard-linking on creation, applying a pending restore and failing to, pruning by kind, and
 * name and size formatting. write() is also used by DedicatedServerTest.
 */
package net.beltarel.rewind;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotStoreTest {
	@TempDir
	static Path game;
	/**
	 * Each meta() call takes the next value, so a later snapshot always counts as newer.
	 */
	private static long created = 1_000;

	@BeforeAll
	static void loader() throws IOException {
		FabricLoader.load(game, EnvType.SERVER);
	}

	static void write(Path world, String file, String text) throws IOException {
		// Creates missing parent folders so nested paths such as dimensions/… can be written in
		// one call.
		Files.createDirectories(world.resolve(file).getParent());
		Files.writeString(world.resolve(file), text);
	}

	private static SnapshotStore.Meta meta(String name, String kind) {
		SnapshotStore.Meta meta = new SnapshotStore.Meta();
		meta.name = name;
		meta.kind = kind;
		meta.created = created++;
		return meta;
	}

	private static List<String> names(Path root) {
		return SnapshotStore.list(root).stream().map(m -> m.name).toList();
	}

	@Test
	void secondSnapshotLinksUnchangedFilesAndCopiesChangedOnes() throws IOException {
		Path world = game.resolve("create/world");
		Path root = game.resolve("create/snapshots");
		write(world, "region/r.0.0.mca", "overworld");
		write(world, "dimensions/minecraft/the_nether/region/r.0.0.mca", "nether");
		write(world, "session.lock", "locked");
		// With no previous snapshot there is nothing to link against, so every file is copied.
		SnapshotStore.Meta first = SnapshotStore.create(world, root, meta("first", "manual"), null);
		assertEquals(List.of("minecraft:the_nether"), first.maps);
		assertEquals(2, first.files);
		// session.lock is skipped, leaving 2 files: 9 bytes of "overworld" plus 6 of "nether" = 15
		// new bytes.
		assertEquals(15, first.newBytes);
		assertFalse(Files.exists(root.resolve("first/session.lock")));

		write(world, "region/r.0.0.mca", "overworld, changed");
		SnapshotStore.Meta second = SnapshotStore.create(world, root, meta("second", "manual"), first);
		// The total is 18 ("overworld, changed") + 6 = 24 bytes. Only the 18-byte changed region
		// is new, because the nether file is linked to "first".
		assertEquals(24, second.bytes);
		assertEquals(18, second.newBytes);
		assertTrue(Files.isSameFile(root.resolve("first/dimensions/minecraft/the_nether/region/r.0.0.mca"),
				root.resolve("second/dimensions/minecraft/the_nether/region/r.0.0.mca")));
		// The changed file was copied, not written through a link, so "first" keeps its old
		// content.
		assertEquals("overworld", Files.readString(root.resolve("first/region/r.0.0.mca")));
		assertEquals(List.of("second", "first"), names(root));
	}

	@Test
	void applyPendingRestoresAndKeepsTheOldWorld() throws IOException {
		Path world = game.resolve("restore/world");
		Path root = game.resolve("restore/snapshots");
		write(world, "region/r.0.0.mca", "old");
		SnapshotStore.create(world, root, meta("snap", "manual"), null);
		write(world, "region/r.0.0.mca", "new");
		write(world, "added.txt", "added");
		// With no pending record, nothing is done and null is returned.
		assertNull(SnapshotStore.applyPending(world, root));

		SnapshotStore.Pending pending = new SnapshotStore.Pending();
		pending.snapshot = "snap";
		pending.requestedBy = "tester";
		SnapshotStore.writePending(root, pending);
		assertEquals("snap", SnapshotStore.applyPending(world, root));
		assertEquals("old", Files.readString(world.resolve("region/r.0.0.mca")));
		// Files added after the snapshot are gone, and the snapshot's own META file is not copied
		// into the world.
		assertFalse(Files.exists(world.resolve("added.txt")));
		assertFalse(Files.exists(world.resolve(SnapshotStore.META)));
		assertNull(SnapshotStore.readPending(root));

		SnapshotStore.Meta safety = SnapshotStore.list(root).getFirst();
		assertEquals("before-restore", safety.kind);
		// The safety snapshot takes requestedBy from the pending record as its creator.
		assertEquals("tester", safety.createdBy);
		assertEquals("new", Files.readString(root.resolve(safety.name).resolve("region/r.0.0.mca")));
		assertEquals("The world as it was before snapshot snap was restored",
				SnapshotStore.describe(safety.kind, safety.description).getString());
	}

	@Test
	void aPendingRestoreOfAMissingSnapshotFailsAndStaysPending() throws IOException {
		Path world = game.resolve("missing/world");
		Path root = game.resolve("missing/snapshots");
		write(world, "level.dat", "kept");
		SnapshotStore.Pending pending = new SnapshotStore.Pending();
		pending.snapshot = "gone";
		SnapshotStore.writePending(root, pending);
		// A missing snapshot throws, keeps the pending record and leaves the world untouched.
		assertThrows(IOException.class, () -> SnapshotStore.applyPending(world, root));
		assertEquals("gone", SnapshotStore.readPending(root).snapshot);
		assertEquals("kept", Files.readString(world.resolve("level.dat")));
	}

	@Test
	void pruneDeletesTheOldestOfOneKindOnly() throws IOException {
		Path world = game.resolve("prune/world");
		Path root = game.resolve("prune/snapshots");
		write(world, "level.dat", "x");
		// Created in this order, so auto-1 is the oldest auto and auto-3 the newest.
		for (String name : List.of("auto-1", "manual", "auto-2", "auto-3")) {
			SnapshotStore.create(world, root, meta(name, name.startsWith("auto") ? "auto" : "manual"), null);
		}
		// Keeps the 2 newest "auto" snapshots and leaves the "manual" one alone.
		SnapshotStore.prune(root, "auto", 2);
		assertEquals(List.of("auto-3", "auto-2", "manual"), names(root));
		// A count of 0 removes every snapshot of that kind.
		SnapshotStore.prune(root, "auto", 0);
		assertEquals(List.of("manual"), names(root));
	}

	@Test
	void namesAreCheckedAndSizesShown() {
		// Allowed names use letters, digits and . _ + -, with at most 48 characters. Null, empty,
		// a leading dot, a slash, a space or 49 characters are refused.
		for (String good : List.of("a", "snap-1.2_x+y", "x".repeat(48))) assertTrue(SnapshotStore.validName(good), good);
		for (String bad : new String[] {null, "", ".hidden", "..", "a/b", "a b", "x".repeat(49)}) {
			assertFalse(SnapshotStore.validName(bad), bad);
		}
		assertEquals("0 KB", SnapshotStore.size(0));
		// 1572864 bytes is 1.5 × 1048576, shown as "1.5 MB". 2L << 30 is 2 × 1073741824, shown
		// with two decimals as "2.00 GB".
		assertEquals("1.5 MB", SnapshotStore.size(1572864));
		assertEquals("2.00 GB", SnapshotStore.size(2L << 30));
	}
}
