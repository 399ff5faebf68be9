// Part of the stand-in for Paper's server (not Paper): health, damage, death, equipment and effects.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public abstract class StandInLiving extends StandInEntity implements LivingEntity {
    private final Map<Attribute, AttributeValue> attributes = new HashMap<>();
    private final Equipment equipment = new Equipment();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20;
    private Player killer;
    private boolean collidable = true;
    private int swings;

    StandInLiving(StandInServer server, EntityType type, UUID id, Location at) {
        super(server, type, id, at);
        attributes.put(Attribute.MAX_HEALTH, new AttributeValue(20));
        attributes.put(Attribute.KNOCKBACK_RESISTANCE, new AttributeValue(0));
    }

    /** The event its death fires. */
    EntityDeathEvent deathEvent(List<ItemStack> drops) {
        return new EntityDeathEvent(this, drops);
    }

    /** What follows its death event and drops: it is removed. */
    void afterDeath(EntityDeathEvent event) {
        remove();
    }

    void respawn(Location at) {
        health = maxHealth();
        effects.clear();
        setVelocity(new Vector(0, 0, 0));
        teleport(at);
    }

    private void die() {
        // The drops list starts empty, whereas Paper fills it with the entity's loot or a player's
        // inventory, so here only items that listeners add are dropped.
        EntityDeathEvent event = deathEvent(new ArrayList<>());
        server.getPluginManager().callEvent(event);
        Location at = getLocation();
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && drop.getType() != Material.AIR) {
                ((StandInWorld) at.getWorld()).dropItem(at, drop);
            }
        }
        afterDeath(event);
    }

    private double maxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    public boolean isCollidable() {
        return collidable;
    }

    public int swings() {
        return swings;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    // ---- LivingEntity ----

    @Override
    public boolean isDead() {
        return health <= 0 || super.isDead();
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only maximum health and knockback resistance exist in this stub, so any other attribute
        // gives null, unlike Paper, where a living entity has many more attributes.
        return attributes.get(attribute);
    }

    @Override
    public double getHealth() {
        return health;
    }

    /** @throws IllegalArgumentException outside 0 to the maximum health, as Bukkit does; 0 kills */
    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + maxHealth());
        }
        boolean wasAlive = !isDead();
        this.health = health;
        if (wasAlive && health == 0) {
            die();
        }
    }

    /** Fires EntityDamageByEntityEvent; unless cancelled, its damage is taken (a player source is the killer). */
    @Override
    public void damage(double amount, Entity source) {
        // Nothing here gives a pause after a hit, so back-to-back calls each take their full
        // damage, whereas Paper ignores or lowers damage taken during the no-damage ticks after a
        // hit.
        if (isDead()) {
            return;
        }
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, amount)
                : new EntityDamageByEntityEvent(source, this, amount);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        lastDamageCause = event;
        if (source instanceof Player player) {
            killer = player;
        }
        health = Math.max(0, health - event.getDamage());
        if (health == 0) {
            die();
        }
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public void swingMainHand() {
        swings++;
    }

    /** Replaces an effect of the same type. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // This stub always replaces the effect and returns true, and effects never count down
        // until respawn clears them, whereas Paper keeps a stronger existing effect and runs
        // durations out.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public double getEyeHeight() {
        return isSneaking() ? 1.27 : 1.62;
    }

    /** No solid block on the segment between the eyes. */
    @Override
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) {
            return false;
        }
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        int steps = (int) Math.ceil(from.distance(to) / 0.1);
        StandInWorld world = (StandInWorld) getWorld();
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            if (world.isSolid((int) Math.floor(from.getX() + (to.getX() - from.getX()) * t),
                    (int) Math.floor(from.getY() + (to.getY() - from.getY()) * t),
                    (int) Math.floor(from.getZ() + (to.getZ() - from.getZ()) * t))) {
                return false;
            }
        }
        return true;
    }

    private final class AttributeValue implements AttributeInstance {
        private double base;

        AttributeValue(double base) {
            this.base = base;
        }

        @Override
        public double getBaseValue() {
            return base;
        }

        /** A lower maximum health lowers the health with it. */
        @Override
        public void setBaseValue(double value) {
            base = value;
            if (this == attributes.get(Attribute.MAX_HEALTH)) {
                health = Math.min(health, value);
            }
        }

        @Override
        public double getValue() {
            // This is the base value alone, with no modifiers, whereas Paper adds the attribute's
            // modifiers to the base.
            return base;
        }
    }

    /** Main hand, off hand, helmet, chestplate, leggings, boots; an empty slot reads as AIR, null sets it empty. */
    private static final class Equipment implements EntityEquipment {
        private final ItemStack[] slots = new ItemStack[6];

        private ItemStack get(int slot) {
            return slots[slot] == null ? new ItemStack(Material.AIR) : slots[slot];
        }

        private void set(int slot, ItemStack item) {
            slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
        }

        @Override
        public ItemStack getItemInMainHand() {
            return get(0);
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            set(0, item);
        }

        @Override
        public ItemStack getItemInOffHand() {
            return get(1);
        }

        @Override
        public void setItemInOffHand(ItemStack item) {
            set(1, item);
        }

        @Override
        public ItemStack getHelmet() {
            return get(2);
        }

        @Override
        public void setHelmet(ItemStack item) {
            set(2, item);
        }

        @Override
        public ItemStack getChestplate() {
            return get(3);
        }

        @Override
        public void setChestplate(ItemStack item) {
            set(3, item);
        }

        @Override
        public ItemStack getLeggings() {
            return get(4);
        }

        @Override
        public void setLeggings(ItemStack item) {
            set(4, item);
        }

        @Override
        public ItemStack getBoots() {
            return get(5);
        }

        @Override
        public void setBoots(ItemStack item) {
            set(5, item);
        }
    }
}
