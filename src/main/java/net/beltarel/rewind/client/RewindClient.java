package net.beltarel.rewind.client;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import net.beltarel.rewind.Rewind;
import net.beltarel.rewind.SnapshotStore;
import net.beltarel.rewind.network.RewindPayloads;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
	The client side: the snapshot screen in the pause menu, and restoring.

	Restoring waits until no server exists and no world is open, and only then goes to the files.
*/
public class RewindClient implements ClientModInitializer
{
	// What the server asked to restore, carried from the server message through the disconnect
	// to the tick loop
	private static String restoreWorld;
	private static String restoreSnapshot;
	/**
	 * Changed only on the client thread. Phase 2 keeps tick from starting a second worker while
	 * one runs, and the worker resets it to 0 through mc.execute.
	 */
	private static int phase; // 0 idle, 1 waiting for the world to close, 2 restoring

	/** The last snapshot restored this session. */
	public static volatile String lastRestored = "";

	private static boolean testMode()
	{
		// Reads the JVM system property rewind.test, e.g. -Drewind.test=true.
		return Boolean.getBoolean("rewind.test"); // Test mode: no screens, no disconnect, no reopening
	}

	@Override
	public void onInitializeClient()
	{
		// Players who never touched the language get German, once
		AutoLanguage.apply();

		ClientPlayNetworking.registerGlobalReceiver(RewindPayloads.ListReply.TYPE,
			(payload, context) -> context.client().execute(() -> SnapshotScreen.receive(payload)));

		ClientPlayNetworking.registerGlobalReceiver(RewindPayloads.RestoreNow.TYPE, (payload, context) ->
			context.client().execute(() ->
			{
				Minecraft mc = context.client();
				// Rejects anything but one plain folder name: "a/b" has parent base/a, and neither
				// "." nor ".." has base as its parent.
				if (!isWorldFolder(mc, payload.world()))
				{
					Rewind.LOGGER.warn("Ignoring restore request for invalid world name {}", payload.world());
					return;
				}
				restoreWorld = payload.world();
				restoreSnapshot = payload.snapshot();
				phase = 1;
				// In test mode nothing disconnects, so phase 1 waits until the world closes some
				// other way.
				if (!testMode())
					mc.disconnectWithSavingScreen();
			}));

		ClientTickEvents.END_CLIENT_TICK.register(RewindClient::tick);

		// Adds the snapshot button to the pause menu when the server speaks the mod's protocol
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
		{
			if (!(screen instanceof PauseScreen) || !ClientPlayNetworking.canSend(RewindPayloads.Action.TYPE))
				return;
			Screens.getWidgets(screen).add(Button.builder(
				Component.translatable("rewind.screen.button"),
				b -> client.gui.setScreen(new SnapshotScreen(screen)))
				.bounds(4, height - 24, 98, 20)
				.build());
		});
	}

	// A world is a single folder directly inside the saves folder
	private static boolean isWorldFolder(Minecraft mc, String world)
	{
		if (world == null || world.isEmpty())
			return false;
		try
		{
			// Both sides are absolute and normalised, so "." segments or a relative saves path
			// cannot skew the parent comparison.
			Path base = mc.getLevelSource().getBaseDir().toAbsolutePath().normalize();
			Path dir = base.resolve(world).normalize();
			return base.equals(dir.getParent());
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	private static void tick(Minecraft mc)
	{
		// --- Once nothing is open anymore, restore the snapshot off the main thread ---
		if (phase == 1 && mc.getSingleplayerServer() == null && mc.level == null)
		{
			phase = 2;
			String world = restoreWorld;
			String snapshot = restoreSnapshot;
			if (!testMode())
				mc.gui.setScreen(new GenericMessageScreen(Component.translatable("rewind.client.restoring", snapshot)));

			Path game = FabricLoader.getInstance().getGameDir();
			// Resolved on the client thread; the worker only uses these captured values.
			Path dir = mc.getLevelSource().getBaseDir().resolve(world);
			Thread worker = new Thread(() ->
			{
				Exception error = null;
				// 20 attempts 500 ms apart give about ten seconds. An interrupt stops retrying and
				// keeps the last error, so it ends as a failure.
				for (int attempt = 0; attempt < 20; attempt++) // Retried while the files may still be in use
				{
					try
					{
						SnapshotStore.applyPending(dir, SnapshotStore.root(game, world));
						error = null;
						break;
					}
					catch (Exception e)
					{
						error = e;
						try { Thread.sleep(500); } catch (InterruptedException ignored) { break; }
					}
				}
				Exception failed = error;
				mc.execute(() ->
				{
					// Reset on the client thread whatever the outcome, so a later restore request
					// can start again.
					phase = 0;
					if (failed != null)
					{
						Rewind.LOGGER.error("Restoring snapshot {} failed", snapshot, failed);
						mc.gui.setScreen(new TitleScreen());
						return;
					}

					Rewind.LOGGER.info("Restored snapshot {} of {}, reopening", snapshot, world);
					lastRestored = snapshot;
					if (!testMode())
					{
						mc.createWorldOpenFlows().openWorld(world, () -> mc.gui.setScreen(new TitleScreen()));
					}
				});
			}, "Rewind restore");
			worker.start();
		}
	}
}
