// Stand-in for Paper's org.bukkit.entity.Mannequin: only what RPP calls (see README).
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {
    /** The poses a mannequin can take. */
    static Set<Pose> validPoses() {
        return Collections.unmodifiableSet(EnumSet.of(
                Pose.STANDING, Pose.SNEAKING, Pose.SWIMMING, Pose.FALL_FLYING, Pose.SLEEPING));
    }

    void setImmovable(boolean immovable);

    void setDescription(Component description);

    ResolvableProfile getProfile();

    void setProfile(ResolvableProfile profile);
}
