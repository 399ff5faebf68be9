// Stand-in for Paper's org.bukkit.potion.PotionEffect: only what RPP calls (see README).
package org.bukkit.potion;

import java.util.Objects;

/**
 * Holds only type, duration and amplifier; Paper also keeps ambient, particle and icon flags.
 */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect e
                && type == e.type && duration == e.duration && amplifier == e.amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier);
    }

    @Override
    public String toString() {
        return type + ":" + duration + "t-x" + (amplifier + 1);
    }
}
