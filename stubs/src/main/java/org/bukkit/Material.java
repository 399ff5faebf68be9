// Stand-in for Paper's org.bukkit.Material: only what RPP calls (see README).
package org.bukkit;

/** The constants RPP names plus a few common ones for tests; properties as in the game. */
public enum Material {
    // Not solid, not items one holds.
    AIR(Kind.NOT_SOLID),
    WATER(Kind.NOT_SOLID),
    LAVA(Kind.NOT_SOLID),
    FIRE(Kind.NOT_SOLID),
    SOUL_FIRE(Kind.NOT_SOLID),

    // Solid blocks (doors, gates, trapdoors, leaves, panes, cactus, campfires count as solid).
    STONE(Kind.SOLID),
    DIRT(Kind.SOLID),
    GRASS_BLOCK(Kind.SOLID),
    COBBLESTONE(Kind.SOLID),
    BEDROCK(Kind.SOLID),
    OAK_PLANKS(Kind.SOLID),
    OAK_LEAVES(Kind.SOLID),
    GLASS(Kind.SOLID),
    GRAY_STAINED_GLASS_PANE(Kind.SOLID),
    OAK_DOOR(Kind.SOLID),
    IRON_DOOR(Kind.SOLID),
    OAK_TRAPDOOR(Kind.SOLID),
    IRON_TRAPDOOR(Kind.SOLID),
    OAK_FENCE_GATE(Kind.SOLID),
    CACTUS(Kind.SOLID),
    CAMPFIRE(Kind.SOLID),
    SOUL_CAMPFIRE(Kind.SOLID),
    MAGMA_BLOCK(Kind.SOLID),
    HOPPER(Kind.SOLID),

    // Food.
    APPLE(Kind.FOOD),
    BAKED_POTATO(Kind.FOOD),
    BREAD(Kind.FOOD),
    CARROT(Kind.FOOD),
    GOLDEN_CARROT(Kind.FOOD),
    GOLDEN_APPLE(Kind.FOOD),
    ENCHANTED_GOLDEN_APPLE(Kind.FOOD),
    COOKED_BEEF(Kind.FOOD),
    COOKED_CHICKEN(Kind.FOOD),
    COOKED_COD(Kind.FOOD),
    COOKED_MUTTON(Kind.FOOD),
    COOKED_PORKCHOP(Kind.FOOD),
    COOKED_RABBIT(Kind.FOOD),
    COOKED_SALMON(Kind.FOOD),
    COOKIE(Kind.FOOD),
    PUMPKIN_PIE(Kind.FOOD),
    SWEET_BERRIES(Kind.FOOD),
    HONEY_BOTTLE(Kind.FOOD, 16),
    MUSHROOM_STEW(Kind.FOOD, 1),
    RABBIT_STEW(Kind.FOOD, 1),
    BEETROOT_SOUP(Kind.FOOD, 1),

    // Other items.
    FEATHER(Kind.ITEM),
    MAP(Kind.ITEM),
    NETHER_STAR(Kind.ITEM),
    RABBIT_FOOT(Kind.ITEM),
    ENDER_PEARL(Kind.ITEM, 16),
    HOPPER_MINECART(Kind.ITEM, 1),

    // Tools, weapons and armour: one per stack.
    WOODEN_SWORD(Kind.ITEM, 1),
    STONE_SWORD(Kind.ITEM, 1),
    GOLDEN_SWORD(Kind.ITEM, 1),
    IRON_SWORD(Kind.ITEM, 1),
    COPPER_SWORD(Kind.ITEM, 1),
    DIAMOND_SWORD(Kind.ITEM, 1),
    NETHERITE_SWORD(Kind.ITEM, 1),
    WOODEN_AXE(Kind.ITEM, 1),
    STONE_AXE(Kind.ITEM, 1),
    IRON_AXE(Kind.ITEM, 1),
    DIAMOND_AXE(Kind.ITEM, 1),
    NETHERITE_AXE(Kind.ITEM, 1),
    IRON_PICKAXE(Kind.ITEM, 1),
    DIAMOND_SHOVEL(Kind.ITEM, 1),
    IRON_HOE(Kind.ITEM, 1),
    TRIDENT(Kind.ITEM, 1),
    MACE(Kind.ITEM, 1),
    SHIELD(Kind.ITEM, 1),
    IRON_HELMET(Kind.ITEM, 1),
    DIAMOND_HELMET(Kind.ITEM, 1),
    DIAMOND_CHESTPLATE(Kind.ITEM, 1),
    DIAMOND_LEGGINGS(Kind.ITEM, 1),
    DIAMOND_BOOTS(Kind.ITEM, 1);

    private enum Kind { NOT_SOLID, SOLID, FOOD, ITEM }

    private final Kind kind;
    private final int maxStackSize;

    /**
     * Constants built here stack to 64, AIR included, whereas Bukkit's Material reports a maximum
     * stack size of 0 for AIR.
     */
    Material(Kind kind) {
        this(kind, 64);
    }

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public boolean isEdible() {
        return kind == Kind.FOOD;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
