// Stand-in for Fabric Loader (stubs/): reads every fabric.mod.json on the classpath and calls the
// mods' entrypoints; knows the game folder and the side.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static FabricLoader instance = new FabricLoader(Path.of("").toAbsolutePath(), EnvType.SERVER);

    private final Path gameDir;
    private final EnvType env;
    private final List<ModContainer> mods = new ArrayList<>();
    private final List<JsonObject> modJsons = new ArrayList<>();

    private FabricLoader(Path gameDir, EnvType env) {
        this.gameDir = gameDir;
        this.env = env;
        mods.add(new ModContainer("minecraft", "stand-in"));
        mods.add(new ModContainer("java", System.getProperty("java.specification.version")));
        mods.add(new ModContainer("fabricloader", "stand-in"));
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    /** Finds the mods for a game in {@code gameDir}; their entrypoints run through {@link #invoke}. */
    public static FabricLoader load(Path gameDir, EnvType env) throws IOException {
        FabricLoader loader = new FabricLoader(gameDir.toAbsolutePath(), env);
        Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                loader.modJsons.add(json);
                loader.mods.add(new ModContainer(json.get("id").getAsString(), json.get("version").getAsString()));
            }
        }
        instance = loader;
        return loader;
    }

    /** Creates each mod's entrypoints of {@code key} and hands them to {@code call}. */
    public <T> void invoke(String key, Class<T> type, Consumer<T> call) {
        for (JsonObject json : modJsons) {
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            // Each entry must be a plain class name with a no-argument constructor; Fabric Loader
            // also accepts objects with an adapter and Class::member references.
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                try {
                    call.accept(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, e);
                }
            }
        }
    }

    public Path getGameDir() {
        return gameDir;
    }

    public EnvType getEnvironmentType() {
        return env;
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }
}
