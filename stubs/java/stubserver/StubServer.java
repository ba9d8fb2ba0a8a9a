/*
 * Stand-in for the servers the suite talks to, on this machine: the ad and
 * sign-in gateway (Gateway.ashx, which serves the URL named in the request's
 * X-Hovr-Url header) and the RumbleX score server (rxscadd.php, reached
 * through the JVM's HTTP proxy setting).  The user, the menu entries, the ads
 * and the pages are plain files in stubs/; this server writes the binary
 * formats the portal reads from them and prints every request.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

    private final File dir;
    public final Properties settings;
    private final HttpServer server;
    private final List<String[]> scores = new ArrayList<String[]>();

    /** Serves the files of <code>dir</code> on the port of its server.properties, or on <code>port</code> when not negative. */
    public StubServer(File dir, int port) throws IOException {
        this.dir = dir;
        settings = load(new File(dir, "server.properties"));
        if (port < 0)
            port = Integer.parseInt(settings.getProperty("port"));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Stub server on port " + getPort());
    }

    public static void main(String[] args) throws IOException {
        new StubServer(new File(args.length > 0 ? args[0] : "stubs"), -1);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String wanted = ex.getRequestHeaders().getFirst("X-Hovr-Url");
            if (ex.getRequestURI().getPath().endsWith("/rxscadd.php"))
                score(ex, params(body));
            else if (wanted != null)
                gateway(ex, wanted, body);
            else
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void gateway(HttpExchange ex, String wanted, String body) throws IOException {
        int q = wanted.indexOf('?');
        String path = q < 0 ? wanted : wanted.substring(0, q);
        Map<String, String> params = params(q < 0 ? body : wanted.substring(q + 1));
        String name = path.substring(path.lastIndexOf('/') + 1);
        System.out.println("Gateway: " + ex.getRequestMethod() + " " + wanted + " " + params);

        boolean refuse = Boolean.parseBoolean(settings.getProperty("refuse"));
        if (refuse && (name.equals("Login.ashx") || name.equals("GetAd.ashx"))) {
            send(ex, 500, "text/plain", "1000".getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("Login.ashx")) {
            Properties user = load(new File(dir, "user.properties"));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("BinaryResponses");
            entry(out, user, "application/vnd.hovr.binary+xhtml", page("welcome", params));
            send(ex, 200, "application/vnd.hovr.responses", bytes.toByteArray());
        } else if (name.equals("GetAd.ashx")) {
            send(ex, 200, "application/vnd.hovr.ad+response", ads());
        } else if (new File(dir, "pages/" + name + ".redirect").isFile()) {
            String location = new String(Files.readAllBytes(new File(dir, "pages/" + name + ".redirect").toPath()), StandardCharsets.UTF_8).trim();
            ex.getResponseHeaders().set("Location", location);
            send(ex, 302, "text/plain", new byte[0]);
        } else if (name.equals("submit") || new File(dir, "pages/" + name + ".txt").isFile()) {
            send(ex, 200, "application/vnd.hovr.binary+xhtml", page(name, params));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The menu options entry, then every ad of the ads folder. */
    private byte[] ads() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("BinaryResponses");

        Properties options = new Properties();
        for (String key : new String[] {"Interval", "ConcurrentAds", "MaxReports", "ShowAdsImmediately"})
            options.setProperty(key, settings.getProperty(key));
        ByteArrayOutputStream menu = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(menu);
        m.writeBytes("MenuOptions");
        byte priority = 1;
        for (String line : lines(new File(dir, "menu.txt"))) {
            String[] f = line.split("\\|", -1);
            m.writeUTF(f[0]);
            m.writeByte(8);
            m.writeByte(priority++);
            m.writeUTF(f[0]);
            m.writeUTF(f[1]);
            m.writeUTF(f[2]);
        }
        entry(out, options, "application/vnd.hovr.menu+options", menu.toByteArray());

        File[] files = new File(dir, "ads").listFiles((d, n) -> n.endsWith(".properties"));
        Arrays.sort(files);
        for (File file : files) {
            Properties ad = load(file);
            String content = ad.getProperty("Content");
            ad.remove("Content");
            if (content.endsWith(".png"))
                entry(out, ad, "image/png", Files.readAllBytes(new File(dir, "ads/" + content).toPath()));
            else
                entry(out, ad, "application/vnd.hovr.binary+xhtml", page(content, new LinkedHashMap<String, String>()));
        }
        return bytes.toByteArray();
    }

    private static void entry(DataOutputStream out, Properties headers, String type, byte[] body) throws IOException {
        out.writeBytes("Content");
        for (String key : headers.stringPropertyNames()) {
            out.writeUTF(key);
            out.writeUTF(headers.getProperty(key));
        }
        out.writeUTF("");
        out.writeUTF(type);
        out.writeLong(body.length);
        out.write(body);
    }

    /**
     * Writes a page of the pages folder as binary XHTML.  The page "submit"
     * lists the parameters that arrived.  Each line of a page is one element:
     * title T, p TEXT, h TEXT, link TEXT|URL|TARGET, br, img FILE,
     * imglink FILE|URL|TARGET, form METHOD|ACTION, text LABEL|NAME|MAX,
     * password LABEL|NAME|MAX, hidden NAME|VALUE, choice PROMPT|LABEL=VALUE|..., submit LABEL, end.
     */
    private byte[] page(String name, Map<String, String> params) throws IOException {
        List<String> lines = new ArrayList<String>();
        if (name.equals("submit")) {
            lines.add("title Form received");
            for (Map.Entry<String, String> p : params.entrySet())
                lines.add("p " + p.getKey() + " = " + p.getValue());
            lines.add("link Back|http://www.adserver.example/demo|_self");
        } else {
            lines = lines(new File(dir, "pages/" + name + ".txt"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("BinaryXHTML");
        String title = lines.size() > 0 && lines.get(0).startsWith("title ") ? lines.remove(0).substring(6) : "";
        out.writeUTF(title);
        out.writeInt(lines.size());
        for (String line : lines) {
            int space = line.indexOf(' ');
            String kind = space < 0 ? line : line.substring(0, space);
            String[] f = (space < 0 ? "" : line.substring(space + 1)).split("\\|", -1);
            switch (kind) {
                case "p": case "h": case "link":
                    out.write(kind.equals("link") ? 1 : 0);
                    out.writeInt(0);
                    out.writeByte(kind.equals("h") ? 1 : 0);
                    out.writeByte(kind.equals("h") ? 3 : 2);
                    out.writeUTF(kind.equals("h") ? "PROPORTIONAL" : "SYSTEM");
                    out.writeUTF(f[0]);
                    if (kind.equals("link")) {
                        out.writeUTF(f[1]);
                        out.writeUTF(f[2]);
                    }
                    break;
                case "br": out.write(4); break;
                case "img": case "imglink":
                    out.write(kind.equals("img") ? 2 : 3);
                    entry(out, new Properties(), "image/png", Files.readAllBytes(new File(dir, "pages/" + f[0]).toPath()));
                    if (kind.equals("imglink")) {
                        out.writeUTF(f[1]);
                        out.writeUTF(f[2]);
                    }
                    break;
                case "form": out.write(5); out.writeUTF(f[0]); out.writeUTF(f[1]); break;
                case "end": out.write(6); break;
                case "hidden": out.write(7); out.writeUTF(f[0]); out.writeUTF(f[1]); break;
                case "text": case "password":
                    out.write(kind.equals("text") ? 8 : 9);
                    out.writeUTF(f[0]);
                    out.writeUTF(f[1]);
                    out.writeInt(Integer.parseInt(f[2]));
                    break;
                case "choice":
                    out.write(10);
                    out.writeUTF(f[0]);
                    out.writeInt(f.length - 1);
                    for (int i = 1; i < f.length; i++) {
                        out.writeUTF(f[i].substring(0, f[i].indexOf('=')));
                        out.writeUTF(f[i].substring(f[i].indexOf('=') + 1));
                    }
                    break;
                case "submit": out.write(11); out.writeUTF(f[0]); break;
                default: throw new IllegalArgumentException("Unknown element in page " + name + ": " + line);
            }
        }
        return bytes.toByteArray();
    }

    /** Keeps a posted score and answers its status and rank. */
    private void score(HttpExchange ex, Map<String, String> params) throws IOException {
        String[] score = {params.get("pid"), params.get("score"), params.get("gid")};
        int rank = 1;
        synchronized (scores) {
            for (String[] s : scores)
                if (Long.parseLong(s[1]) > Long.parseLong(score[1]))
                    rank++;
            scores.add(score);
        }
        System.out.println("Score: player " + score[0] + " scored " + score[1] + " in game " + score[2] + ", rank " + rank);
        send(ex, 200, "text/plain", ("200 " + rank).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            if (line.trim().length() > 0 && !line.startsWith("#"))
                lines.add(line);
        return lines;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
