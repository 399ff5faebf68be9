// Stand-in for the server's internal ServerLevel: the handle behind one world.
package net.minecraft.server.level;

import org.bukkit.World;

public class ServerLevel {
    private final World world;

    public ServerLevel(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
