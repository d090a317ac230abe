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

    private GameSession midlet;
    private int mode;
    private Displayable screen;
    private String url;
    private String target;
    private ChoiceGroup choices;
    private Command okCommand;

    ConfigForm(GameSession midlet) {
        super(null);
        this.midlet = midlet;
    }

    ConfigForm(int mode, Displayable screen, String url, int threaded, String text,
               String target, GameSession midlet, Object data) {
        super(null);
        this.mode = mode;
        this.screen = screen;
        this.url = url;
        this.target = target;
        this.midlet = midlet;
        if (mode == 5) {
            return;
        }
        okCommand = new Command(midlet.getText(0), Command.OK, 1);
        if (mode == 1) {
            setTitle(midlet.getText(7));
            choices = new ChoiceGroup(midlet.getText(39), Choice.EXCLUSIVE, midlet.languageNames, null);
            choices.setSelectedIndex(midlet.language, true);
            append(choices);
            addCommand(new Command(midlet.getText(37), Command.EXIT, 1));
        } else if (mode == 2) {
            setTitle(midlet.getText(30));
        } else if (mode == 3) {
            setTitle(midlet.getText(42));
            append(target);
            addCommand(new Command(midlet.getText(38), Command.BACK, 1));
        } else if (mode == 7) {
            setTitle(midlet.getText(42));
            String[] stamps = new String[midlet.savedPairs.length];
            for (int i = 0; i < stamps.length; i++) {
                stamps[i] = midlet.savedPairs[i][0];
            }
            choices = new ChoiceGroup(null, Choice.EXCLUSIVE, stamps, null);
            append(choices);
            addCommand(new Command(midlet.getText(37), Command.EXIT, 1));
        }
        if (mode != 2 && mode != 8) {
            addCommand(okCommand);
            setCommandListener(this);
        }
        if (mode == 1 || mode == 7) {
            Display.getDisplay(midlet.getMidlet()).setCurrent(this);
        }
    }

    /**
     * The entries of a form page: the part between <ia> and </ia>, split at '|'. Each entry reads
     * type;id;centred;text;label;value;label;value...
     */
    static Vector parseTemplate(String content) {
        Vector entries = new Vector();
        String template = GameSession.extractTag(content, "</ia>");
        if (template != null) {
            String[] parts = GameSession.split(template, '|');
            for (int i = 0; i < parts.length; i++) {
                entries.addElement(parts[i]);
            }
        }
        return entries;
    }

    final Displayable buildEmptyList() {
        List list = new List(midlet.getText(42), Choice.IMPLICIT);
        list.addCommand(okCommand);
        list.setCommandListener(this);
        return list;
    }

    public final void run() {
        if (mode == 5) {
            Display.getDisplay(midlet.getMidlet()).setCurrent(screen);
            if (!midlet.loadLanguage()) {
                midlet.languageLoaded = true;
                midlet.resumeSession();
            }
        } else if (mode == 2) {
            Display.getDisplay(midlet.getMidlet()).setCurrent(this);
            try {
                String answer = midlet.request(midlet.buildParameters(midlet.getSessionId(), null, -1, null, null),
                                               url, true, true, true);
                midlet.showPage(GameSession.extractTag(answer, "</w>"));
            } catch (Exception e) {
                ((ContentCanvas) screen).exitScreen();
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (mode == 8) {
            ((ContentCanvas) screen).navigateAway();
        } else if (mode == 1) {
            if (c == okCommand) {
                midlet.language = choices.getSelectedIndex();
                midlet.languageLoaded = false;
            }
            ((ContentCanvas) screen).exitScreen();
        } else if (mode == 3) {
            if (c == okCommand) {
                midlet.target = target;
                midlet.openTarget();
            }
            if (midlet.pendingFlag) {
                midlet.resumeSession();
            } else {
                ((ContentCanvas) screen).exitScreen();
            }
        } else if (mode == 7) {
            if (c == okCommand) {
                int chosen = choices.getSelectedIndex();
                midlet.target = midlet.savedPairs[chosen][1];
                midlet.openTarget();
                String[][] rest = new String[midlet.savedPairs.length - 1][];
                for (int i = 0, j = 0; i < midlet.savedPairs.length; i++) {
                    if (i != chosen) {
                        rest[j++] = midlet.savedPairs[i];
                    }
                }
                midlet.savedPairs = rest;
                midlet.savePair(null, null);
            }
            midlet.quit();
        }
    }
}
