/*
 * Boots the example MIDlet in MicroEmulator's headless mode and drives it as a user would: it
 * records each screen the host repaints, finds and chooses commands by label, sends keys, and
 * reads private fields and methods through reflection. The await methods scan the painted list
 * from the last match onward, so waits made one after another see screens in the order they came
 * up. Portal starts the portal script as a separate java process on a free port, points the JVM's
 * HTTP proxy properties at it, and collects the requests it prints.
 */
package com.obrorex.client.real;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;

/**
 * The example MIDlet running in MicroEmulator's headless host, driven as a person would, and the
 * portal stand-in as a process of its own.
 */
final class Phone {
    /**
     * ended() compares the emulator's current MIDlet with this one by identity.
     */
    final GameMidlet midlet;
    /**
     * URLs taken from the emulator's messages; the list is thread-safe because a listener thread
     * adds to it while the test reads it.
     */
    final List<String> platformRequests = new CopyOnWriteArrayList<>();
    /** Every screen the host painted, in order, each once for each time it came up. */
    final List<Displayable> painted = new CopyOnWriteArrayList<>();
    private final DisplayAccess display;
    /**
     * Index in painted of the last screen await found. The next search starts there again, so with
     * five screens and a match at 3, the next await may return screen 3 again if it also passes
     * the test.
     */
    private int seen;

