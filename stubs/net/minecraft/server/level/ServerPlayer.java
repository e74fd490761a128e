// Stand-in for Minecraft (stubs/): a player on the server, with its connection to its client.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;

public class ServerPlayer implements CommandSource {
    private final NameAndId profile;
    /**
     * The level is fixed at construction, while Minecraft moves a player between levels.
     */
    private final ServerLevel level;
    private final PermissionSet permissions;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(NameAndId profile, ServerLevel level, PermissionSet permissions) {
        this.profile = profile;
        this.level = level;
        this.permissions = permissions;
    }

    public ServerLevel level() {
        return level;
    }

    public NameAndId nameAndId() {
        return profile;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    @Override
    public void sendSystemMessage(Component message) {
        // The message goes straight to the client object as is, with no packet.
        connection.remote().message(message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, profile.name(), permissions, this);
    }
}
