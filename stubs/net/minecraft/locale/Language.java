// Stand-in for Minecraft (stubs/): the texts of the selected language, read from every mod's
// assets/<namespace>/lang/<code>.json on the classpath, en_us filling the gaps.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public class Language {
    private static Language instance;

    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = load("en_us");
        return instance;
    }

    /** Selects a language: its texts first, then en_us. */
    public static synchronized void select(String code) {
        instance = load(code);
    }

    private static Language load(String code) {
        // The host's own texts.
        Map<String, String> texts = new HashMap<>(Map.of("gui.done", "Done", "menu.returnToGame", "Back to Game",
                "menu.title", "Minecraft", "disconnect.lost", "Connection lost: %s"));
        read("en_us", texts);
        if (!code.equals("en_us")) read(code, texts);
        return new Language(texts);
    }

    private static void read(String code, Map<String, String> into) {
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            String namespace = mod.getMetadata().getId();
            try {
                Enumeration<URL> files = Language.class.getClassLoader()
                        .getResources("assets/" + namespace + "/lang/" + code + ".json");
                while (files.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        Map<String, String> read = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {
                        }.getType());
                        if (read != null) into.putAll(read);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of {@code key} with {@code args} put in; the fallback or the key where it has none. */
    public String format(String key, String fallback, Object... args) {
        String text = texts.get(key);
        if (text == null) return fallback != null ? fallback : key;
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
