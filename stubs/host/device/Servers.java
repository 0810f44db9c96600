// Stand-in for the game's servers (stats, more games, the DominiClub functions): one small HTTP and HTTPS
// server on this machine (ports 80 and 443 of device.host), which the device JVM's hosts file names for
// stats.example, games-vendor.example, functions.example, support.example and apple.com. Each hit is printed.
package device;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs a plain listener and a TLS listener on one address, each connection on its own thread, and
 * answers from the Site registered for the request's Host header (port stripped). Every request is
 * recorded in hits, and the /device/ paths let the shell switch the servers up or down and change
 * their settings. This holds whichever site the Host names.
 */
public class Servers
{
    /** One request as the server saw it: host, path, query or form parameters. */
    public static class Hit
    {
        public final String method, host, path;
        public final Map<String, String> params;
        Hit(String method, String host, String path, Map<String, String> params) { this.method = method; this.host = host; this.path = path; this.params = params; }
        @Override public String toString() { return method + " " + host + path + " " + params; }
    }

    /** What a site answers: status and body. */
    public interface Site { String[] answer(Hit hit) throws Exception; }

    public static final List<Hit> hits = Collections.synchronizedList(new ArrayList<Hit>());
    private static final Map<String, Site> sites = new HashMap<>();
    private static ServerSocket http;
    /** While false, every site answers 503 (a server that is down). */
    public static volatile boolean up = true;

    public static synchronized void start() throws Exception
    {
        if (http != null)
            return;
        sites.put("stats.example", hit -> new String[]{"200", "ok"});
        sites.put("games-vendor.example", new MoreGamesSite());
        sites.put("functions.example", new ClubFunctions());
        InetAddress host = InetAddress.getByName(System.getProperty("device.host", "127.0.0.1"));
        http = new ServerSocket(80, 16, host);
        listen(http);
        listen(tls().getServerSocketFactory().createServerSocket(443, 16, host));
    }

    /** build/start.sh runs the servers in a process of their own, which outlives the app's relaunches. */
    public static void main(String[] args) throws Exception
    {
        start();
        Thread.currentThread().join();
    }

    private static void listen(ServerSocket server)
    {
        Thread thread = new Thread(() -> {
            while (true)
            {
                try
                {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
                catch (IOException e)
                {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static SSLContext tls() throws Exception
    {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "device").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** One HTTP/1.1 exchange, read as it comes (a real server takes a query with raw braces and quotes). */
    private static void serve(Socket socket)
    {
        try (Socket s = socket; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream())); OutputStream out = s.getOutputStream())
        {
            String line0 = in.readLine();
            String[] request = {line0.substring(0, line0.indexOf(' ')), line0.substring(line0.indexOf(' ') + 1, line0.lastIndexOf(' '))};
            String host = "";
            int length = 0;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
            {
                String lower = line.toLowerCase();
                if (lower.startsWith("host:"))
                    host = line.substring(5).trim().replaceFirst(":\\d+$", "");
                else if (lower.startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            }
            // The body is read only by Content-Length: a chunked request body, which HTTP/1.1
            // servers must accept, is taken as empty here.
            byte[] body = new byte[length];
            in.readFully(body);
            int q = request[1].indexOf('?');
            Map<String, String> params = parse(q < 0 ? null : request[1].substring(q + 1));
            // Body parameters are parsed as a form whatever the Content-Type, and they replace
            // query parameters of the same name.
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            if (request[1].equals("/device/up") || request[1].equals("/device/down"))
                up = request[1].endsWith("up");   // the device's `server up|down` command
            if (request[1].startsWith("/device/set?"))   // the device's `set <key> <value>` command
                parse(request[1].substring(12)).forEach((key, value) -> {
                    if (key.equals("updated_at")) MoreGamesSite.updatedAt = value;
                    else ClubFunctions.config.put(key, value.matches("-?\\d+") ? Integer.valueOf(value) : value.matches("true|false") ? Boolean.valueOf(value) : value);
                });
            Hit hit = new Hit(request[0], host, q < 0 ? request[1] : request[1].substring(0, q), params);
            hits.add(hit);
            System.out.println("[server] " + hit);
            String[] answer;
            try
            {
                Site site = sites.get(host);
                answer = !up ? new String[]{"503", "down"} : site == null ? new String[]{"404", "no such site"} : site.answer(hit);
            }
            catch (Exception e)
            {
                answer = new String[]{"500", String.valueOf(e)};
            }
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            // Every answer closes the connection after one exchange and carries the fixed reason
            // phrase X, where HTTP/1.1 keeps connections open by default.
            out.write(("HTTP/1.1 " + answer[0] + " X\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
        }
        catch (Exception e)
        {
            System.out.println("[server] " + e);
        }
    }

    static Map<String, String> parse(String query)
    {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
