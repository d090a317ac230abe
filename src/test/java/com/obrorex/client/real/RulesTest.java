/*
 * Checks the client library's rules on a new GameSession for each test, all made from one Phone
 * host that is built once per class. The tests cover form templates, page splitting, text layout,
 * answer and parameter building, the request cipher, tag reading, and canvas scrolling and
 * painting. Private members are read, set and called through Phone's get, set and call helpers,
 * which take the member's name.
 */
package com.obrorex.client.real;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a session of the running example. */
public class RulesTest {
    /**
     * Shared by every test and built once, since each session needs only its midlet.
     */
    private static Phone phone;
    private GameSession session;

    @BeforeClass
    public static void startTheHost() {
        phone = new Phone();
    }

    @Before
    public void newSession() {
        // A new session each time keeps fields that tests change, such as sessionId, target,
        // encrypted and propertyKeys, from carrying into the next test.
        session = new GameSession(phone.midlet);
    }

    @Test
    public void parseTemplateReadsTheEntriesOfTheFormPartInOrder() {
        // Only the text between <ia> and </ia> counts, split on '|' in order, and other tags are
        // ignored; with no <ia> part the list is empty.
        assertEquals(Arrays.asList("1;0;1;Pick;A;1;B;-1", "0;1;0;Done"),
                ConfigForm.parseTemplate("<color>0</color><ia>1;0;1;Pick;A;1;B;-1|0;1;0;Done</ia><tl>x</tl>"));
        assertTrue(ConfigForm.parseTemplate("<g>no form</g>").isEmpty());
    }

