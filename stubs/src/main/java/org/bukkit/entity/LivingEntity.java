// Stand-in for Paper's org.bukkit.entity.LivingEntity: only what RPP calls (see README).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Declares getAttribute and the health methods directly; Bukkit's LivingEntity inherits these from
 * Attributable and Damageable.
 */
public interface LivingEntity extends Entity, ProjectileSource {
    AttributeInstance getAttribute(Attribute attribute);

    double getHealth();

    void setHealth(double health);

    void damage(double amount, Entity source);

    void setCollidable(boolean collidable);

    EntityEquipment getEquipment();

    void swingMainHand();

    boolean addPotionEffect(PotionEffect effect);

    Player getKiller();

    Location getEyeLocation();

    double getEyeHeight();

    boolean hasLineOfSight(Entity other);
}
