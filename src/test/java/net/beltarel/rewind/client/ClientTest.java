/*
 * Plays the mod's client side through a Minecraft instance that the test ticks and feeds with
 * typed and clicked input. Rendered frames are read back as text lines that name each widget with
 * its position and size. The ordered tests share the world w1: the first saves and deletes through
 * the Rewind panel of the pause menu, the second restores it when leaving the world, and the third
 * joins a dedicated server as a player without permission to manage snapshots.
 */
package net.beltarel.rewind.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.beltarel.rewind.SnapshotStore;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The side panel and the singleplayer restore through the stand-in client, ticked by the test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientTest {
	@TempDir
	static Path game;
	static Path world;
	static Path root;
	static Minecraft mc;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("rewind.test", "true");
		world = game.resolve("saves/w1");
		root = game.resolve("snapshots/w1");
		Files.createDirectories(world.resolve("region"));
		Files.writeString(world.resolve("region/r.0.0.mca"), "as saved");
		mc = Minecraft.start(game);
		mc.createWorldOpenFlows().openWorld("w1", () -> fail("w1 does not open"));
	}

	static void tickUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// On timeout, the last frame is shown to tell what the screen held.
			assertTrue(i < 3000, () -> String.join("\n", mc.lastFrame()));
			mc.tick();
			TimeUnit.MILLISECONDS.sleep(10);
		}
	}

	static boolean shows(String text) {
		return mc.lastFrame().stream().anyMatch(line -> line.contains(text));
	}

	/** Opens the pause menu and clicks the Rewind button. */
	static void openPanel() throws InterruptedException {
		// Closes any open screen so that "esc" opens the pause menu rather than closing something.
		mc.gui.setScreen(null);
		mc.input("esc");
		tickUntil(() -> shows("Button 4,216 98x20 [Rewind]"));
		// (10, 220) falls inside the Rewind button, which spans 4 to 102 across and 216 to 236
		// down.
		mc.input("click 10 220");
		// The panel shows "Waiting for the server" until the snapshot list arrives.
		tickUntil(() -> shows("screen SnapshotScreen") && !shows("Waiting for the server"));
	}

	@Test
	@Order(1)
	void panelSavesAndDeletesWithTwoClicks() throws Exception {
		openPanel();
		assertTrue(shows("text 37,60 No snapshots yet."));
		// Fills the name box and the description box, then clicks the save button at (320, 35).
		for (String line : new String[] {"click 40 35", "type base", "click 160 35", "type My base", "click 320 35"}) mc.input(line);
		tickUntil(() -> shows("text 37,57 base"));
		assertTrue(shows("2026") && shows("My base"));
		// After the save, the name box is empty again and shows its hint.
		assertTrue(shows("EditBox 33,28 110x18 [Name] hint"));

		// The first click on the delete button at (340, 60) only asks "Sure?". The folder is
		// removed only after the second click.
		mc.input("click 340 60");
		tickUntil(() -> shows("Sure?"));
		assertTrue(Files.isDirectory(root.resolve("base")));
		mc.input("click 340 60");
		tickUntil(() -> shows("No snapshots yet."));
		assertFalse(Files.exists(root.resolve("base")));

		mc.input("click 40 35");
		mc.input("type a b");
		mc.input("click 320 35");
		// A name with a space is refused, and the refusal arrives as a chat message.
		tickUntil(() -> mc.chat.stream().anyMatch(c -> c.getString().startsWith("Invalid snapshot name: a b")));
		mc.input("click 320 35");
		// The next save click produces a snapshot with a generated snapshot- name.
		tickUntil(() -> shows("text 37,57 snapshot-"));
		// This click leaves the panel for the pause menu.
		mc.input("click 180 215");
		assertInstanceOf(PauseScreen.class, mc.gui.screen);
	}

	@Test
	@Order(2)
	void singleplayerRestoreReplacesTheWorldOffTheClientThread() throws Exception {
		// Changes the world after the snapshot, so the restore has something to undo.
		Files.writeString(world.resolve("region/r.0.0.mca"), "played on");
		openPanel();
		String name = SnapshotStore.list(root).getFirst().name;
		mc.input("click 280 60");
		mc.input("click 280 60");
		// A pending restore is recorded after the second click on the restore button.
		tickUntil(() -> SnapshotStore.readPending(root) != null);
		mc.disconnectWithSavingScreen();
		// The restore is applied only after leaving the world. RewindClient.lastRestored names the
		// snapshot once it is done.
		tickUntil(() -> name.equals(RewindClient.lastRestored));
		assertEquals("as saved", Files.readString(world.resolve("region/r.0.0.mca")));
		String safety = SnapshotStore.list(root).getFirst().name;
		assertEquals("played on", Files.readString(root.resolve(safety).resolve("region/r.0.0.mca")));
	}

	@Test
	@Order(3)
	void aPlayerWhoMayNotManageSeesTheListOnly() throws Exception {
		// With no world open, a new pause menu has no Rewind button.
		assertFalse(new PauseScreen().widgets().stream().anyMatch(w -> w.describe().contains("Rewind")));
		MinecraftServer server = MinecraftServer.dedicated(game);
		server.start();
		Thread thread = new Thread(server::runServer);
		thread.start();
		mc.joinDedicated(server, false);
		openPanel();
		assertTrue(shows("You are not allowed to manage snapshots."));
		// The list is shown without any restore buttons.
		assertFalse(shows("Restore"));
		mc.input("click 320 35");
		tickUntil(() -> mc.chat.stream().anyMatch(c -> c.getString().equals("You are not allowed to manage snapshots.")));
		mc.input("/snapshot list");
		// For a player who may not use it, the command is not found at all, so the line fails as
		// unknown.
		tickUntil(() -> mc.chat.stream().anyMatch(c -> c.getString().startsWith("Unknown or incomplete command")));
		server.halt(true);
	}
}
