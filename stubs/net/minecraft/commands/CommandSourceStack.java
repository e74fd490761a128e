// Stand-in for Minecraft (stubs/): who runs a command, with what permission, and where the
// answers go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final CommandSource source;
    private final String textName;
    private final PermissionSet permissions;
    private final ServerPlayer player;

    public CommandSourceStack(CommandSource source, String textName, PermissionSet permissions, ServerPlayer player) {
        this.source = source;
        this.textName = textName;
        this.permissions = permissions;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public String getTextName() {
        return textName;
    }

    /**
     * broadcastToAdmins is ignored. In Minecraft, true also reports the result to other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
