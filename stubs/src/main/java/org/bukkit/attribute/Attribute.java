// Stand-in of Bukkit's Attribute (an interface since 1.21.3), from this plug-in's calls.
package org.bukkit.attribute;

public interface Attribute {
    Attribute MAX_HEALTH = Named.of("MAX_HEALTH");

    String name();

    // stand-in constant holder (the real constants come from the registry)
    record Named(String name) implements Attribute {
        static Attribute of(String name) { return new Named(name); }
    }
}
