// Stand-in of Bukkit's PotionEffectType (constants by their 1.21 names), from this plug-in's calls.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType SLOWNESS = of("SLOWNESS"), MINING_FATIGUE = of("MINING_FATIGUE"), NAUSEA = of("NAUSEA"),
            BLINDNESS = of("BLINDNESS"), HUNGER = of("HUNGER"), WEAKNESS = of("WEAKNESS"), POISON = of("POISON"), WITHER = of("WITHER"),
            DARKNESS = of("DARKNESS");

    private final String name;

    protected PotionEffectType(String name) { this.name = name; }

    /**
     * Each constant here carries only a name, while Bukkit's types also carry a namespaced key.
     */
    private static PotionEffectType of(String name) { return new PotionEffectType(name) {}; }

    public String getName() { return name; }
    @Override public String toString() { return "PotionEffectType[" + name + "]"; }
}
