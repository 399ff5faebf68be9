// Stand-in for the server's internal MinecraftServer: only the player list that RPP's fake joins reach by reflection.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();

    public PlayerList getPlayerList() {
        return playerList;
    }
}
