// Stand-in of Bukkit's Configuration, from this plug-in's calls.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    @Override void addDefault(String path, Object value);
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
