// Stand-in for Minecraft (stubs/): chat colours and styles.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, GREEN, AQUA, RED, YELLOW, WHITE, GOLD
}
