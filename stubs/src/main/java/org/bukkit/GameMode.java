// Stand-in of the Paper API (org.bukkit.GameMode), written from this plug-in's calls.
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
