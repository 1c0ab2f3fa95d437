// Part of the stand-in server: the console, a command sender with every permission.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

public final class ConsoleSender implements CommandSender {
    private final StandInServer server;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[console] <- " + message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission is granted here, while Bukkit's console is refused permissions whose
        // default is false.
        return true;
    }

    public List<String> messages() {
        return List.copyOf(messages);
    }
}
