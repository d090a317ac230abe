/*
 * Runs the example against a local portal process that each test starts with its own pages, then
 * checks both sides: the screens, texts, platform requests and end of the MIDlet on the phone, and
 * the requests the portal received. start launches the portal before the Phone, so the proxy
 * properties are already set when the MIDlet connects, and @After turns the emulator's network
 * back on and stops the process. The pauses of about four seconds before a repeated Portal wait
 * out the time in which a new launch stays on the game screen.
 */
package com.obrorex.client.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs that talk to the portal, with stubs/portal/key.txt and the stand-in on loopback. Run
 * by the build's "portal" test execution, whose class path puts stubs/portal first.
 */
public class PortalJobsTest {
    /**
     * The base the targets are opened under: target "news" is expected as OPENED + "news/".
     */
    private static final String OPENED = "http://portal.example/pages/lib_4/s1001/";
    private Phone.Portal portal;
    private Phone phone;

    /** Starts the stand-in with these pages (the sample ones when none), then the example. */
    private void start(String... pages) throws Exception {
        portal = new Phone.Portal(pages);
        phone = new Phone();
        phone.await("the game screen", 5, d -> "Game".equals(d.getTitle()));
        Phone.pause(2200);
    }

    @After
    public void stopTheStandIn() {
        // One test turns off the emulator's network access; this setting is static, so it is
        // turned back on here before the next test runs.
        org.microemu.cldc.http.Connection.setAllowNetworkConnection(true);
        portal.stop();
    }

    /** Launches a session and answers the notice that comes before the first session's page. */
    private Alert launch() {
        phone.command("Portal");
        return (Alert) phone.await("the notice", 10, d -> d instanceof Alert);
    }

    @Test
    public void theFirstLaunchLoadsTheLanguageThatANewSessionReadsFromItsStore() throws Exception {
        start();
        launch();
        // The first language request carries index 0.
        assertTrue(portal.await("/04/lang", 1, 5).contains("<lang>0</lang>"));
        assertEquals(3, Phone.get(Phone.get(phone.session(), "screen"), "mode"));
        assertEquals("Game portal", phone.session().getText(18));
        assertEquals("Loading...", phone.session().getText(19));
        // A freshly built GameSession reads the same text, so the loaded language is kept where a
        // new session finds it.
        assertEquals("Game portal", new GameSession(phone.midlet).getText(18));
        phone.awaitPage(2, "Welcome", 15);
        // Reaching the page made exactly one language request.
        assertEquals(1, portal.requests.stream().filter(r -> r.startsWith("POST /04/lang ")).count());
    }

    @Test
    public void theSessionShowsItsPagesEachAfterOkAndTheNextLaunchKeepsItsId() throws Exception {
        start("<g>One</g>", "<b>Two</b>", "Three");
        launch();
        // The first page request carries <di>demo1</di>, and the pages then come up in the given
        // order, each after OK.
        assertTrue(portal.await("/04/pa", 1, 10).contains("<di>demo1</di>"));
        for (String page : Arrays.asList("One", "Two", "Three")) {
            phone.awaitPage(2, page, 15);
            phone.command("OK");
        }
        phone.awaitTitle("Game", 3);
        Phone.pause(4200);
        phone.command("Portal");
        String next = portal.await("/04/pa", 2, 10);
        // The second launch sends the session id s1001 received during the first one, a positive
        // <t> value, and the platform property followed by a newline inside <ei>.
        assertTrue(next, next.startsWith("POST /04/pa <i>s1001</i>"));
        assertTrue(next, next.matches("(?s).*<t>[1-9]\\d*</t>.*"));
        assertTrue(next, next.contains("<ei>" + System.getProperty("microedition.platform") + "\n"));
        phone.awaitPage(2, "One", 10);
    }

