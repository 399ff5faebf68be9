package com.albemex.plugin.fakejoin;

import io.netty.channel.ChannelPipeline;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Builds the fake "client side" of a join: the {@code net.minecraft...Connection}
 * and the {@link EmbeddedChannel} it writes into.
 *
 * <p>No real network traffic ever goes through this connection. It exists
 * because {@code PlayerList.placeNewPlayer} needs a {@code Connection} with a
 * channel to hand to the new player.
 */
final class FakeConnectionFactory {

    private FakeConnectionFactory() {
        // Static utility - never instantiated.
    }

    /**
     * Creates a {@code Connection} backed by a fresh {@link EmbeddedChannel},
     * with {@code address} set to a fake socket address.
     *
     * <p>Server-side code may read {@code Connection.address}, so a non-null
     * value is always set here even though nothing routes real traffic to it.
     *
     * @param fakeAddress the {@link java.net.InetAddress} to embed in the
     *                    {@link InetSocketAddress}, stored alongside a dummy
     *                    port of {@code 0}
     * @return the wired {@code net.minecraft.network.Connection}, already
     *         pointing at an {@link EmbeddedChannel}
     * @throws ReflectiveOperationException if the {@code Connection}
     *         constructor or its {@code channel}/{@code address} fields cannot
     *         be resolved
     */
    static Object create(InetAddress fakeAddress) throws ReflectiveOperationException {
        // Both classes are looked up by name at runtime, so a missing class surfaces to the caller
        // as ClassNotFoundException.
        Class<?> connectionClass = Class.forName("net.minecraft.network.Connection");
        Class<?> packetFlowClass = Class.forName("net.minecraft.network.protocol.PacketFlow");
        // The constant is chosen by Enum.name(), not by ordinal. A missing constant throws
        // IllegalStateException, which is not a ReflectiveOperationException.
        Object serverboundFlow = packetFlowEnumConstant(packetFlowClass, "SERVERBOUND");

        // Force accessible rather than assuming any particular constructor modifier.
        Constructor<?> ctor = connectionClass.getDeclaredConstructor(packetFlowClass);
        ctor.setAccessible(true);
        Object connection = ctor.newInstance(serverboundFlow);

        EmbeddedChannel channel = new EmbeddedChannel();

        // Serialization is attempted before the channel is attached. If every candidate fails, the
        // Connection still gets the channel, with a bare pipeline.
        tryConfigureSerialization(connectionClass, packetFlowClass, channel, serverboundFlow);

        setField(connection, connectionClass, "channel", channel);
        // The port carries no meaning, since nothing ever connects to it.
        setField(connection, connectionClass, "address", new InetSocketAddress(fakeAddress, 0));

        return connection;
    }

    /**
     * Resolves a {@code PacketFlow} enum constant by name for an enum that is
     * only available at runtime.
     */
    private static Object packetFlowEnumConstant(Class<?> packetFlowClass, String name) {
        for (Object constant : packetFlowClass.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(name)) {
                return constant;
            }
        }
        throw new IllegalStateException(
                "PacketFlow has no constant named " + name);
    }

    /**
     * Wires up serialization on the channel via {@code Connection}'s own static
     * pipeline-configuration method, trying each known name in turn. Failures
     * are silently ignored.
     */
    private static void tryConfigureSerialization(Class<?> connectionClass, Class<?> packetFlowClass,
                                                  EmbeddedChannel channel, Object flow) {
        String[] methodNames = {"configureSerialization", "setupPipeline"};
        for (String methodName : methodNames) {
            try {
                // BundlerInfo is resolved inside the try, so if that class is absent both names
                // fail and the pipeline is left unchanged.
                Method method = connectionClass.getDeclaredMethod(
                        methodName, ChannelPipeline.class, packetFlowClass,
                        boolean.class, Class.forName("net.minecraft.network.protocol.BundlerInfo"));
                method.setAccessible(true);
                // Static method, so there is no receiver. False and a null BundlerInfo fill the
                // last two parameters. Exceptions thrown inside arrive as
                // InvocationTargetException and are ignored as well.
                method.invoke(null, channel.pipeline(), flow, false, null);
                return;
            } catch (ReflectiveOperationException ignored) {
                // Try the next candidate name.
            }
        }
    }

    private static void setField(Object target, Class<?> declaringHierarchyRoot, String fieldName, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        // The lookup starts at the given class rather than at target.getClass().
        Field field = NmsBridge.findField(declaringHierarchyRoot, fieldName);
        field.set(target, value);
    }
}
