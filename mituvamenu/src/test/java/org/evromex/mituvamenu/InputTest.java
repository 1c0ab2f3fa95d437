/*
 * Checks the chat input flow. Clicking an input item prompts in chat, and each bad answer gets its
 * error and the prompt again. After cancel, chat is public again. A prompt with a one-second
 * timeout expires without running its command.
 */
package org.evromex.mituvamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** What a player may answer to an input prompt. */
class InputTest extends ServerHarness {

    @Test
    void answersAreCheckedCancelledAndTimedOut() {
        write("main.yml", """
                menu-title: Input
                menu-size: 9
                menu-items:
                  - location: "1,1"
                    material: DIAMOND
                    actions:
                      - input: {prompt: "Amount?", type: INTEGER, min: 1, max: 64, timeout: 1, then: {command: "/give {player} diamond {input}"}}
                  - location: "2,1"
                    material: GOLD_INGOT
                    actions:
                      - input: {prompt: "Price?", type: DECIMAL, then: {command: "/pay {player} {input}"}}
                """);
        start();
        StandInPlayer alex = server.join("Alex", false);
        StandInPlayer bob = server.join("Bob", false);
        choose(alex, 0, "Amount?");
        // Each answer breaks one rule of the INTEGER input with min 1 and max 64: blank, not a
        // number, a fraction, below the range and above it.
        Map<String, String> answers = Map.of(
                " ", "&cPlease type something.",
                "abc", "&cPlease type a whole number.",
                "2.5", "&cPlease type a whole number.",
                "0", "&cThe number must be at least 1.",
                "65", "&cThe number must be at most 64.");
        int prompts = 1;
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            alex.chat(answer.getKey());
            awaitMessage(alex, color(answer.getValue()));
            // Each rejected answer must repeat the prompt once. prompts starts at 1 because choose
            // already saw the first prompt.
            int expected = ++prompts;
            assertTrue(server.await(() -> count(alex, "Amount?") == expected), answer.getKey());
        }
        alex.chat("cancel");
        awaitMessage(alex, color("&eInput cancelled."));
        alex.chat("7");
        // After cancel, the chat line reaches other players as ordinary chat.
        awaitMessage(bob, "<Alex> 7");

        choose(alex, 1, "Price?");
        alex.chat("much");
        awaitMessage(alex, color("&cPlease type a number."));
        alex.chat("1.5");
        // DECIMAL accepts 1.5 and puts it into {input}.
        awaitCommand(alex, "pay Alex 1.5");

        // Nothing is typed here, so the one-second timeout fires. The later 3 goes to public chat,
        // and no give command ever ran.
        choose(alex, 0, "Amount?");
        awaitMessage(alex, color("&cInput timed out."));
        alex.chat("3");
        awaitMessage(bob, "<Alex> 3");
        assertEquals(0, alex.commands().stream().filter(command -> command.startsWith("give")).count());
    }

    private void choose(StandInPlayer player, int slot, String prompt) {
        // Counting before and after lets the helper wait for a new prompt even when the same text
        // was shown earlier.
        long before = count(player, prompt);
        player.command("/menu");
        menu(player);
        player.click(slot, ClickType.LEFT);
        assertTrue(server.await(() -> count(player, prompt) == before + 1));
    }

    private static long count(StandInPlayer player, String message) {
        return player.messages().stream().filter(message::equals).count();
    }
}