    @Test
    public void numberedOptionsLeadFromEntryToEntryAndTheLastReportsTheAnswers() throws Exception {
        start(Phone.Portal.samplePage(2));
        launch();
        ContentCanvas form = phone.awaitPage(5, "Which games do you like?", 15);
        Phone.pause(200);
        phone.action(Canvas.DOWN);
        // DOWN moves the selection from 0 to 1 and UP moves it back.
        assertEquals(1, Phone.get(form, "selectedIndex"));
        phone.action(Canvas.UP);
        assertEquals(0, Phone.get(form, "selectedIndex"));
        // Kept from the first entry; java.util.Timer throws IllegalStateException on schedule once
        // it has been cancelled, which the loop below relies on.
        Object[] timers = {Phone.get(form, "scrollTimer"), Phone.get(form, "timeoutTimer")};
        phone.fire();
        phone.awaitPage(5, "How often do you race?", 5);
        for (Object timer : timers) {
            try {
                ((java.util.Timer) timer).schedule(new java.util.TimerTask() {
                    public void run() {
                    }
                }, 1);
                fail("a timer of the first entry still runs");
            } catch (IllegalStateException e) {
                // cancelled: the next entry's timer replaced it
            }
        }
        Image image = (Image) ((java.util.Vector) Phone.get(form, "images")).elementAt(0);
        assertEquals(24, image.getWidth());
        // KEY_NUM2 picks option index 1 on the second entry, so the answers read "0:0" (entry 0,
        // option 0) then "1:1".
        phone.key(Canvas.KEY_NUM2);
        phone.fire();
        assertEquals("POST /04/ir <i>s1001</i><ia>0:0;1:1</ia>", portal.await("/04/ir", 1, 5));
        Form target = (Form) phone.awaitTitle("More", 5);
        assertTrue(Phone.text(form).contains("How often do you race?"));
        assertEquals("news", ((javax.microedition.lcdui.StringItem) target.get(0)).getText());
        // Back opens nothing, so no platform request is made.
        phone.command("Back");
        phone.awaitTitle("Game", 3);
        assertTrue(phone.platformRequests.isEmpty());
    }

    @Test
    public void theTargetFormOpensTheTargetAndTheSessionGoesOn() throws Exception {
        start(Phone.Portal.samplePage(2), "<g>After</g>");
        launch();
        phone.awaitPage(5, "Which games do you like?", 15);
        phone.key(Canvas.KEY_NUM2);
        phone.fire();
        phone.awaitPage(5, "How hard should puzzles be?", 5);
        phone.fire();
        // Option 1 on entry 0 leads to entry 2, not entry 1, and the report is "0:1;2:0".
        assertEquals("POST /04/ir <i>s1001</i><ia>0:1;2:0</ia>", portal.await("/04/ir", 1, 5));
        phone.awaitTitle("More", 5);
        phone.command("OK");
        phone.awaitPage(2, "After", 5);
        // OK on the target form opens OPENED + "news/" once, and the session then goes on to the
        // next page.
        assertEquals(Arrays.asList(OPENED + "news/"), phone.platformRequests);
    }

    @Test
    public void aLinkOpenedNowIsReportedOpenedAndItsEmptyListGoesOn() throws Exception {
        // The greedy regex removes everything from the first <pq> to the last </pq>, so no query
        // page follows the answer.
        start(Phone.Portal.samplePage(3).replaceFirst("<pq>.*</pq>", ""), "<g>After</g>");
        launch();
        phone.awaitPage(5, "The new racing game.", 15);
        phone.fire();
        phone.awaitPage(5, "Get Space Race?", 5);
        phone.fire();
        assertEquals("POST /04/ir <i>s1001</i><ia>[pf]:spacerace:1</ia>", portal.await("/04/ir", 1, 5));
        // The empty List from buildEmptyList.
        List list = (List) phone.await("the empty list", 5, d -> d instanceof List);
        assertEquals(0, list.size());
        // Gives the platform request time to reach the emulator's message listener.
        Phone.pause(200);
        assertEquals(Arrays.asList(OPENED + "spacerace/"), phone.platformRequests);
        phone.command("OK");
        phone.awaitPage(2, "After", 5);
    }

