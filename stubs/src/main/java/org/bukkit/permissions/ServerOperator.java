// Stand-in of the Paper API (org.bukkit.permissions.ServerOperator), written from this plug-in's calls.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
