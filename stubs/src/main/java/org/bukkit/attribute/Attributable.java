// Stand-in of Bukkit's Attributable, from this plug-in's calls.
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
