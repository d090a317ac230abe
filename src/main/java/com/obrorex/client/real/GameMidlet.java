package com.obrorex.client.real;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The example game: its screen's "Portal" shows the portal's pages, and "Exit" leaves through the
 * session, which ends the MIDlet itself, at once or after what it still has to show.
 */
public final class GameMidlet extends MIDlet implements CommandListener {
    private GameSession session;
    private Form form;
    private Command portalCommand = new Command("Portal", Command.SCREEN, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);

    protected final void startApp() {
        // startApp runs again after a pause. The session and the form are built only the first
        // time, and later calls only show the form.
        if (session == null) {
            session = new GameSession(this);
            session.start();
            form = new Form("Game");
            form.addCommand(portalCommand);
            form.addCommand(exitCommand);
            form.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(form);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == portalCommand) {
            session.launch(form, false, false);
        } else {
            try {
                // If handleExit throws, notifyDestroyed is skipped and the MIDlet keeps running.
                session.handleExit(true);
                notifyDestroyed();
            } catch (MIDletStateChangeException e) {
            }
        }
    }
}
