// Part of the stand-in for Paper's server (not Paper): the state of one block.
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;

/** A plain block; gates and trapdoors are {@link Gate}s, doors {@link DoorData}. */
public class StandInBlockData implements BlockData, Cloneable {
    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    /** The data a block of this material starts with (closed; a door's bottom half). */
    static StandInBlockData of(Material material) {
        String name = material.name();
        if (name.endsWith("_DOOR")) {
            return new DoorData(material, Bisected.Half.BOTTOM);
        }
        return name.endsWith("_GATE") || name.endsWith("_TRAPDOOR") ? new Gate(material) : new StandInBlockData(material);
    }

    public Material getMaterial() {
        return material;
    }

    /** Whether it stops movement: a closed door, gate or trapdoor does, an open one doesn't. */
    boolean isSolid() {
        return material.isSolid();
    }

    StandInBlockData copy() {
        try {
            return (StandInBlockData) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static class Gate extends StandInBlockData implements Openable {
        private boolean open;

        Gate(Material material) {
            super(material);
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void setOpen(boolean open) {
            this.open = open;
        }

        @Override
        boolean isSolid() {
            return !open;
        }
    }

    public static class DoorData extends Gate implements Door {
        private final Half half;

        DoorData(Material material, Half half) {
            super(material);
            this.half = half;
        }

        @Override
        public Half getHalf() {
            return half;
        }
    }
}
