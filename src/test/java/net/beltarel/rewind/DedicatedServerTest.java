/*
 * Drives the /snapshot command through the console of a server started in a temporary game folder,
 * ticking the server from the test thread. The tests share state and must run in their order: test
 * 1 saves "first" and "second", tests 2 to 4 list, inspect and delete them, test 5 adds automatic
 * snapshots, test 6 restores in-process, and test 7 applies a hand-written pending restore in a
 * child JVM. Everything the console receives is collected in one list, and printed() renders it
 * with click actions shown so the replies can be compared as strings.
 */
package net.beltarel.rewind;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The /snapshot jobs at the console of the stand-in dedicated server, ticked by the test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DedicatedServerTest {
	@TempDir
	static Path game;
	static Path world;
	static Path root;
	static MinecraftServer server;
	/**
	 * A copy-on-write list, so printed() can stream it without a ConcurrentModificationException
	 * while replies are still being added.
	 */
	static final List<Component> messages = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws IOException {
		// The level name puts the world in game/myworld, and the default snapshotDir puts its
		// snapshots in game/snapshots/myworld.
		Files.writeString(game.resolve("server.properties"), "level-name=myworld\n");
		world = game.resolve("myworld");
		root = game.resolve("snapshots/myworld");
		SnapshotStoreTest.write(world, "region/r.0.0.mca", "overworld");
		// The region files hold 9 + 4096 = 4105 bytes, which the replies show as "4 KB". The
		// nether is the only map under dimensions/, hence "1 maps".
		SnapshotStoreTest.write(world, "dimensions/minecraft/the_nether/region/r.0.0.mca", "n".repeat(4096));
		server = Main.start(game);
		// Sends every console reply into messages instead of the real console.
		server.console = messages::add;
	}

	/** Runs a console line; returns what it printed, clicks shown. */
	static List<String> console(String line) {
		// Only this line's replies are returned, but replies that come later, such as a finished
		// save, are still appended and show up in the next printed().
		messages.clear();
		server.runConsoleLine(line);
		return printed();
	}

	static List<String> printed() {
		// The cast assumes every reply is a MutableComponent. getStringWithClicks adds click
		// actions as text, such as "<runs /snapshot delete first confirm>".
		return messages.stream().map(m -> ((MutableComponent) m).getStringWithClicks()).toList();
	}

	/** Ticks run by the test, counted for the auto-snapshot timer. */
	static int ticked;

	/**
	 * Ticks until done holds and fails after 3000 ticks. The 10 ms sleep gives the save work time
	 * between ticks, and ticked keeps counting so the auto-snapshot timer phase stays known.
	 */
	static void tickUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++, ticked++) {
			assertTrue(i < 3000);
			server.tickServer();
			TimeUnit.MILLISECONDS.sleep(10);
		}
	}

	static void save(String line) throws InterruptedException {
		// A save first answers "Saving snapshot" at once, then reports " saved: " after later
		// ticks.
		assertTrue(console(line).getFirst().startsWith("Saving snapshot"));
		tickUntil(() -> printed().stream().anyMatch(m -> m.contains(" saved: ")));
	}

	@Test
	@Order(1)
	void saveCopiesTheWorldAndLinksUnchangedFiles() throws Exception {
		assertEquals(List.of("No snapshots of myworld yet."), console("snapshot list"));
		save("/snapshot save first My base");
		assertTrue(printed().getLast().matches("Snapshot first saved: 1 maps, 4 KB \\(4 KB new\\) in \\d+\\.\\d s\\."));
		// Once the save is done, world saving is on again.
		assertFalse(server.overworld().noSave);
		// Only the overworld region changes, so the second snapshot copies it and hard-links the
		// unchanged nether file.
		SnapshotStoreTest.write(world, "region/r.0.0.mca", "overworld, changed");
		save("snapshot save second");
		assertTrue(Files.isRegularFile(root.resolve("second/manifest.json")));
		assertTrue(Files.isSameFile(root.resolve("first/dimensions/minecraft/the_nether/region/r.0.0.mca"),
				root.resolve("second/dimensions/minecraft/the_nether/region/r.0.0.mca")));
		assertEquals("overworld, changed", Files.readString(root.resolve("second/region/r.0.0.mca")));

		assertEquals(List.of("Invalid snapshot name: a/b (letters, digits and . _ + -, at most 48, not starting with a dot)"),
				console("snapshot save a/b"));
		// A save with no name gets a generated snapshot-yyyyMMdd-HHmmss name. While that save
		// runs, any other save is refused.
		console("snapshot save");
		assertEquals(List.of("A snapshot or restore is already in progress."), console("snapshot save third"));
		tickUntil(() -> printed().stream().anyMatch(m -> m.matches("Snapshot snapshot-\\d{8}-\\d{6} saved: .*")));
		// The newest snapshot is the generated one, so deleting it leaves only "first" and
		// "second" for tests 2 to 4.
		SnapshotStore.delete(root, SnapshotStore.list(root).getFirst().name);
	}

	@Test
	@Order(2)
	void listShowsNewestFirstWithTotalsAndRestoreClicks() {
		List<String> lines = console("snapshot list");
		// Linked files are counted only in the snapshot that first wrote them, so the sum of
		// newBytes is the real space used.
		long kept = SnapshotStore.list(root).stream().mapToLong(m -> m.newBytes).sum();
		assertEquals("2 snapshots of myworld, " + SnapshotStore.size(kept) + " on disk:", lines.get(0));
		assertTrue(lines.get(1).startsWith(" second  "));
		assertTrue(lines.get(2).matches(" first  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d  4 KB  My base  \\[restore] <suggests /snapshot restore first>"));
		// messages.get(1) is the row for "second", the newest snapshot.
		assertEquals(ChatFormatting.WHITE, messages.get(1).getStyle().color());
	}

	@Test
	@Order(3)
	void infoShowsOneSnapshotAndNamesComplete() {
		String info = console("snapshot info second").getFirst();
		assertTrue(info.startsWith("Snapshot second (manual)\nCreated: "), info);
		// "second" holds 18 + 4096 bytes ("4 KB"), of which only the 18-byte changed region is
		// new, which rounds to "0 KB".
		assertTrue(info.contains(" by Server, world age 0 days\nFiles: 3, size 4 KB (0 KB new)\n"), info);
		assertTrue(info.endsWith("Maps: minecraft:the_nether\nMods: rewind 1.0.0"), info);
		assertEquals(List.of("Unknown snapshot: nope"), console("snapshot info nope"));
		// A name with a path in it is reported as unknown rather than resolved outside the
		// snapshot folder.
		assertEquals(List.of("Unknown snapshot: ../x"), console("snapshot info ../x"));
		// A trailing tab asks for completion of "s", which only "second" matches.
		assertEquals(List.of("second"), console("snapshot info s\t"));
	}

	@Test
	@Order(4)
	void deleteAsksForConfirmationFirst() {
		// Without "confirm", delete only asks and the folder stays.
		assertEquals(List.of("Delete snapshot first for good? [Confirm] <runs /snapshot delete first confirm>"),
				console("snapshot delete first"));
		assertTrue(Files.isDirectory(root.resolve("first")));
		assertEquals(List.of("Snapshot first deleted."), console("snapshot delete first confirm"));
		assertFalse(Files.exists(root.resolve("first")));
		assertEquals(List.of("Unknown snapshot: first"), console("snapshot delete first confirm"));
	}

	@Test
	@Order(5)
	void autoSnapshotsAreTakenOnTheTimerAndPruned() throws Exception {
		assertEquals(List.of("Automatic snapshots are off."), console("snapshot auto"));
		// The new interval and count are saved to config/rewind.json straight away.
		assertEquals(List.of("Automatic snapshots every 1 minutes, keeping the newest 2."), console("snapshot auto 1 2"));
		assertTrue(Files.readString(game.resolve("config/rewind.json")).contains("\"autoIntervalMinutes\": 1"));
		// At 20 ticks a second, a 1-minute interval is 1200 ticks. Counting from 0 here makes
		// every 1200th tick a snapshot tick.
		ticked = 0;
		for (int round = 1; round <= 3; round++) {
			// Automatic snapshots are named by the second.
			String now = SnapshotManager.timestamp();
			while (now.equals(SnapshotManager.timestamp())) TimeUnit.MILLISECONDS.sleep(20);
			int before = SnapshotStore.list(root).size();
			for (; ticked % 1200 != 1199; ticked++) server.tickServer();
			// No snapshot is taken on ticks 0 to 1199 of a round.
			assertEquals(before, SnapshotStore.list(root).size());
			server.tickServer();
			ticked++;
			assertTrue(SnapshotManager.get().busy());
			tickUntil(() -> !SnapshotManager.get().busy());
			// Round 1 starts with only "second" (before 1), leaving 1 auto. Round 2 starts with
			// before 2, leaving 2. Round 3 starts with before 3, and pruning keeps autoKeep = 2.
			assertEquals(Math.min(2, before), SnapshotStore.list(root).stream().filter(m -> m.kind.equals("auto")).count());
		}
		List<SnapshotStore.Meta> autos = SnapshotStore.list(root).stream().filter(m -> m.kind.equals("auto")).toList();
		assertEquals(2, autos.size());
		assertTrue(autos.getFirst().name.matches("auto-\\d{8}-\\d{6}"));
		assertEquals("Automatic snapshot", SnapshotStore.describe("auto", autos.getFirst().description).getString());
		assertEquals(List.of("Automatic snapshots are off."), console("snapshot auto off"));
		// Turning automatic snapshots off keeps the count that was set.
		assertEquals(2, RewindConfig.get().autoKeep);
	}

	@Test
	@Order(6)
	void restoreCountsDownHaltsAndReplacesTheWorldAtTheStop() throws Exception {
		assertEquals(List.of("Restore snapshot second? The server stops and the world is replaced. [Confirm] <runs /snapshot restore second confirm>"),
				console("snapshot restore second"));
		// Without "confirm", no pending restore is written.
		assertNull(SnapshotStore.readPending(root));
		assertEquals(List.of("Restoring snapshot second, requested by Server."), console("snapshot restore second confirm"));
		assertEquals("second", SnapshotStore.readPending(root).snapshot);
		// While a restore is pending, both save and delete are refused.
		assertEquals(List.of("A snapshot or restore is already in progress."), console("snapshot save late"));
		assertEquals(List.of("A snapshot or restore is already in progress."), console("snapshot delete second confirm"));
		// This content must end up in the safety snapshot, not in the restored world.
		SnapshotStoreTest.write(world, "region/r.0.0.mca", "after the raid");
		// The server runs for 199 more ticks and stops on the 200th, which is the default
		// 10-second warning at 20 ticks a second.
		for (int i = 0; i < 199; i++) server.tickServer();
		assertTrue(server.isRunning());
		server.tickServer();
		assertFalse(server.isRunning());

		// runServer goes through the stop on its own thread. The restore is then awaited by
		// ticking until the pending record is gone.
		Thread serverThread = new Thread(server::runServer);
		serverThread.start();
		serverThread.join(5000);
		tickUntil(() -> SnapshotStore.readPending(root) == null);
		assertEquals("overworld, changed", Files.readString(world.resolve("region/r.0.0.mca")));
		// The safety snapshot is the newest one and holds the world as it was when the server
		// stopped.
		SnapshotStore.Meta safety = SnapshotStore.list(root).getFirst();
		assertTrue(safety.name.startsWith("before-restore-"));
		assertEquals("after the raid", Files.readString(root.resolve(safety.name).resolve("region/r.0.0.mca")));
	}

	@Test
	@Order(7)
	void aPendingRestoreIsAppliedAtTheNextStart() throws Exception {
		SnapshotStore.Pending pending = new SnapshotStore.Pending();
		// The first auto snapshot from test 5 was taken while the overworld region read
		// "overworld, changed".
		pending.snapshot = SnapshotStore.list(root).stream().filter(m -> m.kind.equals("auto")).findFirst().orElseThrow().name;
		SnapshotStore.writePending(root, pending);
		SnapshotStoreTest.write(world, "region/r.0.0.mca", "left pending");
		// A fresh JVM runs the server's Main in the game folder, so the pending record is handled
		// at start-up.
		Process next = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main")
				.directory(game.toFile()).redirectErrorStream(true).start();
		// Writing "stop" and closing stdin makes the server shut down right after starting.
		next.getOutputStream().write("stop\n".getBytes());
		next.getOutputStream().close();
		// readAllBytes drains the output until the process ends, so the child cannot block on a
		// full pipe before waitFor.
		String out = new String(next.getInputStream().readAllBytes());
		assertTrue(next.waitFor(30, TimeUnit.SECONDS));
		assertTrue(out.contains("Restored snapshot " + pending.snapshot + " into " + world + " before start-up"), out);
		assertEquals("overworld, changed", Files.readString(world.resolve("region/r.0.0.mca")));
		assertNull(SnapshotStore.readPending(root));
	}
}
