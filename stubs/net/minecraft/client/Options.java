// Stand-in for Minecraft (stubs/): the player's options, kept in options.txt.
package net.minecraft.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    private final Path file;
    /** The other lines of options.txt, kept as they are. */
    private final List<String> others = new ArrayList<>();
    public String languageCode = "en_us";

    public Options(Path file) throws IOException {
        this.file = file;
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("lang:")) languageCode = line.substring(5);
            else others.add(line);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>(others);
        lines.add("lang:" + languageCode);
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write throws here, while Minecraft's own options save logs the error and
            // carries on.
            throw new IllegalStateException("Could not save " + file, e);
        }
    }
}
