// Part of the stand-in for Paper's server (not Paper): a player profile, completed without Mojang's sign-in service.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/** complete() succeeds for a valid player name: the offline id and an unsigned "textures" made from the name. */
final class StandInProfile implements PlayerProfile {
    private final String name;
    private final Set<ProfileProperty> properties = new CopyOnWriteArraySet<>();
    private volatile UUID id;

    StandInProfile(String name) {
        this.name = name;
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        return properties;
    }

    @Override
    public boolean complete() {
        if (name == null || !name.matches("[A-Za-z0-9_]{3,16}")) {
            return false;
        }
        id = offlineId(name);
        String textures = "{\"profileName\":\"" + name + "\"}";
        properties.removeIf(property -> property.getName().equals("textures"));
        properties.add(new ProfileProperty("textures",
                Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8))));
        return true;
    }
}
