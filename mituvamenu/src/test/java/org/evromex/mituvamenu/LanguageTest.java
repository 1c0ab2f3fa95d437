/*
 * Starts EasyMenu with a language that has no file and a user English file that sets only the
 * player-only message, then checks the fallback warning, the console's reply to /menu and Bob's
 * reply to a reload.
 */
package org.evromex.mituvamenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Which language file a message comes from. */
class LanguageTest extends ServerHarness {

    @Test
    void unknownLanguageFallsBackToEnglishAndUserFilesOverrideSingleMessages() {
        write("config.yml", "language: xx_yy\n");
        write("lang/en_us.yml", "command:\n  player-only: Players only, please.\n");
        start();
        assertTrue(logged("WARNING [EasyMenu] Language 'xx_yy' was not found; using bundled English."));
        server.console("/menu");
        assertEquals(List.of("Players only, please."), server.consoleSender().messages());
        StandInPlayer bob = server.join("Bob", false);
        bob.command("/menu reload");
        // The user file leaves this message out, so it must come from the bundled English: a user
        // file overrides single messages, not the whole language.
        assertTrue(bob.messages().contains(color("&cYou don't have permission to use this command.")));
    }
}