    Phone() {
        // Starts the MIDlet with in-memory record storage; the lines below take the MIDlet and
        // display the bridge reports as current.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", GameMidlet.class.getName()});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The private context field of the device display gives the component whose repaints are
        // watched.
        EmulatorContext context = (EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
        context.getDisplayComponent().addDisplayRepaintListener(image -> painted());
        // Records the screen that is already up before the first repaint arrives.
        painted();
        Message.addListener((level, title, text, error) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                // Keeps what follows the first ": ", which lies just before the URL, since the
                // fixed prefix has no earlier ": ".
                platformRequests.add(text.substring(text.indexOf(": ") + 2));
            }
        });
    }

    /**
     * Synchronized because repaint callbacks and the constructor both call it. Repeated repaints
     * of the same screen add it once, but a screen that comes back is added again: repaints A, A,
     * B, A record A, B, A.
     */
    private synchronized void painted() {
        Displayable current = current();
        if (current != null && (painted.isEmpty() || painted.get(painted.size() - 1) != current)) {
            painted.add(current);
        }
    }

    GameSession session() {
        return (GameSession) get(midlet, "session");
    }

    Displayable current() {
        return display.getCurrent();
    }

    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Waits up to the given seconds for a screen that passes the test to be painted, searching from
     * the screen the last wait found, and returns it.
     */
    Displayable await(String what, int seconds, Predicate<Displayable> test) {
        // The whole painted list from seen onward is rescanned on each 20 ms poll until the
        // deadline.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (int i = seen; i < painted.size(); i++) {
                if (test.test(painted.get(i))) {
                    seen = i;
                    return painted.get(i);
                }
            }
            pause(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; the screen is " + describe(current()));
    }

    /** Waits for a page of the given mode (2 text, 3 logo, 5 form) that shows the given text. */
    ContentCanvas awaitPage(int mode, String text, int seconds) {
        // The mode is read from the canvas's private field; a null text matches any page of that
        // mode.
        return (ContentCanvas) await("page " + mode + " with " + text, seconds, d -> d instanceof ContentCanvas
                && (Integer) get(d, "mode") == mode && (text == null || text(d).contains(text)));
    }

    Displayable awaitTitle(String title, int seconds) {
        return await("a screen titled " + title, seconds, d -> title.equals(d.getTitle()));
    }

    boolean has(String command) {
        return command(current(), command) != null;
    }

    /** Waits for the command on the current screen, then chooses it. */
    void command(String label) {
        // If the label never appears within 10 s, the check below throws with a description of the
        // screen.
        waitUntil(10, () -> command(current(), label) != null);
        // The current screen is read again because it may change between the wait and this line.
        Displayable screen = current();
        if (command(screen, label) == null) {
            throw new AssertionError("no command " + label + " on " + describe(screen));
        }
        // Goes through DisplayAccess, so the screen's own listener gets the command as it would
        // from a soft key.
        display.commandAction(command(screen, label), screen);
    }

    /** Presses and releases a key such as Canvas.KEY_NUM2; the host hands keys on by its own thread. */
    void key(int keyCode) {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        pause(150);
    }

    /** The key of a game action such as Canvas.DOWN on the current canvas. */
    void action(int gameAction) {
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Fire on a form page once its actions are enabled. */
    void fire() {
        // waitUntil returns quietly when it times out, so FIRE is still sent after 10 s.
        waitUntil(10, () -> (Boolean) get(current(), "actionEnabled"));
        action(Canvas.FIRE);
    }

    /**
     * Returns without an error on timeout; callers that need the condition check it themselves.
     */
    private static void waitUntil(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            pause(20);
        }
    }

    static String text(Object canvas) {
        StringBuilder text = new StringBuilder();
        Vector lines = (Vector) get(canvas, "lines");
        // Joins elements 1, 5, 9 and so on of the canvas's lines Vector with nothing between them;
        // a canvas without lines gives "".
        for (int i = 1; lines != null && i < lines.size(); i += 4) {
            text.append(lines.elementAt(i));
        }
        return text.toString();
    }

    private static Command command(Displayable screen, String label) {
        // getCommands is looked up on Displayable.class because call searches only the methods
        // declared by the class it is given, and a screen's own class would not list this
        // inherited one. The first command with a matching label wins.
        for (Object command : screen == null ? new Vector() : (Vector) call(screen, Displayable.class, "getCommands")) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    private static String describe(Displayable screen) {
        return screen == null ? "none" : screen.getClass().getSimpleName() + " " + screen.getTitle()
                + (screen instanceof ContentCanvas ? " " + text(screen) : "");
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            // getDeclaredField looks only at the target's own class, so a field declared in a
            // superclass is not found and raises an AssertionError.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the target's class (a Class for a static one) by name. */
    static Object call(Object target, String name, Object... args) {
        // Passing a Class selects a static method of that class.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        return call(target, type, name, args);
    }

    private static Object call(Object target, Class<?> type, String name, Object... args) {
        for (Method method : type.getDeclaredMethods()) {
            // Matches on name and argument count only, and the first declared method that fits is
            // invoked.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    // A static method is invoked with a null receiver.
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The portal stand-in, run as the README runs it, with the phone's proxy pointing at it. */
    static final class Portal {
        /**
         * One entry per POST printed by the process; the entry is replaced as more lines of that
         * request arrive.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final Process process;

        Portal(String... pages) throws Exception {
            int port;
            // Opening a ServerSocket on port 0 and closing it again yields a free port number for
            // the child process to bind.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            List<String> command = new Vector<>();
            command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            command.add("-cp");
            // Uses the test class path that surefire sets when it runs the tests, and the JVM's
            // own class path otherwise.
            command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
            command.add("stubs/portal/PortalStub.java");
            command.add(String.valueOf(port));
            // With pages, they are joined by "====" lines in a temporary file passed as an
            // argument; with none, the argument is left out.
            if (pages.length > 0) {
                File file = File.createTempFile("pages", ".txt");
                file.deleteOnExit();
                java.nio.file.Files.write(file.toPath(), String.join("\n====\n", pages).getBytes("UTF-8"));
                command.add(file.getPath());
            }
            // Standard error is merged into standard output, so a single reader sees everything
            // the process prints.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            // Blocks until the first line arrives, so the constructor returns only after the
            // process has announced its port.
            String first = output.readLine();
            if (first == null || !first.startsWith("portal stand-in on port")) {
                throw new AssertionError("the stand-in did not start: " + first);
            }
            Thread reader = new Thread(() -> {
                try {
                    StringBuilder request = null;
                    // A line starting with "POST " opens a new entry, later lines are appended to
                    // the newest one, and lines before the first POST are dropped. For example,
                    // "POST /04/pa <i>s1001</i>" followed by "<t>5</t>" becomes one entry holding
                    // both lines.
                    for (String line; (line = output.readLine()) != null;) {
                        if (line.startsWith("POST ")) {
                            request = new StringBuilder(line);
                            requests.add(line);
                        } else if (request != null) {
                            request.append('\n').append(line);
                            requests.set(requests.size() - 1, request.toString());
                        }
                    }
                } catch (java.io.IOException e) {
                    // The stream fails or ends when the process is destroyed, which ends the
                    // thread quietly.
                    return;
                }
            });
            // A daemon thread, so it does not keep the JVM alive after the tests.
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for the stand-in to print its n-th request (from 1) to the given path. */
        String await(String path, int n, int seconds) {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                int seen = 0;
                for (String request : requests) {
                    // The trailing space in the prefix keeps "/04/pa" from matching a longer path.
                    // The string returned is the request as read so far, and lines appended to it
                    // later are not included.
                    if (request.startsWith("POST " + path + " ") && ++seen == n) {
                        return request;
                    }
                }
                pause(20);
            }
            throw new AssertionError("no request " + n + " to " + path + " in " + requests);
        }

        void stop() {
            // After this the proxy port refuses connections, which the no-connection tests depend
            // on.
            process.destroy();
        }

        /** The pages of the sample pages file, numbered from 1. */
        static String samplePage(int n) throws java.io.IOException {
            String pages = new String(java.nio.file.Files.readAllBytes(new File("stubs/portal/pages.txt").toPath()), "UTF-8");
            // Blocks are separated by "====" lines; n is 1-based, so 1 gives the first block,
            // trimmed.
            return pages.split("\n====\n")[n - 1].trim();
        }
    }
}
