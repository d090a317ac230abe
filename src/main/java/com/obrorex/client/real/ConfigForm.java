/*
 * Builds the session's extra screens and acts on them, choosing its behaviour by the mode given to
 * the constructor. The constructor lays out modes 1, 2, 3 and 7 and shows modes 1 and 7 at once.
 * Modes 5 and 2 do their work in run: mode 5 shows the given screen while the language loads, and
 * mode 2 shows this form while it posts to url and hands the answer to the session. commandAction
 * writes the user's choice into GameSession (language, target, savedPairs), then resumes, quits or
 * leaves the ContentCanvas held in screen.
 */
package com.obrorex.client.real;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * The session's screens besides its pages, by mode: 1 the page menu's options, 2 a form page's
 * follow-up request, 3 a form page's target, 5 the language load behind the logo, 7 the saved
 * links at exit, 8 the list shown after a link was opened. Modes 2 and 5 run on a thread.
 */
final class ConfigForm extends Form implements CommandListener, Runnable {

    private GameSession session;
    private int mode;
    /**
     * Cast to ContentCanvas in modes 1, 3 and 8, and when mode 2's request fails, so there it must
     * be one; in mode 5 it is the screen shown while the language loads.
     */
    private Displayable screen;
    private String url;
    /**
     * Shown as text in mode 3 and copied to session.target when OK is chosen.
     */
    private String target;
    /**
     * Built only in modes 1 and 7, and read only in those branches of commandAction.
     */
    private ChoiceGroup choices;
    /**
     * commandAction compares against it by identity to tell OK from Exit or Back; it stays null in
     * mode 5.
     */
    private Command okCommand;

    ConfigForm(int mode, Displayable screen, String url, int threaded, String text,
               String target, GameSession session, Object data) {
        // Starts untitled; each mode sets its own title below, and mode 5 returns before any is
        // set.
        super(null);
        this.mode = mode;
        this.screen = screen;
        this.url = url;
        this.target = target;
        this.session = session;
        // Mode 5 needs only the fields for run, so it gets no items or commands.
        if (mode == 5) {
            return;
        }
        okCommand = new Command(session.getText(0), Command.OK, 1);
        if (mode == 1) {
            setTitle(session.getText(7));
            // The choices follow the order of session.languageNames, so the selected index maps
            // straight back to session.language; session.language must be a valid index into that
            // array.
            choices = new ChoiceGroup(session.getText(39), Choice.EXCLUSIVE, session.languageNames, null);
            choices.setSelectedIndex(session.language, true);
            append(choices);
            addCommand(new Command(session.getText(37), Command.EXIT, 1));
        } else if (mode == 2) {
            // Mode 2 gets only a title, with no commands, so it serves as a screen to wait on
            // while run's request blocks.
            setTitle(session.getText(30));
        } else if (mode == 3) {
            setTitle(session.getText(42));
            append(target);
            addCommand(new Command(session.getText(38), Command.BACK, 1));
        } else if (mode == 7) {
            setTitle(session.getText(42));
            // Column 0 of each savedPairs row is the label listed here and column 1 is the target
            // opened on OK; the rows keep their order, so the selected index addresses the row.
            String[] stamps = new String[session.savedPairs.length];
            for (int i = 0; i < stamps.length; i++) {
                stamps[i] = session.savedPairs[i][0];
            }
            choices = new ChoiceGroup(null, Choice.EXCLUSIVE, stamps, null);
            append(choices);
            addCommand(new Command(session.getText(37), Command.EXIT, 1));
        }
        // Mode 2 is a waiting screen, and in mode 8 the OK command and listener go on the List
        // from buildEmptyList instead.
        if (mode != 2 && mode != 8) {
            addCommand(okCommand);
            setCommandListener(this);
        }
        // Only these two modes show themselves; the others are shown by their caller or by run.
        if (mode == 1 || mode == 7) {
            Display.getDisplay(session.getMidlet()).setCurrent(this);
        }
    }

    /**
     * The entries of a form page: the part between <ia> and </ia>, split at '|'. Each entry reads
     * type;id;centred;text;label;value;label;value...
     */
    static Vector parseTemplate(String content) {
        Vector entries = new Vector();
        String template = GameSession.extractTag(content, "</ia>");
        // A null template gives an empty Vector, so callers never receive null.
        if (template != null) {
            String[] parts = GameSession.split(template, '|');
            for (int i = 0; i < parts.length; i++) {
                entries.addElement(parts[i]);
            }
        }
        return entries;
    }

    /**
     * An implicit List with no items that carries this form's OK command and listener; any command
     * on it reaches commandAction, which in mode 8 leaves the page. It needs okCommand, so it
     * cannot be used in mode 5.
     */
    final Displayable buildEmptyList() {
        List list = new List(session.getText(42), Choice.IMPLICIT);
        list.addCommand(okCommand);
        list.setCommandListener(this);
        return list;
    }

    public final void run() {
        if (mode == 5) {
            Display.getDisplay(session.getMidlet()).setCurrent(screen);
            // If loadLanguage returns false, the language is marked as loaded and the session
            // resumes here; if it returns true, this method does nothing more.
            if (!session.loadLanguage()) {
                session.languageLoaded = true;
                session.resumeSession();
            }
        } else if (mode == 2) {
            Display.getDisplay(session.getMidlet()).setCurrent(this);
            try {
                // Any exception from the request or from showPage takes the catch path, which
                // leaves the page through exitScreen.
                String answer = session.request(session.buildParameters(session.getSessionId(), null, -1, null, null),
                                               url, true, true, true);
                session.showPage(GameSession.extractTag(answer, "</w>"));
            } catch (Exception e) {
                ((ContentCanvas) screen).exitScreen();
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // In mode 8 every command leaves the page; which one was chosen does not matter.
        if (mode == 8) {
            ((ContentCanvas) screen).navigateAway();
        } else if (mode == 1) {
            // Only OK stores the chosen index and clears languageLoaded, so the next launch asks
            // for that language again. Exit changes nothing.
            if (c == okCommand) {
                session.language = choices.getSelectedIndex();
                session.languageLoaded = false;
            }
            ((ContentCanvas) screen).exitScreen();
        } else if (mode == 3) {
            // Back opens nothing; with either command, pendingFlag then decides between resuming
            // the session and leaving the page.
            if (c == okCommand) {
                session.target = target;
                session.openTarget();
            }
            if (session.pendingFlag) {
                session.resumeSession();
            } else {
                ((ContentCanvas) screen).exitScreen();
            }
        } else if (mode == 7) {
            // Exit keeps every saved row; both commands end in quit.
            if (c == okCommand) {
                int chosen = choices.getSelectedIndex();
                session.target = session.savedPairs[chosen][1];
                session.openTarget();
                // The new array is one row shorter: with three rows and chosen 1, rows 0 and 2
                // become rest[0] and rest[1].
                String[][] rest = new String[session.savedPairs.length - 1][];
                for (int i = 0, j = 0; i < session.savedPairs.length; i++) {
                    if (i != chosen) {
                        rest[j++] = session.savedPairs[i];
                    }
                }
                session.savedPairs = rest;
                // Called only after savedPairs has been replaced, so it sees the shortened array.
                session.savePair(null, null);
            }
            session.quit();
        }
    }
}
