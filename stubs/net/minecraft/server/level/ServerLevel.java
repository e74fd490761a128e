// Stand-in for Minecraft (stubs/): one dimension of a running server, with its clock and its
// autosave switch.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

public class ServerLevel {
    private final MinecraftServer server;
    /** While set, autosave leaves this level's files alone. */
    public boolean noSave;
    long gameTime;

    public ServerLevel(MinecraftServer server, long gameTime) {
        this.server = server;
        this.gameTime = gameTime;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }
}
