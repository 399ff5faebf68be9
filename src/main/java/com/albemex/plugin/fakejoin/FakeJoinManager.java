package com.albemex.plugin.fakejoin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Makes a mannequin "join" the server as if it were a real player - i.e. it
 * shows up in the player list - without opening a real network connection.
 *
 * <h2>The core technique: {@code PlayerList.placeNewPlayer}</h2>
 * <pre>{@code placeNewPlayer(Connection, ServerPlayer, CommonListenerCookie)   // newer shape
 * placeNewPlayer(Connection, ServerPlayer)   // older shape}</pre>
 * Both shapes are tried via reflection, so this manager never assumes which
 * one a running server version ships. The moving parts are:
 * <ol>
 *   <li>{@link FakeProfileFactory} - builds a {@code GameProfile} with
 *       skin {@code textures}, via Paper's profile API.</li>
 *   <li>{@link FakeConnectionFactory} - builds a {@code Connection} wired to
 *       an {@code EmbeddedChannel}.</li>
 *   <li>A {@code ServerPlayer} instance - built directly via
 *       {@code new ServerPlayer(server, level, profile, clientInfo)} (or the
 *       older 3-arg shape).</li>
 *   <li>{@code PlayerList.placeNewPlayer} with whichever shape is available.</li>
 * </ol>
 *
 * <h2>Threading</h2>
 * Profile building (including the skin lookup) runs off the main thread via
 * {@code Bukkit.getAsyncScheduler()}. Mutation of {@code PlayerList} state is
 * always dispatched back onto the global region scheduler via
 * {@link #runOnMain}.
 */
public final class FakeJoinManager {

    private final Plugin plugin;

    // Mannequin id -> the fake join created for it.
    private final Map<UUID, ActiveJoin> activeByMannequinId = new ConcurrentHashMap<>();

    // Mannequin ids whose join is under way; a leave takes the id out, so the join is dropped.
    private final Set<UUID> pendingMannequinIds = ConcurrentHashMap.newKeySet();

    /**
     * @param plugin owning plugin - used to schedule tasks
     */
    public FakeJoinManager(Plugin plugin) {
        this.plugin = plugin;
    }

    // ============================================================
    //  Public API
    // ============================================================

    /**
     * Asynchronously builds the fake profile (skin lookup, GameProfile
     * construction), then joins it to the server on the main thread.
     *
     * <p>Invokes {@code onResult} on the main thread once the attempt has
     * finished, on success as well as on failure.
     *
     * @param mannequinId the plugin-internal id of the mannequin being
     *                    joined - scopes this join so it can be removed later
     *                    via {@link #leave(UUID)}
     * @param world       the world the fake player is created in
     * @param skinName    the skin lookup name, also used as the seed of the
     *                    generated fake name
     * @param onResult    invoked on the main thread with {@code true} if the
     *                    join fully set up, {@code false} if it failed
     *                    anywhere along the way
     */
    public void join(UUID mannequinId, World world, String skinName, Consumer<Boolean> onResult) {
        // Name and id are chosen here on the calling thread, which also reads the online player
        // list. fakeId is derived from fakeName, so the two stay paired through the async step.
        String fakeName = uniqueFakeName(skinName);
        UUID fakeId = NmsBridge.offlineUuidFor(fakeName);
        pendingMannequinIds.add(mannequinId);

        // Profile construction (skin lookup especially) must never run on the
        // main thread.
        Bukkit.getAsyncScheduler().runNow(plugin, asyncTask -> {
            Object gameProfile;
            try {
                // resolve already absorbs skin lookup failures, so this catch is reached
                // essentially only when the bare GameProfile cannot be built.
                gameProfile = FakeProfileFactory.resolve(fakeName, fakeId, skinName);
            } catch (Exception e) {
                NmsBridge.warn("Building fake profile for '" + fakeName + "' failed", e);
                // Failure is also reported through the global region scheduler, so the caller gets
                // exactly one callback, always on that scheduler.
                runOnMain(() -> onResult.accept(false));
                return;
            }

            runOnMain(() -> {
                // joinOnMainThread catches its own exceptions, so onResult is reached on every
                // path.
                boolean ok = joinOnMainThread(mannequinId, world, fakeName, fakeId, gameProfile);
                onResult.accept(ok);
            });
        });
    }

    /**
     * Removes a previously joined fake player from the server's player list,
     * or drops a join of this mannequin that is still under way.
     * No-op if this mannequin never successfully joined (or was already left).
     *
     * <p>Despawning the mannequin entity itself is the caller's job - this
     * only tears down the fake network-player state this manager created.
     */
    public void leave(UUID mannequinId) {
        // The entry is removed before the PlayerList call. A failed removal therefore still stops
        // tracking, and a repeated leave is a no-op.
        pendingMannequinIds.remove(mannequinId);
        ActiveJoin join = activeByMannequinId.remove(mannequinId);
        if (join == null) {
            return;
        }

        // Some builds name this disconnect(ServerPlayer) instead of
        // remove(ServerPlayer) - try both by name.
        try {
            Object playerList = NmsBridge.playerList();
            // The method is resolved against the runtime class of the tracked handle.
            Method remove = firstWorkingRemoveMethod(playerList.getClass(), join.serverPlayerHandle());
            remove.invoke(playerList, join.serverPlayerHandle());
        } catch (Exception e) {
            NmsBridge.warn("Removing fake join '" + join.fakeName() + "' from PlayerList failed", e);
        }
    }

    /** Removes every active fake join and drops those still under way. */
    public void leaveAll() {
        pendingMannequinIds.clear();
        // Iterates over a copy of the keys because each leave removes its own entry from the map.
        for (UUID mannequinId : activeByMannequinId.keySet().toArray(new UUID[0])) {
            leave(mannequinId);
        }
    }

    /** @return {@code true} if {@code mannequinId} currently has a live fake join */
    public boolean isJoined(UUID mannequinId) {
        return activeByMannequinId.containsKey(mannequinId);
    }

    // ============================================================
    //  Main-thread step
    // ============================================================

    /**
     * Builds the fake {@code Connection} and the {@code ServerPlayer}
     * handle, then hands both to {@code PlayerList.placeNewPlayer}.
     * Must only ever be called from the main thread.
     */
    private boolean joinOnMainThread(UUID mannequinId, World world, String fakeName, UUID fakeId, Object gameProfile) {
        // The mannequin was left (removed or dead) while its profile was built.
        if (!pendingMannequinIds.remove(mannequinId)) {
            return false;
        }
        try {
            // 1. A fresh Connection backed by an EmbeddedChannel.
            Object connection = FakeConnectionFactory.create(loopbackAddress());

            // 2. The ServerPlayer itself.
            Object serverPlayer = buildServerPlayer(world, gameProfile);

            // 3. Place it in the player list.
            placeNewPlayer(connection, serverPlayer);

            // The join is recorded only after placeNewPlayer returned, so isJoined and leave see
            // only joins that reached the player list. A second success for the same mannequinId
            // first takes the earlier fake player out of the list, then replaces the tracked entry.
            leave(mannequinId);
            activeByMannequinId.put(mannequinId, new ActiveJoin(serverPlayer, fakeId, fakeName));
            return true;
        } catch (Exception e) {
            // A failure here is not worth losing the whole mannequin over -
            // the mannequin entity itself stays usable without the
            // network-player state.
            NmsBridge.warn("Fake network join for '" + fakeName + "' failed - continuing with mannequin only", e);
            // No map entry exists on this path, so a later leave for this mannequin does nothing.
            return false;
        }
    }

    /**
     * Constructs {@code new ServerPlayer(server, level, profile, clientInfo)}
     * directly, using {@code ClientInformation.createDefault()} for the client
     * information. Falls back to a 3-arg {@code ServerPlayer} constructor if
     * that shape is unavailable.
     */
    private Object buildServerPlayer(World world, Object gameProfile) throws Exception {
        Object server = NmsBridge.minecraftServer();
        Object level = NmsBridge.serverLevel(world);
        Class<?> serverPlayerClass = Class.forName("net.minecraft.server.level.ServerPlayer");
        Class<?> minecraftServerClass = Class.forName("net.minecraft.server.MinecraftServer");

        // If ClientInformation or the 4-arg constructor is missing, fall back
        // to the 3-arg ServerPlayer shape (server, level, profile).
        try {
            // Any ReflectiveOperationException in this block selects the 3-arg path. That includes
            // a missing class, no exact constructor match, or an exception thrown by the
            // constructor itself, which arrives as InvocationTargetException.
            Class<?> clientInfoClass = Class.forName("net.minecraft.server.level.ClientInformation");
            Object defaultClientInfo = defaultClientInformation(clientInfoClass);

            // getDeclaredConstructor needs the exact declared parameter types, here taken from
            // level's runtime class.
            Constructor<?> ctor = serverPlayerClass.getDeclaredConstructor(
                    minecraftServerClass, level.getClass(),
                    Class.forName("com.mojang.authlib.GameProfile"), clientInfoClass);
            ctor.setAccessible(true);
            return ctor.newInstance(server, level, gameProfile, defaultClientInfo);
        } catch (ReflectiveOperationException newShapeFailed) {
            // The 3-arg shape gets only server, level and profile, with no client information.
            Constructor<?> ctor = NmsBridge.findConstructorByArity(serverPlayerClass, 3);
            return ctor.newInstance(server, level, gameProfile);
        }
    }

    /**
     * Calls the static no-arg {@code ClientInformation#createDefault()} factory
     * method.
     */
    private Object defaultClientInformation(Class<?> clientInfoClass) throws ReflectiveOperationException {
        // Only NoSuchMethodException moves on to the next name. Other failures propagate to
        // buildServerPlayer, which then takes the 3-arg path.
        String[] methodNames = {"createDefault"};
        for (String methodName : methodNames) {
            try {
                Method m = clientInfoClass.getDeclaredMethod(methodName);
                m.setAccessible(true);
                return m.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // Try the next candidate name.
            }
        }
        throw new NoSuchMethodException(clientInfoClass.getName() + "#createDefault()");
    }

    /**
     * Calls {@code PlayerList.placeNewPlayer(Connection, ServerPlayer, CommonListenerCookie)}.
     * Falls back to the older
     * {@code placeNewPlayer(Connection, ServerPlayer)} shape if anything about
     * the newer one fails.
     *
     * <p>The {@code CommonListenerCookie} is not constructed directly; instead
     * any static factory method on its class is tried with arguments filled
     * in by parameter type.
     */
    private void placeNewPlayer(Object connection, Object serverPlayer) throws Exception {
        Object playerList = NmsBridge.playerList();

        // Any exception here leads to the 2-arg attempt. That covers a missing class, cookie
        // factory or method, and also one thrown by placeNewPlayer itself.
        try {
            Class<?> cookieClass = Class.forName("net.minecraft.server.network.CommonListenerCookie");
            Object cookie = buildCookie(cookieClass, serverPlayer);
            // The lookup uses the runtime classes of connection and player, not the declared NMS
            // types.
            Method m = NmsBridge.findMethod(playerList.getClass(),
                    "placeNewPlayer", connection.getClass(), serverPlayer.getClass(), cookieClass);
            m.invoke(playerList, connection, serverPlayer, cookie);
            return;
        } catch (Exception newShapeFailed) {
            // Fall through to the (Connection, ServerPlayer) shape.
        }

        Method m = NmsBridge.findMethod(playerList.getClass(),
                "placeNewPlayer", connection.getClass(), serverPlayer.getClass());
        m.invoke(playerList, connection, serverPlayer);
    }

    /**
     * Builds a minimal {@code CommonListenerCookie} by trying every static
     * method on its class until one succeeds.
     */
    private Object buildCookie(Class<?> cookieClass, Object serverPlayer) throws Exception {
        Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
        Method getGameProfile = NmsBridge.findMethod(serverPlayer.getClass(), "getGameProfile");
        Object profile = getGameProfile.invoke(serverPlayer);
        // Every int parameter of a candidate factory receives this 0.
        int effectiveLatency = 0;

        // Arguments: the player's profile where a GameProfile fits, false for
        // booleans, 0 for ints and null for everything else.
        for (Method m : cookieClass.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                // isAssignableFrom also matches supertypes such as Object, so an Object parameter
                // receives the profile too. This test runs before the primitive checks.
                if (params[i].isAssignableFrom(gameProfileClass)) {
                    args[i] = profile;
                } else if (params[i] == boolean.class) {
                    args[i] = false;
                } else if (params[i] == int.class) {
                    args[i] = effectiveLatency;
                } else {
                    // Primitive types other than boolean and int also receive null here, which
                    // makes invoke throw and moves on to the next method.
                    args[i] = null;
                }
            }
            m.setAccessible(true);
            try {
                // The first static method that returns without throwing is taken as the cookie,
                // whatever it returned.
                return m.invoke(null, args);
            } catch (Exception tryNext) {
                // This candidate failed once invoked - keep going.
            }
        }
        // Reached when the class has no static methods or every one of them threw.
        throw new NoSuchMethodException(
                "Could not build " + cookieClass.getName() + " via any static factory method");
    }

    // ============================================================
    //  Small utilities
    // ============================================================

    /** Dispatches a task to the global region scheduler (Folia-compatible). */
    private void runOnMain(Runnable task) {
        // PlayerList changes and onResult callbacks both go through here. On Folia this is the
        // global region thread; on other Paper servers it is the main thread.
        Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
    }

    /**
     * Resolves whichever of {@code remove}/{@code disconnect} taking the
     * player's class exists on {@code PlayerList} for this version.
     */
    private Method firstWorkingRemoveMethod(Class<?> playerListClass, Object serverPlayer) throws NoSuchMethodException {
        // remove is tried before disconnect, and the first one found wins.
        String[] methodNames = {"remove", "disconnect"};
        for (String name : methodNames) {
            try {
                return NmsBridge.findMethod(playerListClass, name, serverPlayer.getClass());
            } catch (NoSuchMethodException notOnThisBuild) {
                // Try the next candidate name.
            }
        }
        throw new NoSuchMethodException(playerListClass.getName()
                + " has neither remove(ServerPlayer) nor disconnect(ServerPlayer)");
    }

    /** @return the loopback address used as the fake Connection's socket address */
    private InetAddress loopbackAddress() {
        return InetAddress.getLoopbackAddress();
    }

    /**
     * Vanilla enforces 3-16 char names. Derive a base from the skin seed, then
     * append a random numeric suffix until the name doesn't collide with
     * anything currently online or already mapped by this manager.
     */
    private String uniqueFakeName(String seed) {
        // Example: seed "Skin.Name-Long2024" strips to "SkinNameLong2024", is cut to
        // "SkinNameLong", and becomes something like "SkinNameLong4821". Non-ASCII-only seeds end
        // up as "AlbeMex".
        String base = seed.replaceAll("[^A-Za-z0-9_]", "");
        if (base.isEmpty()) {
            base = "AlbeMex";
        }
        if (base.length() > 12) {
            base = base.substring(0, 12);
        }
        for (int attempt = 0; attempt < 50; attempt++) {
            // The upper bound of nextInt is exclusive, so the suffix is always four digits from
            // 1000 to 9998. A 12-character base therefore yields exactly 16 characters.
            String candidate = base + ThreadLocalRandom.current().nextInt(1000, 9999);
            if (candidate.length() > 16) {
                candidate = candidate.substring(0, 16);
            }
            if (isNameFree(candidate)) {
                return candidate;
            }
        }
        // Absolute fallback - 50 collisions in a row is not a realistic state.
        return base + System.nanoTime() % 10000L;
    }

    private boolean isNameFree(String candidate) {
        // The comparison is case-insensitive, covering both this manager's joins and every online
        // player.
        for (ActiveJoin join : activeByMannequinId.values()) {
            if (join.fakeName().equalsIgnoreCase(candidate)) {
                return false;
            }
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(candidate)) {
                return false;
            }
        }
        return true;
    }

    /** Everything needed to track and tear down one fake join later. */
    private record ActiveJoin(Object serverPlayerHandle, UUID fakeProfileId, String fakeName) {
    }
}
