// Part of the stand-in for Paper's server (not Paper): an experience orb.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;

public class StandInOrb extends StandInEntity implements ExperienceOrb {
    private int experience;

    StandInOrb(StandInServer server, Location at) {
        super(server, EntityType.EXPERIENCE_ORB, UUID.randomUUID(), at);
    }

    @Override
    String defaultName() {
        return "Experience Orb";
    }

    @Override
    public int getExperience() {
        return experience;
    }

    @Override
    public void setExperience(int value) {
        experience = value;
    }
}
