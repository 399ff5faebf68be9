// Stand-in for the server's internal PacketFlow: which way packets go.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
