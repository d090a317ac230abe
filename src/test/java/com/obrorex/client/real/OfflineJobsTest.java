/*
 * Runs the example MIDlet in the emulator without a portal to reach, so each launch ends on the
 * local page titled "Example Games". The timing of the tests matters: a second Portal soon after a
 * session stays on the game screen, and an Exit after a longer pause shows one more session, then
 * waits for OK before the MIDlet ends.
 */
package com.obrorex.client.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the example with the shipped sample key: no network, the fixed local page. */
public class OfflineJobsTest {
    /**
     * A new Phone for each test, so painted and seen start empty.
     */
    private Phone phone;

    @Before
    public void startAfterTheShortDelay() {
        phone = new Phone();
        phone.await("the game screen", 5, d -> "Game".equals(d.getTitle()));
        // Waits past the short delay the method name refers to, so the first Portal in each test
        // opens a session.
        Phone.pause(5200);
    }

    private void showTheLocalPageAndReturn() {
        phone.command("Portal");
        phone.awaitPage(2, "Example Games", 15);
        phone.command("OK");
        phone.awaitTitle("Game", 3);
    }

    @Test
    public void portalShowsTheLogoThenTheLocalPageWhoseOkReturnsToTheGame() {
        phone.command("Portal");
        phone.await("the notice", 5, d -> d instanceof Alert);
        ContentCanvas logo = (ContentCanvas) Phone.get(phone.session(), "screen");
        // Mode 3 is the logo page, in the numbering awaitPage documents.
        assertEquals(3, Phone.get(logo, "mode"));
        assertNotNull(Phone.get(logo, "logo"));
        phone.awaitPage(2, "Example Games", 15);
        // OK is not yet on the page when it appears; command waits up to 10 s for it to show up.
        assertFalse(phone.has("OK"));
        phone.command("OK");
        phone.awaitTitle("Game", 3);
    }

    @Test
    public void aSecondPortalWithinTheDelayStaysOnTheGameScreenAndExitThenEndsTheMidlet() {
        showTheLocalPageAndReturn();
        // Only screens painted after this index count, so the earlier session's page is not
        // counted.
        int before = phone.painted.size();
        phone.command("Portal");
        Phone.pause(1500);
        assertEquals("Game", phone.current().getTitle());
        assertFalse(phone.painted.subList(before, phone.painted.size()).stream().anyMatch(d -> d instanceof ContentCanvas));
        phone.command("Exit");
        Phone.pause(500);
        assertTrue(phone.ended());
    }

    @Test
    public void menuOpensTheOptionsFormWhoseExitReturnsToTheGame() {
        phone.command("Portal");
        phone.awaitPage(2, "Example Games", 15);
        phone.command("Menu");
        Form options = (Form) phone.awaitTitle("Options", 3);
        ChoiceGroup languages = (ChoiceGroup) options.get(0);
        assertEquals("Language", languages.getLabel());
        assertEquals("deutsch", languages.getString(1));
        phone.command("Exit");
        phone.awaitTitle("Game", 3);
    }

    @Test
    public void exitAfterTheDelayShowsALastSessionThenEndsTheMidlet() {
        showTheLocalPageAndReturn();
        // After this pause, Exit no longer ends the MIDlet at once: it first shows a page and
        // waits for OK.
        Phone.pause(10200);
        phone.command("Exit");
        phone.awaitPage(2, "Example Games", 15);
        assertFalse(phone.ended());
        phone.command("OK");
        Phone.pause(500);
        assertTrue(phone.ended());
    }
}