    @Test
    public void nextPageSplitsAnAnswerIntoItsPagesAndTellsWhenMoreFollow() {
        // The first two pages end in <ww></ww>, so hasWordTag is expected true after them; the
        // third lacks it, so it is false after the last page.
        String answer = "<i>s1</i><ei>a;b</ei><w>one<ww></ww></w><w><b>two</b><ww></ww></w><w>three</w>";
        String[] pages = {"one", "<b>two</b>", "three"};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], Phone.call(session, "nextPage", answer, "</w>"));
            assertEquals(i < 2, Phone.get(session, "hasWordTag"));
        }
    }

    @Test
    public void layoutTextWrapsWordsIntoLinesThatFitTheWidth() {
        String text = "<g>Title</g>\nthe quick brown fox jumps over the lazy dog and runs away";
        // The result is flat, four entries per fragment: font, text, an entry not checked here,
        // and y.
        Vector lines = session.layoutText(session.parseText(text), 100, 10, 0, false);
        StringBuilder shown = new StringBuilder();
        int lastY = -1;
        int rows = 0;
        for (int i = 0; i < lines.size(); i += 4) {
            Font font = (Font) lines.elementAt(i);
            String fragment = (String) lines.elementAt(i + 1);
            int y = ((Integer) lines.elementAt(i + 3)).intValue();
            assertTrue(fragment + " is too wide", font.stringWidth(fragment) <= 100);
            assertTrue(y >= lastY);
            // A row is counted each time y grows, and y may never shrink.
            rows += y > lastY ? 1 : 0;
            lastY = y;
            shown.append(fragment);
        }
        assertEquals(session.highlightFont, lines.elementAt(0));
        assertEquals("Title", lines.elementAt(1));
        // The title takes one row, and the sentence cannot fit in 100 pixels, so it wraps onto at
        // least three more.
        assertTrue("only " + rows + " rows", rows >= 4);
        // Dropping the <g> tags, newlines and spaces from both sides checks that wrapping loses or
        // reorders no characters.
        assertEquals(text.replaceAll("<.?g>|[\n ]", ""), shown.toString().replace(" ", ""));
    }

    @Test
    public void buildAnswerReportsTheAnsweredEntriesOrTheLinkChoice() {
        Phone.set(session, "sessionId", "s7");
        // Entries marked -1 are left out and the rest become index:value pairs joined by ';', so
        // {1, -1, 0} gives 0:1;2:0.
        assertEquals("<i>s7</i><ia>0:1;2:0</ia>", session.buildAnswer(null, new int[] {1, -1, 0}));
        assertEquals("<i>s7</i><ia></ia>", session.buildAnswer(null, new int[] {-1}));
        session.target = "game";
        // With a choice instead of an array, the tag holds [pf], the target and the choice.
        assertEquals("<i>s7</i><ia>[pf]:game:2</ia>", session.buildAnswer("2", null));
    }

    @Test
    public void theRequestCipherAndBaseConversionRoundTrip() {
        // The text mixes ASCII, Latin-1 letters and a character above 255, so the round trip must
        // keep all of them.
        String text = "<i>s1</i><gi>lib_4</gi><ia>0:1;1:0</ia>\nÄß €";
        String sent = (String) Phone.call(GameSession.class, "convertBase",
                Phone.call(GameSession.class, "cipher", text, true), true);
        assertNotEquals(text, sent);
        // Every character below 256 lets the request travel as one byte each.
        assertTrue(sent.chars().allMatch(c -> c < 256));
        assertEquals(text, Phone.call(GameSession.class, "cipher",
                Phone.call(GameSession.class, "convertBase", sent, false), false));
    }

    @Test
    public void extractTagFindsATagsTextAndNullWhenItIsMissingOrEmpty() {
        assertEquals("y", GameSession.extractTag("<a>x</a><b>y</b>", "</b>"));
        assertNull(GameSession.extractTag("<a>x</a>", "</c>"));
        // An empty tag reads as missing, giving null.
        assertNull(GameSession.extractTag("<a></a>", "</a>"));
    }

    @Test
    public void theCollectedPropertiesAreSentOnceWithTheParameters() {
        // The names before ';' are read as system properties; MIDlet-Name after it yields "null"
        // in this host.
        Phone.set(session, "propertyKeys", "file.separator,java.vm.name;MIDlet-Name");
        String parameters = session.buildParameters("s1", null, 5, null, null);
        assertTrue(parameters, parameters.startsWith("<i>s1</i><gi>lib_4</gi><t>5</t>"));
        assertTrue(parameters, parameters.contains(
                "<ei>" + System.getProperty("file.separator") + "\n" + System.getProperty("java.vm.name") + "\nnull\n</ei>"));
        assertTrue(parameters, parameters.matches("(?s).*<sx>\\d+</sx><sy>\\d+</sy>"));
        // A second call carries no <ei>, so the properties go out only once.
        assertFalse(session.buildParameters("s1", null, 5, null, null).contains("<ei>"));
    }

    @Test
    public void upAndDownScrollAPageBetweenItsTopAndItsEnd() {
        StringBuilder text = new StringBuilder("<g>Long</g>");
        for (int i = 0; i < 30; i++) {
            text.append("\nline ").append(i);
        }
        ContentCanvas page = new ContentCanvas(session, text.toString(), 2);
        page.paint(Image.createImage(page.getWidth(), page.getHeight()).getGraphics());
        // scrollLimit is known only after a paint.
        int limit = (Integer) Phone.get(page, "scrollLimit");
        assertTrue(limit > 0);
        page.keyPressed(page.getKeyCode(Canvas.DOWN));
        for (int i = 0; i < limit; i++) {
            page.scroll();
        }
        int offset = (Integer) Phone.get(page, "scrollOffset");
        // Holding DOWN for limit steps must reach the end; up to three pixels short of -limit is
        // accepted.
        assertTrue(offset + " is not at the end " + -limit, offset >= -limit && offset < -limit + 4);
        page.keyReleased(page.getKeyCode(Canvas.DOWN));
        page.keyPressed(page.getKeyCode(Canvas.UP));
        for (int i = 0; i < limit; i++) {
            page.scroll();
        }
        // The same number of UP steps must bring the page back to exactly 0.
        assertEquals(0, Phone.get(page, "scrollOffset"));
        // Stops the canvas timers so they do not outlive the test.
        Phone.call(page, "cancelTimers");
    }

    @Test
    public void anImageThatFailedToLoadLeavesTheNextImageInItsPlace() {
        session.encrypted = false;
        ContentCanvas form = new ContentCanvas(session, "<ia>1;0;1;<img>a</img>\n<img>b</img>\nText;A;-1</ia>", 5);
        Image green = Image.createImage(20, 20);
        Graphics graphics = green.getGraphics();
        graphics.setColor(0x12AB34);
        graphics.fillRect(0, 0, 20, 20);
        Vector images = new Vector();
        // A null first image takes the place of one that failed to load.
        images.addElement(null);
        images.addElement(green);
        Phone.set(form, "images", images);
        Image screen = Image.createImage(form.getWidth(), form.getHeight());
        form.paint(screen.getGraphics());
        int[] pixels = new int[form.getWidth() * form.getHeight()];
        screen.getRGB(pixels, 0, form.getWidth(), 0, 0, form.getWidth(), form.getHeight());
        // Masking drops alpha, so the green square is found by its colour alone.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> (pixel & 0xFFFFFF) == 0x12AB34));
        Phone.call(form, "cancelTimers");
    }
}
