// Stand-in for the Bukkit API (not served here): a command that a sender can run.
package org.bukkit.command;

public abstract class Command {
}
