// Stand-in of the Paper API (org.bukkit.command.CommandException), written from this plug-in's calls.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String msg) { super(msg); }
    public CommandException(String msg, Throwable cause) { super(msg, cause); }
}
