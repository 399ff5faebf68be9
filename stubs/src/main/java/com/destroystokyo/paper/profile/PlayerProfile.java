// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: only what RPP calls (see README).
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public interface PlayerProfile {
    String getName();

    UUID getId();

    Set<ProfileProperty> getProperties();

    /** Fills in the id and properties (may block); true if the profile is complete afterwards. */
    boolean complete();
}
