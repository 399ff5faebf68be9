package com.albemex.plugin.fakejoin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Reflection helpers shared by the fake join classes: the server's internal
 * handles, offline ids, and member lookups that search up the class hierarchy.
 */
final class NmsBridge {

    private NmsBridge() {
        // Static utility - never instantiated.
    }

    /** The id an offline-mode server gives the name: the name-based UUID of "OfflinePlayer:" + name. */
    static UUID offlineUuidFor(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void warn(String message, Exception e) {
        Bukkit.getLogger().log(Level.WARNING, message, e);
    }

    /** The server's internal handle, from {@code getServer()} on the Bukkit server. */
    static Object minecraftServer() throws ReflectiveOperationException {
        Object server = Bukkit.getServer();
        return server.getClass().getMethod("getServer").invoke(server);
    }

    static Object playerList() throws ReflectiveOperationException {
        Object server = minecraftServer();
        return findMethod(server.getClass(), "getPlayerList").invoke(server);
    }

    static Object serverLevel(World world) throws ReflectiveOperationException {
        return world.getClass().getMethod("getHandle").invoke(world);
    }

    static Constructor<?> findConstructorByArity(Class<?> type, int arity) throws NoSuchMethodException {
        for (Constructor<?> ctor : type.getDeclaredConstructors()) {
            if (ctor.getParameterCount() == arity) {
                ctor.setAccessible(true);
                return ctor;
            }
        }
        throw new NoSuchMethodException(type.getName() + " has no constructor with " + arity + " parameters");
    }

    /**
     * Searches the class and its superclasses; parameters match by assignability, since callers
     * pass the runtime classes of their arguments.
     */
    static Method findMethod(Class<?> type, String name, Class<?>... paramTypes) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), paramTypes)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    private static boolean accepts(Class<?>[] declared, Class<?>[] given) {
        if (declared.length != given.length) return false;
        for (int i = 0; i < declared.length; i++) {
            if (!declared[i].isAssignableFrom(given[i])) return false;
        }
        return true;
    }

    static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException notHere) {
                // Look in the superclass next.
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
