// Stand-in of Bukkit's MemoryConfiguration, from this plug-in's calls.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;

    public MemoryConfiguration() {}
    public MemoryConfiguration(Configuration defaults) { this.defaults = defaults; }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    /**
     * Null throws NullPointerException here; Bukkit throws IllegalArgumentException with this
     * message.
     */
    @Override public void setDefaults(Configuration defaults) { this.defaults = java.util.Objects.requireNonNull(defaults, "Defaults may not be null"); }
    @Override public Configuration getDefaults() { return defaults; }
}
