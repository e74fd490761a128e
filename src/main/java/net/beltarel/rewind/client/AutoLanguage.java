package net.beltarel.rewind.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

/**
	Switches the game language to German once when the system language is German.

	Two paths: before the options are loaded, options.txt is edited directly; with the options
	already loaded, the language is set on them and applied with a resource reload once the
	client has started.

	Players who chose a language themselves keep it - only `en_us` is ever replaced.
*/
public final class AutoLanguage
{
	private static final String GERMAN = "de_de";

	/**
	 * Guards repeat calls within one run; the marker file guards across runs.
	 */
	private static boolean done;

	private AutoLanguage() {}

	public static void apply()
	{
		if (done)
			return;
		done = true;

		Path gameDir = FabricLoader.getInstance().getGameDir();
		Path marker = gameDir.resolve("config").resolve("auto-language.done");
		if (Files.exists(marker))
			return;

		try
		{
			// The marker is written whatever the system language is, so the check happens only on
			// the first start.
			if ("de".equalsIgnoreCase(Locale.getDefault().getLanguage()))
				switchToGerman(gameDir);
			Files.createDirectories(marker.getParent());
			Files.writeString(marker,
				"Game language was set from the system language (" + Locale.getDefault() + ") once."
				+ " Delete this file to do it again.\n", StandardCharsets.UTF_8);
		}
		catch (IOException | RuntimeException e)
		{
			// No marker written - it gets retried next start
		}
	}

	private static void switchToGerman(Path gameDir) throws IOException
	{
		Minecraft mc = Minecraft.getInstance();
		// Without an options object, options.txt is edited on disk; with one, the loaded options
		// are changed instead.
		if (mc == null || mc.options == null)
		{
			// The options are not loaded yet - edit options.txt directly
			Path options = gameDir.resolve("options.txt");
			if (!Files.exists(options))
			{
				// A new file gets only the running game's data version and the language.
				Files.writeString(options,
					"version:" + SharedConstants.getCurrentVersion().dataVersion().version() + "\n"
						+ "lang:" + GERMAN + "\n", StandardCharsets.UTF_8);
				return;
			}

			List<String> lines = new ArrayList<>(Files.readAllLines(options, StandardCharsets.UTF_8));
			boolean found = false;
			for (int i = 0; i < lines.size(); i++)
			{
				if (lines.get(i).startsWith("lang:"))
				{
					found = true;
					// Any other value, even on a later lang line, returns before the file is
					// written, so nothing is changed.
					if (!lines.get(i).equals("lang:en_us"))
						return; // The player chose a language - hands off

					lines.set(i, "lang:" + GERMAN);
				}
			}
			// A file without any lang line gets one appended at the end.
			if (!found)
				lines.add("lang:" + GERMAN);
			Files.write(options, lines, StandardCharsets.UTF_8);
			return;
		}

		// The options are loaded - set the language and apply it with a reload once the client has started
		if (!"en_us".equals(mc.options.languageCode))
			return;

		// The field is set now; selecting, saving and the resource reload wait for client start.
		mc.options.languageCode = GERMAN;
		ClientLifecycleEvents.CLIENT_STARTED.register(client ->
		{
			client.getLanguageManager().setSelected(GERMAN);
			client.options.save();
			client.reloadResourcePacks();
		});
	}
}
