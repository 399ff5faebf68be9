// Stand-in for Paper's org.bukkit.entity.Player: only what RPP calls (see README).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

public interface Player extends HumanEntity {
    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    boolean isSprinting();
}
