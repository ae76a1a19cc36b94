// Stand-in of the Paper API (org.bukkit.plugin.PluginDescriptionFile), written from this plug-in's calls.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        // Unlike Bukkit, the name is not validated.
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
}
