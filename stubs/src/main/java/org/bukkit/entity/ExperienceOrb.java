// Stand-in for Paper's org.bukkit.entity.ExperienceOrb: only what RPP calls (see README).
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    int getExperience();

    void setExperience(int value);
}
