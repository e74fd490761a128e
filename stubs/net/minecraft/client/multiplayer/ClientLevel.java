// Stand-in for Minecraft (stubs/): the world the client shows while connected.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
