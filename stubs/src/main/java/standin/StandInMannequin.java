// Part of the stand-in for Paper's server (not Paper): a mannequin.
package standin;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mannequin;

public class StandInMannequin extends StandInLiving implements Mannequin {
    /** The internal entity behind it; the plug-in sets the sprinting flag (3) by reflection. */
    public static final class Handle {
        private int flags;

        /**
         * This only keeps the bits, with flag n as bit 1 << n (flag 3 sets 8), whereas the
         * server's own entity also updates its synced data.
         */
        public void setSharedFlag(int flag, boolean on) {
            flags = on ? flags | 1 << flag : flags & ~(1 << flag);
        }

        public boolean getSharedFlag(int flag) {
            return (flags & 1 << flag) != 0;
        }
    }

    private final Handle handle = new Handle();
    private boolean immovable;
    private Component description;
    private ResolvableProfile profile;

    StandInMannequin(StandInServer server, Location at) {
        super(server, EntityType.MANNEQUIN, UUID.randomUUID(), at);
    }

    public Handle getHandle() {
        return handle;
    }

    public boolean isImmovable() {
        return immovable;
    }

    public Component description() {
        return description;
    }

    @Override
    String defaultName() {
        return "Mannequin";
    }

    @Override
    public void setImmovable(boolean immovable) {
        this.immovable = immovable;
    }

    @Override
    public void setDescription(Component description) {
        this.description = description;
    }

    @Override
    public ResolvableProfile getProfile() {
        return profile;
    }

    @Override
    public void setProfile(ResolvableProfile profile) {
        this.profile = profile;
    }
}
