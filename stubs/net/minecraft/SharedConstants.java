// Stand-in for Minecraft (stubs/): the running game's version.
package net.minecraft;

public final class SharedConstants {
    public record DataVersion(int version) {
    }

    public record WorldVersion(String name, DataVersion dataVersion) {
    }

    /**
     * Fixed; the game reports its own version.
     */
    private static final WorldVersion CURRENT = new WorldVersion("stand-in", new DataVersion(4440));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
