// Stand-in for Paper's org.bukkit.attribute.AttributeInstance: only what RPP calls (see README).
package org.bukkit.attribute;

public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
