// Stand-in of the Paper API (org.bukkit.command.CommandSender), written from this plug-in's calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    void sendMessage(String message);
    Server getServer();
    String getName();
}
