// Stand-in for the Bukkit API (org.bukkit.command.Command): a named command with its usage text.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String usage;

    protected Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    /** Runs the command for the sender; the stand-in server calls this when the command is typed. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
