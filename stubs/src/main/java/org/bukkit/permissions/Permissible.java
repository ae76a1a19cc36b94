// Stand-in of the Paper API (org.bukkit.permissions.Permissible), written from this plug-in's calls.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
