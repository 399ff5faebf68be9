// Stand-in for the server's internal ServerPlayer: only an entry in the player list, not an entity.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer {
    private final ServerLevel level;
    private final GameProfile gameProfile;
    public Connection connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation clientInformation) {
        this.level = level;
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public ServerLevel level() {
        return level;
    }
}
