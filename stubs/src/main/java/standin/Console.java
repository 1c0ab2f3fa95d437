// The stand-in server's console: starts the server on a folder, loads the jars in its plugins/,
// and reads typed lines that drive players, the console and time.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;

public final class Console {
    private static final String HELP = String.join("\n",
            "Commands:",
            "  join <player> [op]                  a player joins",
            "  /<command> [args]                   the console types a command",
            "  <player> /<command> [args]          the player types a command",
            "  <player> click <raw slot> [left|right|shift_left|shift_right]",
            "  <player> drag <material> <raw slot>...",
            "  <player> chat <text>",
            "  <player> close | <player> quit",
            "  tab <player|console> /<partial command line>",
            "  tick <n>                            let n ticks pass (20 a second)",
            "  stop");

    private Console() {
    }

    /** Arguments: the server folder (default "server"), paper or spigot (default paper), and placeholderapi. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "server");
        boolean spigot = args.length > 1 && args[1].equalsIgnoreCase("spigot");
        boolean placeholderApi = Arrays.stream(args).anyMatch(arg -> arg.equalsIgnoreCase("placeholderapi"));
        StandInServer server = new StandInServer(folder, spigot ? "Spigot" : "Paper", placeholderApi,
                line -> System.out.println(line.replaceAll("\u00A7[0-9a-fk-orx]", "")));
        server.loadPlugins();
        System.out.println(HELP);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank()) {
                continue;
            }
            try {
                run(server, line.trim());
            } catch (RuntimeException ex) {
                System.out.println("! " + ex.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void run(StandInServer server, String line) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            // Time moves only when told; a real server ticks twenty times a second on its own.
            case "tick" -> server.ticks(Long.parseLong(words[1]));
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? server.consoleSender() : server.player(words[1]);
                String partial = line.substring(line.indexOf(words[1]) + words[1].length() + 1);
                System.out.println("tab: " + server.tabComplete(sender, partial));
            }
            case "help" -> System.out.println(HELP);
            default -> {
                // Console commands need a leading slash here, unlike a real server console, which
                // takes them bare.
                if (line.startsWith("/")) {
                    server.console(line);
                    return;
                }
                StandInPlayer player = server.player(words[0]);
                String rest = line.substring(words[0].length()).trim();
                if (rest.startsWith("/")) {
                    player.command(rest);
                    return;
                }
                switch (words[1]) {
                    case "click" -> player.click(Integer.parseInt(words[2]),
                            words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                    case "drag" -> player.drag(Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                            Arrays.stream(words, 3, words.length).map(Integer::valueOf).toArray(Integer[]::new));
                    case "chat" -> player.chat(rest.substring("chat".length()).trim());
                    case "close" -> player.close();
                    case "quit" -> player.quit();
                    default -> System.out.println("Unknown command; type help");
                }
            }
        }
    }
}
