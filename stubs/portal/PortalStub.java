/*
 * A stand-in for the portal server, an ad service that can't be had here. It is no rebuilt
 * server: it answers on loopback what the library asks, from the data files beside it, and prints
 * each request it decoded. The phone reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort.
 * Run it from the project's folder:
 *
 *   java -cp target/classes:<MicroEmulator jars> stubs/portal/PortalStub.java PORT [pages file]
 *
 * POST .../lang  plain text: the file lang<N>.txt for the <lang>N</lang> asked for
 * POST .../pa    the session: <i>, <ei> on a new session's first answer, then the pages file
 * POST .../ir    the answer report: printed only
 * POST .../NAME  NAME.png as it is; any other file, encrypted, as pages
 * The session requests and answers use the library's own request cipher and tag reader, called by
 * reflection.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PortalStub {
    private static final String PROPERTY_KEYS = "microedition.platform,microedition.encoding;MIDlet-Name,MIDlet-Vendor";
    private static File dir = new File("stubs/portal");
    private static File pages;
    private static int sessions;

    public static void main(String[] args) throws Exception {
        pages = new File(args.length > 1 ? args[1] : "stubs/portal/pages.txt");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", PortalStub::answer);
        server.start();
        System.out.println("portal stand-in on port " + args[0] + " with " + pages);
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        byte[] answer;
        try {
            if (name.equals("lang")) {
                print(path, body);
                String language = (String) call("extractTag", String.class, body, "</lang>");
                answer = read(new File(dir, "lang" + language + ".txt")).getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.equals("pa")) {
                String request = decode(body);
                print(path, request);
                String id = (String) call("extractTag", String.class, request, "</i>");
                String text = "";
                if (id == null) {
                    id = "s" + (1001 + sessions++);
                    text = "<ei>" + PROPERTY_KEYS + "</ei>";
                }
                answer = encode("<i>" + id + "</i>" + text + pageTags(pages));
            } else if (name.equals("ir")) {
                print(path, decode(body));
                answer = new byte[0];
            } else if (name.endsWith(".png")) {
                print(path, "");
                answer = Files.readAllBytes(new File(dir, name).toPath());
            } else {
                print(path, decode(body));
                answer = encode(pageTags(new File(dir, name)));
            }
        } catch (java.io.IOException e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static synchronized void print(String path, String request) {
        System.out.println("POST " + path + " " + request);
        System.out.flush();
    }

    private static String read(File file) throws java.io.IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r", "");
    }

    // The pages of a file, separated by lines of "====", as <w>...<ww></ww></w> and a last <w>...</w>.
    private static String pageTags(File file) throws java.io.IOException {
        String[] parts = read(file).split("\n====\n");
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String page = parts[i].endsWith("\n") ? parts[i].substring(0, parts[i].length() - 1) : parts[i];
            tags.append("<w>").append(page).append(i < parts.length - 1 ? "<ww></ww></w>" : "</w>");
        }
        return tags.toString();
    }

    private static String decode(String body) throws java.io.IOException {
        return (String) call("cipher", boolean.class, call("convertBase", boolean.class, body, false), false);
    }

    private static byte[] encode(String text) throws java.io.IOException {
        return ((String) call("convertBase", boolean.class, call("cipher", boolean.class, text, true), true))
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    // A static GameSession method of a String and a second argument of the given type.
    private static Object call(String method, Class<?> type, Object text, Object argument) throws java.io.IOException {
        try {
            Method m = Class.forName("com.obrorex.client.real.GameSession")
                    .getDeclaredMethod(method, String.class, type);
            m.setAccessible(true);
            return m.invoke(null, text, argument);
        } catch (ReflectiveOperationException e) {
            throw new java.io.IOException(e);
        }
    }
}
