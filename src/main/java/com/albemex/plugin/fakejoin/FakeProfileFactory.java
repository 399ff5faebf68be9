package com.albemex.plugin.fakejoin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * Resolves a Mojang {@code GameProfile} (including skin {@code textures}) for
 * a given name, ready to hand to a {@code ServerPlayer} constructor.
 *
 * <p>The skin is looked up through Paper's public profile API
 * ({@code Bukkit.createProfile} + {@code PlayerProfile.complete}). The
 * {@code com.mojang.authlib} types are only reached via reflection, since
 * they are not linked at compile time.
 */
final class FakeProfileFactory {

    private FakeProfileFactory() {
        // Static utility - never instantiated.
    }

    /**
     * Builds a {@code GameProfile} with the given {@code fakeName}/
     * {@code fakeId}, attempting to resolve and attach the skin texture
     * property for {@code skinName}.
     *
     * <p>Returns a usable {@code GameProfile} without any skin
     * property (rather than throwing) if the lookup fails for any
     * reason - the fake player will still join, it just won't show a custom
     * skin.
     */
    static Object resolve(String fakeName, UUID fakeId, String skinName) {
        // Built outside the try, so a missing GameProfile class throws to the caller instead of
        // counting as a failed skin lookup.
        Object gameProfile = buildBareGameProfile(fakeName, fakeId);

        try {
            PlayerProfile paperProfile = Bukkit.createProfile(skinName);
            boolean completed = paperProfile.complete();

            // When the profile could not be completed, the skinless profile is returned without a
            // warning.
            if (!completed) {
                return gameProfile;
            }

            Object texturesProperty = firstTexturesProperty(paperProfile);
            if (texturesProperty == null) {
                return gameProfile;
            }

            // Copy Paper's resolved textures property onto our fake
            // GameProfile's PropertyMap, so clients render the skin.
            addProperty(gameProfile, texturesProperty);
        } catch (Exception e) {
            // A failed lookup is treated like "no skin found" - it never
            // aborts the join attempt.
            NmsBridge.warn("Skin lookup for '" + skinName + "' failed, joining with no skin", e);
        }

        return gameProfile;
    }

    /**
     * Constructs {@code new GameProfile(uuid, name)} via reflection.
     */
    private static Object buildBareGameProfile(String fakeName, UUID fakeId) {
        try {
            Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            Constructor<?> ctor = gameProfileClass.getConstructor(UUID.class, String.class);
            return ctor.newInstance(fakeId, fakeName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                    "com.mojang.authlib.GameProfile is not on the server classpath", e);
        }
    }

    /**
     * Finds the {@code textures} {@code ProfileProperty} on a Paper
     * {@code PlayerProfile} and re-wraps it as a
     * {@code com.mojang.authlib.properties.Property}, since Paper's own
     * {@code ProfileProperty} can't be handed directly to the
     * {@code GameProfile}'s {@code PropertyMap}.
     */
    private static Object firstTexturesProperty(PlayerProfile paperProfile) throws ReflectiveOperationException {
        for (ProfileProperty paperProperty : paperProfile.getProperties()) {
            // Only the first property named textures is converted, and any later ones are ignored.
            if (!"textures".equals(paperProperty.getName())) {
                continue;
            }

            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");

            // Try (name, value, signature) first, then (name, value).
            try {
                // The signature is copied as is. It is dropped only when the 3-argument
                // constructor does not exist.
                Constructor<?> ctor = propertyClass.getConstructor(
                        String.class, String.class, String.class);
                return ctor.newInstance(
                        paperProperty.getName(), paperProperty.getValue(), paperProperty.getSignature());
            } catch (NoSuchMethodException noSignatureCtor) {
                Constructor<?> ctor = propertyClass.getConstructor(String.class, String.class);
                return ctor.newInstance(paperProperty.getName(), paperProperty.getValue());
            }
        }
        // There is no textures property, so resolve returns the skinless profile.
        return null;
    }

    /**
     * Calls {@code gameProfile.getProperties().put("textures", property)}
     * reflectively on whatever concrete type {@code getProperties()} returns.
     */
    private static void addProperty(Object gameProfile, Object property) throws ReflectiveOperationException {
        // getMethod only finds a public getProperties, resolved on the profile's runtime class.
        Method getProperties = gameProfile.getClass().getMethod("getProperties");
        Object propertyMap = getProperties.invoke(gameProfile);
        Method put = findPutMethod(propertyMap.getClass());
        // The key is always "textures", matching the name of the property being added.
        put.invoke(propertyMap, "textures", property);
    }

    /**
     * Finds a public two-argument {@code put} method on the runtime
     * {@code PropertyMap} class.
     */
    private static Method findPutMethod(Class<?> propertyMapClass) throws NoSuchMethodException {
        for (Method m : propertyMapClass.getMethods()) {
            // getMethods has no defined order, so if several two-argument put overloads exist,
            // whichever comes first is used. Parameter types are not checked.
            if (m.getName().equals("put") && m.getParameterCount() == 2) {
                return m;
            }
        }
        throw new NoSuchMethodException(
                propertyMapClass.getName() + "#put(Object, Object)");
    }
}
