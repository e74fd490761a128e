// Stand-in for Minecraft (stubs/): a permission, granted from an operator level up.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
