// Stand-in of Bukkit's AttributeInstance, from this plug-in's calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getValue();
}
