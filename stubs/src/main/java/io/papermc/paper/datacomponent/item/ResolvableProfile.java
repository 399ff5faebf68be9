// Stand-in for Paper's io.papermc.paper.datacomponent.item.ResolvableProfile: only what RPP calls (see README).
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface ResolvableProfile {
    /** A snapshot of the profile's name, id and properties. */
    static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        Collection<ProfileProperty> properties = profile.getProperties();
        return new SnapshotProfile(profile.getName(), profile.getId(),
                properties == null ? List.of() : List.copyOf(properties));
    }

    String name();

    UUID uuid();

    Collection<ProfileProperty> properties();
}

record SnapshotProfile(String name, UUID uuid, Collection<ProfileProperty> properties)
        implements ResolvableProfile {
}
