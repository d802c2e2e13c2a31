/*
 * Replaces the analytics server that the library mitavo.analytics.monitor sends its statistics to,
 * which cannot be had here. The library POSTs its state as XML to <base>/monitor.ashx (the base is
 * the settings' setServerUri) and acts on the <Response> it gets back. This server listens on
 * 127.0.0.1 only and uses only the JDK, so it starts by hand with
 *   java stubs/servers/analytics/AnalyticsServer.java [port]        (port 8380 when left out)
 * and tests start it in-process with AnalyticsServer.start(port) (0: any free port) and close().
 *
 * POST <any prefix>/monitor.ashx?pv=4&...&pi=<product>&cv=<cookie>, body <Monitor>...</Monitor>:
 *  - the body is parsed and what it holds is kept per product (Product@id): each session's feature
 *    counts (a post carries the session's total so far), feature values and timings, exceptions;
 *  - a client that sends no cookie, or one not issued here, gets a new one in <Cookie> (and as an
 *    HTTP Set-Cookie); a client sending a cookie issued here (in <Cookie>, cv= or, when both are
 *    empty, the HTTP Cookie header) is recognised;
 *  - the answer is <Response status="success" ver="4">, plus whatever it was told to add next:
 *    change(name, value) a <SettingsChange> (ids follow the client's settings revision, ms=),
 *    restrict(kind, minutes) a <Restriction> (its id follows the client's rs=), redirect(uri) a
 *    <Redirecting>, block(minutes) a <Blocking>; refuse(message) makes it an error answer instead.
 *    Each of these goes into the next answer only;
 *  - a body it cannot parse, or whose root is not Monitor, gets <Response status="error" ...>.
 * By hand: GET /?change=Name:value&restrict=Kind:minutes&redirect=uri&block=minutes&refuse=text
 * tells it the same; GET / shows what was received, which is also printed when it ends.
 */
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AnalyticsServer implements Closeable {

    /** What a product's clients sent: merged over all posts, or what one post held. */
    public static class Product {
        /** Session id to feature name to the session's count. */
        public final Map<String, Map<String, Integer>> sessions = new LinkedHashMap<>();
        /**
         * "name=value" for a value, "name=<ms>ms" for a timing; "type: message [info]" for an
         * exception, each cause added as " <- type: message". Each is kept under its session and
         * time, so one sent again (a redirect, a retry, the send at stop) is kept once.
         */
        final Map<String, String> values = new LinkedHashMap<>(), exceptions = new LinkedHashMap<>();

        public List<String> values() {
            return new ArrayList<>(values.values());
        }

        public List<String> exceptions() {
            return new ArrayList<>(exceptions.values());
        }

        /** The feature's count summed over the sessions. */
        public int feature(String name) {
            int sum = 0;
            for (Map<String, Integer> features : sessions.values()) {
                sum += features.getOrDefault(name, 0);
            }
            return sum;
        }

        void add(Product post) {
            post.sessions.forEach((id, features) -> sessions.computeIfAbsent(id, k -> new TreeMap<>()).putAll(features));
            values.putAll(post.values);
            exceptions.putAll(post.exceptions);
        }

        Map<String, Integer> features() {
            Map<String, Integer> all = new TreeMap<>();
            for (Map<String, Integer> features : sessions.values()) {
                features.forEach((name, count) -> all.merge(name, count, Integer::sum));
            }
            return all;
        }

        @Override
        public String toString() {
            return "sessions=" + sessions.size() + " features=" + features() + " values=" + values() + " exceptions=" + exceptions();
        }
    }

    /** One request as it came, with the answer it got. */
    public static class Post {
        public String path;
        public final Map<String, String> query = new HashMap<>();
        /** The HTTP Cookie header, the monitor cookie sent ("" for none), and whether it was issued here. */
        public String httpCookie, cookie;
        public boolean recognised;
        /** The Monitor element; null when the body could not be parsed. */
        public Element monitor;
        public final Product received = new Product();
        public String answer;
    }

    final HttpServer http;
    public final List<Post> posts = new ArrayList<>();
    public final Map<String, Product> products = new TreeMap<>();
    /** Issued cookie to the number of posts that sent it back. */
    final Map<String, Integer> clients = new LinkedHashMap<>();
    final List<String[]> changes = new ArrayList<>();
    String restriction, redirect, refusal;
    int restrictMinutes, blockMinutes;

    AnalyticsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static AnalyticsServer start(int port) throws IOException {
        return new AnalyticsServer(port);
    }

    public static void main(String[] args) throws Exception {
        AnalyticsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8380);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.print(server.summary())));
        System.out.println("Analytics server on " + server.uri());
    }

    public URI uri() {
        return URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public synchronized void change(String name, String value) {
        changes.add(new String[] { name, value });
    }

    /** kind: Session, Exception, FeatureTiming, FeatureValue or Feature. */
    public synchronized void restrict(String kind, int minutes) {
        restriction = kind;
        restrictMinutes = minutes;
    }

    public synchronized void redirect(String uri) {
        redirect = uri;
    }

    public synchronized void block(int minutes) {
        blockMinutes = minutes;
    }

    public synchronized void refuse(String message) {
        refusal = message;
    }

    /** Waits up to ms for the count of posts to reach n; true once it has. */
    public synchronized boolean await(int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (posts.size() < n && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return posts.size() >= n;
    }

    public synchronized String summary() {
        StringBuilder text = new StringBuilder();
        products.forEach((id, product) -> text.append("product ").append(id).append(": ").append(product).append('\n'));
        return text.append("clients (cookie=posts recognised) ").append(clients).append('\n').toString();
    }

    void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        synchronized (this) {
            if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().endsWith("/monitor.ashx")) {
                Post post = receive(exchange);
                answer = post.answer;
                posts.add(post);
                notifyAll();
                System.out.println("POST " + post.path + " cookie=" + (post.recognised ? post.cookie : post.cookie.isEmpty() ? "none" : "unknown")
                        + " received " + post.received + " -> " + answer);
            } else if (exchange.getRequestMethod().equals("GET")) {
                String query = exchange.getRequestURI().getQuery();
                answer = query == null ? summary() : tell(query);
            } else {
                answer = "Not found";
                status = 404;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String tell(String query) {
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            String[] parts = value.split(":", 2);
            switch (kv[0]) {
                case "change": change(parts[0], parts.length > 1 ? parts[1] : ""); break;
                case "restrict": restrict(parts[0], Integer.parseInt(parts[1])); break;
                case "redirect": redirect(value); break;
                case "block": block(Integer.parseInt(value)); break;
                case "refuse": refuse(value); break;
                default: return "Unknown: " + kv[0] + "\n";
            }
        }
        return "The next answer carries: " + query + "\n";
    }

    Post receive(HttpExchange exchange) throws IOException {
        Post post = new Post();
        post.path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            post.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        post.httpCookie = exchange.getRequestHeaders().getFirst("Cookie");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String product;
        try {
            post.monitor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            if (!post.monitor.getTagName().equals("Monitor")) {
                throw new IOException("the root is " + post.monitor.getTagName() + ", not Monitor");
            }
            product = read(post.monitor, post.received);
        } catch (Exception e) {
            post.monitor = null;
            post.cookie = "";
            return answer(post, "<Response status=\"error\" ver=\"4\" message=\"" + escape("Cannot read the body: " + e.getMessage()) + "\"/>");
        }
        Element cookie = child(post.monitor, "Cookie");
        post.cookie = cookie != null ? cookie.getTextContent() : post.query.getOrDefault("cv", "");
        if (post.cookie.isEmpty() && post.httpCookie != null && post.httpCookie.startsWith("monitor=")) {
            // A message resent after a redirect still carries no cookie in its body.
            post.cookie = post.httpCookie.substring(8).split(";")[0];
        }
        if (refusal != null) {
            String message = refusal;
            refusal = null;
            return answer(post, "<Response status=\"error\" ver=\"4\" message=\"" + escape(message) + "\"/>");
        }
        products.computeIfAbsent(product, k -> new Product()).add(post.received);
        StringBuilder xml = new StringBuilder("<Response status=\"success\" ver=\"4\">");
        post.recognised = clients.containsKey(post.cookie);
        if (post.recognised) {
            clients.merge(post.cookie, 1, Integer::sum);
        } else {
            String issued = "client" + (clients.size() + 1);
            clients.put(issued, 0);
            xml.append("<Cookie>").append(issued).append("</Cookie>");
            exchange.getResponseHeaders().add("Set-Cookie", "monitor=" + issued + "; path=/");
        }
        if (redirect != null) {
            xml.append("<Redirecting uri=\"").append(escape(redirect)).append("\"/>");
            redirect = null;
        }
        if (blockMinutes > 0) {
            xml.append("<Blocking inMinutes=\"").append(blockMinutes).append("\"/>");
            blockMinutes = 0;
        }
        if (restriction != null) {
            int id = Integer.parseInt(post.query.getOrDefault("rs", "0")) + 1;
            xml.append("<Restriction id=\"").append(id).append("\" ").append(restriction).append("=\"").append(restrictMinutes)
                    .append("\" ").append(restriction).append("Type=\"1\"/>");
            restriction = null;
        }
        int revision = Integer.parseInt(post.query.getOrDefault("ms", "0"));
        for (String[] change : changes) {
            xml.append("<SettingsChange id=\"").append(++revision).append("\" name=\"").append(escape(change[0]))
                    .append("\" value=\"").append(escape(change[1])).append("\"/>");
        }
        changes.clear();
        return answer(post, xml.append("</Response>").toString());
    }

    static Post answer(Post post, String xml) {
        post.answer = xml;
        return post;
    }

    /** Fills product with the sessions, values and exceptions of a Monitor element; returns the product id. */
    static String read(Element monitor, Product product) throws IOException {
        Element id = child(monitor, "Product");
        if (id == null) {
            throw new IOException("no Product");
        }
        Element stats = child(monitor, "Stats");
        for (Element session : children(stats, "Session")) {
            String sessionId = session.getAttribute("id");
            Map<String, Integer> features = product.sessions.computeIfAbsent(sessionId, k -> new TreeMap<>());
            for (Element feature : children(session, "Feature")) {
                features.put(feature.getAttribute("name"), Integer.parseInt(feature.getAttribute("sessionHit")));
            }
            for (Element value : children(session, "FeatureValue")) {
                for (String entry : value.getAttribute("values").split(";")) {
                    String[] parts = entry.split(":");
                    if (parts.length == 3) {
                        String text = value.getAttribute("name") + "=" + parts[2] + (parts[0].equals("1") ? "ms" : "");
                        product.values.put(sessionId + " " + parts[1] + " " + text, text);
                    }
                }
            }
            for (Element exception : children(session, "Exception")) {
                StringBuilder text = new StringBuilder();
                for (Element e = exception; e != null; e = child(e, "Exception")) {
                    text.append(text.length() == 0 ? "" : " <- ").append(e.getAttribute("type")).append(": ").append(e.getAttribute("message"));
                    if (e == exception && !e.getAttribute("info").isEmpty()) {
                        text.append(" [").append(e.getAttribute("info")).append("]");
                    }
                }
                product.exceptions.put(sessionId + " " + exception.getAttribute("time") + " " + text, text.toString());
            }
        }
        return id.getAttribute("id");
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
