// Stand-in of Bukkit's DragType, from this plug-in's calls.
package org.bukkit.event.inventory;

public enum DragType { SINGLE, EVEN }