    @Test
    public void aLinkSavedForLaterFollowsUpWithTheQueryPageAndIsOfferedAtExit() throws Exception {
        start(Phone.Portal.samplePage(3));
        launch();
        phone.awaitPage(5, "The new racing game.", 15);
        phone.fire();
        phone.awaitPage(5, "Get Space Race?", 5);
        phone.key(Canvas.KEY_NUM2);
        phone.fire();
        assertEquals("POST /04/ir <i>s1001</i><ia>[pf]:spacerace:2</ia>", portal.await("/04/ir", 1, 5));
        // Saving the link for later is followed by a request to /04/more.txt that carries the
        // session id; its answer is the "Thank you" page.
        assertTrue(portal.await("/04/more.txt", 1, 5).startsWith("POST /04/more.txt <i>s1001</i>"));
        phone.awaitPage(2, "Thank you", 5);
        phone.command("OK");
        phone.awaitTitle("Game", 3);
        assertTrue(phone.platformRequests.isEmpty());
        phone.command("Exit");
        Form saved = (Form) phone.awaitTitle("More", 3);
        // At exit, the saved link is listed under a date-time label such as dd.mm.yyyy hh:mm:ss;
        // OK opens it and the MIDlet ends.
        assertTrue(((ChoiceGroup) saved.get(0)).getString(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        phone.command("OK");
        Phone.pause(500);
        assertEquals(Arrays.asList(OPENED + "spacerace/"), phone.platformRequests);
        assertTrue(phone.ended());
    }

    @Test
    public void aLanguageChosenInTheOptionsEndsTheSessionAndIsAskedForAtTheNextLaunch() throws Exception {
        start("<g>One</g>", "<g>Two</g>");
        launch();
        phone.awaitPage(2, "One", 15);
        phone.command("Menu");
        Form options = (Form) phone.awaitTitle("Options", 3);
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        phone.command("OK");
        phone.awaitTitle("Game", 3);
        Phone.pause(4200);
        phone.command("Portal");
        // The next launch asks for the language again, now with index 1, and the text then comes
        // back in German.
        assertTrue(portal.await("/04/lang", 2, 5).contains("<lang>1</lang>"));
        phone.awaitPage(2, "One", 10);
        assertEquals("Optionen", phone.session().getText(7));
        // Page "Two" never appears, because choosing the language ended the session.
        assertFalse(phone.painted.stream().anyMatch(d -> d instanceof ContentCanvas && Phone.text(d).contains("Two")));
    }

    @Test
    public void noConnectionAfterASessionShowsTheErrorAndReturnsToTheGame() throws Exception {
        start("<g>One</g>");
        launch();
        phone.awaitPage(2, "One", 15);
        phone.command("OK");
        phone.awaitTitle("Game", 3);
        portal.stop();
        Phone.pause(4200);
        phone.command("Portal");
        Alert error = (Alert) phone.await("the error", 10, d -> d instanceof Alert);
        assertEquals("Error", error.getTitle());
        // The first failure shows the exact error text with the retries left, then returns to the
        // game.
        assertEquals("Error. No connection to the server. You can try 2 more times.", error.getString());
        phone.awaitTitle("Game", 6);
        assertFalse(phone.ended());
        // With network access off in the emulator, a second launch also fails with a new Alert of
        // the same kind.
        org.microemu.cldc.http.Connection.setAllowNetworkConnection(false);
        Phone.pause(4200);
        phone.command("Portal");
        Alert second = (Alert) phone.await("the error without a network", 10, d -> d instanceof Alert && d != error);
        assertTrue(second.getString().startsWith("Error. No connection to the server"));
    }

    @Test
    public void noConnectionEverShowsTheErrorAndEndsTheMidlet() throws Exception {
        start();
        portal.stop();
        Alert notice = launch();
        // The error must be a different Alert from the notice launch returned.
        Alert error = (Alert) phone.await("the error", 10, d -> d instanceof Alert && d != notice);
        assertTrue(error.getString().startsWith("Error. No connection to the server"));
        // With no connection ever made, the MIDlet ends on its own within this pause.
        Phone.pause(4500);
        assertTrue(phone.ended());
    }
}
