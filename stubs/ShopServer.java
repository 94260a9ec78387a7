// Stand-in for the shop's server, which can't be had here: answers the app's GET /api?action=reminders from a data file.
// Run: java stubs/ShopServer.java PORT DATAFILE (the file is read at each request, so edits show at once)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class ShopServer {
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api", ex -> {
            boolean asked = "GET".equals(ex.getRequestMethod()) && "action=reminders".equals(ex.getRequestURI().getRawQuery());
            byte[] body = (asked ? reminders(Files.readAllLines(data), ex.getRequestHeaders().getFirst("Cookie"))
                                 : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(asked ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("Shop stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** The data file's customers who owe at least 0.01 and have a date, for a request with its session cookie. */
    static String reminders(List<String> lines, String cookie) {
        String session = null;
        boolean on = false;
        StringBuilder items = new StringBuilder();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("session=")) session = line.substring(8);
            else if (line.startsWith("on=")) on = Boolean.parseBoolean(line.substring(3));
            else {
                String[] f = line.split("\\|", -1); // name | promised date | owed
                double owed = Double.parseDouble(f[2].trim());
                if (f[1].trim().isEmpty() || owed < 0.01) continue;
                if (items.length() > 0) items.append(',');
                items.append("{\"name\":").append(quote(f[0].trim()))
                     .append(",\"date\":").append(quote(f[1].trim()))
                     .append(",\"owed\":").append(owed).append('}');
            }
        }
        boolean loggedIn = session != null && cookie != null
            && Arrays.asList(cookie.split(";\\s*")).contains("session=" + session);
        if (!loggedIn) return "{\"ok\":false}";
        return "{\"ok\":true,\"on\":" + on + ",\"items\":[" + items + "]}";
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
