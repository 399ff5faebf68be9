// Stand-in for the server's internal Connection: the channel and address a joined player is given.
package net.minecraft.network;

import io.netty.channel.Channel;
import java.net.SocketAddress;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    public Channel channel;
    public SocketAddress address;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }
}
