// Stand-in of the Paper server's console (org.bukkit.command.ConsoleCommandSender): replies print as "[console] text".
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

final class SConsole implements ConsoleCommandSender {
    private final SServer server;

    SConsole(SServer server) { this.server = server; }

    @Override public void sendMessage(String message) { server.out("[console] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(SServer.plain(message)); }
    @Override public Server getServer() { return server; }
    @Override public String getName() { return "CONSOLE"; }
    /**
     * This always answers true, while Bukkit's console still denies permissions whose default is
     * false.
     */
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
}
