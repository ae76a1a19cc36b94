// Stand-in of PlaceholderAPI's PlaceholderExpansion (registers with Expansions), from this plug-in's calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderHook;
import standin.inv.Expansions;

public abstract class PlaceholderExpansion extends PlaceholderHook {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public String getName() { return getIdentifier(); }
    public boolean persist() { return false; }
    /**
     * Always true here; PlaceholderAPI's version also needs any required plugin loaded.
     */
    public boolean canRegister() { return true; }

    public boolean register() { return canRegister() && Expansions.register(this); }
    public final boolean unregister() { return Expansions.unregister(this); }

}
