/*
 * Replaces the Windows desktop service (the "Windows Service" the app's Service Manager configures),
 * which cannot be had here. It serves one folder on disk as the computer's drive C:\ and speaks the
 * app's TCP protocol. Only the JDK is used, so it starts by hand with
 *   java stubs/servers/desktop/DesktopService.java <folder> [password]
 * and tests start it in-process with DesktopService.start(folder, passwordOrNull) and close().
 *
 * Requests come without a line end: the first chunk read, up to a short silence, is the request.
 * 8002 "SERIAL;RELEASE;"            -> "-3\n" without a password or once this address logged in, else "-1\n"
 * 8002 "SERIAL;RELEASE;<password>;" -> "-3\n" and the address is remembered; a wrong password gets "-2\n"
 * 8002 anything, started with the password ""  -> "-4\n": login is required but no admin password is set
 * 8000 "l;-1"                       -> "C:\<tab>C:\\n", the drive list
 * 8000 "l;<folder>"                 -> one "<name><tab><full path>\n" per entry (folders as "Name\"), then close
 * 8000 "d;<path>"                   -> a file: '0', "name;size;", the bytes. A folder: '1', then each file on
 *                                      its own 8001 connection: "<folder>;\n<name>;<size>;<files + 1>;\n", the bytes
 * 8000 "u;<size>;<full path>"       -> "ok\n", then <size> bytes from the client, then "done\n"
 * 8000 "st;<path>"                  -> "<port>\n" (8010-8099) and an HTTP server for that file on the port
 * 8003 HTTP GET of any path         -> the service-update file, standing in for the web host the app's update
 *                                      check reads: its first line is updateVersion, "1.0.0" unless set
 * Errors: a listing or upload answers one line starting with "-", a stream answers a text that is not a
 * port, and a download closes the connection. Paths outside the folder are refused, and with a password
 * only addresses that have logged in are served.
 */
package desktop;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class DesktopService implements Closeable {
    final File root;
    final String password;
    final Set<InetAddress> loggedIn = ConcurrentHashMap.newKeySet();
    final Map<InetAddress, Queue<Object[]>> pending = new ConcurrentHashMap<>();
    final Map<File, ServerSocket> streams = new ConcurrentHashMap<>();
    final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    final List<Thread> acceptors = new CopyOnWriteArrayList<>();
    public volatile String updateVersion = "1.0.0";

    interface Handler { void handle(Socket s) throws Exception; }

    DesktopService(File root, String password) throws IOException {
        this.root = root.getCanonicalFile();
        this.password = password;
    }

    public static DesktopService start(File root, String password) throws IOException {
        DesktopService service = new DesktopService(root, password);
        try {
            service.listen(service.bind(8001), service::folderFile);
            service.listen(service.bind(8000), service::command);
            service.listen(service.bind(8002), service::handshake);
            service.listen(service.bind(8003), service::update);
        } catch (IOException e) {
            service.close();
            throw e;
        }
        return service;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java DesktopService.java <folder> [password]");
            System.exit(2);
        }
        start(new File(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Serving " + new File(args[0]).getCanonicalPath() + " as C:\\ on ports 8002, 8000 and 8001, the update file on 8003");
        Thread.currentThread().join();
    }

    /** Returns once the ports are free: a socket closed during accept() is released by its accept thread. */
    @Override
    public void close() {
        for (ServerSocket s : servers) {
            try { s.close(); } catch (IOException e) { }
        }
        for (Thread t : acceptors) {
            try { t.join(2000); } catch (InterruptedException e) { }
        }
    }

    ServerSocket bind(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        servers.add(ss);
        return ss;
    }

    void listen(final ServerSocket ss, final Handler handler) {
        acceptors.add(daemon(() -> {
            while (!ss.isClosed()) {
                final Socket s;
                try {
                    s = ss.accept();
                } catch (SocketTimeoutException e) {
                    // An idle stream port closes itself.
                    try { ss.close(); } catch (IOException e2) { }
                    break;
                } catch (IOException e) {
                    break;
                }
                daemon(() -> {
                    try (Socket c = s) {
                        handler.handle(c);
                    } catch (Exception e) {
                        System.out.println(ss.getLocalPort() + ": " + e);
                    }
                });
            }
        }));
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Reads the first chunk, then whatever follows it until 100 ms pass without data. */
    static String readRequest(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        s.setSoTimeout(10000);
        int n = in.read(b);
        try {
            s.setSoTimeout(100);
            while (n > 0 && request.size() < 65536) {
                request.write(b, 0, n);
                n = in.read(b);
            }
        } catch (SocketTimeoutException e) {
        }
        s.setSoTimeout(60000);
        return request.toString(StandardCharsets.UTF_8).replaceAll("[\r\n]+$", "");
    }

    static void send(Socket s, String text) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Maps "C:\a\b" to the file under the root, or null when the path leaves the root. */
    File resolve(String path) throws IOException {
        if (path.length() < 2 || Character.toUpperCase(path.charAt(0)) != 'C' || path.charAt(1) != ':')
            return null;
        File f = root;
        for (String part : path.substring(2).split("[\\\\/]"))
            if (part.length() > 0)
                f = new File(f, part);
        String canonical = f.getCanonicalPath();
        return canonical.equals(root.getPath()) || canonical.startsWith(root.getPath() + File.separator) ? f : null;
    }

    String windowsPath(File f) {
        return "C:\\" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '\\');
    }

    boolean allowed(Socket s) {
        return password == null || loggedIn.contains(s.getInetAddress());
    }

    void handshake(Socket s) throws IOException {
        String request = readRequest(s);
        int second = request.indexOf(';', request.indexOf(';') + 1);
        String given = second < 0 ? "" : request.substring(second + 1);
        if (given.endsWith(";"))
            given = given.substring(0, given.length() - 1);
        System.out.println("8002 " + s.getInetAddress().getHostAddress() + " " + (given.isEmpty() ? request : "login"));
        if ("".equals(password)) {
            send(s, "-4\n");
        } else if (given.isEmpty()) {
            send(s, allowed(s) ? "-3\n" : "-1\n");
        } else if (password == null || password.equals(given)) {
            loggedIn.add(s.getInetAddress());
            send(s, "-3\n");
        } else {
            send(s, "-2\n");
        }
    }

    void update(Socket s) throws IOException {
        System.out.println("8003 " + readRequest(s).split("\r?\n")[0]);
        String body = updateVersion + "\r\n";
        send(s, "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body);
    }

    void command(Socket s) throws Exception {
        String request = readRequest(s);
        System.out.println("8000 " + s.getInetAddress().getHostAddress() + " " + request);
        if (!allowed(s)) {
            send(s, "-Access denied\n");
        } else if (request.startsWith("l;")) {
            list(s, request.substring(2));
        } else if (request.startsWith("d;")) {
            download(s, request.substring(2));
        } else if (request.startsWith("u;") && request.indexOf(';', 2) > 0) {
            int at = request.indexOf(';', 2);
            upload(s, Long.parseLong(request.substring(2, at)), request.substring(at + 1));
        } else if (request.startsWith("st;")) {
            stream(s, request.substring(3));
        } else {
            send(s, "-Unknown command\n");
        }
    }

    void list(Socket s, String path) throws IOException {
        if (path.equals("-1")) {
            send(s, "C:\\\tC:\\\n");
            return;
        }
        File dir = resolve(path);
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            send(s, "-Path not found: " + path + "\n");
            return;
        }
        Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        StringBuilder reply = new StringBuilder();
        for (File f : children)
            reply.append(f.getName()).append(f.isDirectory() ? "\\" : "").append('\t').append(windowsPath(f)).append('\n');
        send(s, reply.toString());
    }

    void download(Socket s, String path) throws Exception {
        File f = resolve(path);
        if (f == null || !f.exists())
            return;
        if (f.isFile()) {
            // The flag, the header and the first file bytes go out in one write, as a busy network
            // may deliver them.
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            out.write(("0" + f.getName() + ";" + f.length() + ";").getBytes(StandardCharsets.UTF_8));
            copy(f, 0, f.length(), out);
            return;
        }
        List<Object[]> files = new ArrayList<>();
        collect(f, f.getName(), files);
        // The client stops after count - 1 files, so count is the number of files plus one.
        for (Object[] item : files)
            item[2] = files.size() + 1;
        pending.put(s.getInetAddress(), new ConcurrentLinkedQueue<>(files));
        send(s, "1");
    }

    /** The folder's own files come first, so the first folder the client sees is the top one. */
    static void collect(File dir, String folder, List<Object[]> files) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        Arrays.sort(children);
        for (File f : children)
            if (f.isFile())
                files.add(new Object[] { f, folder, 0 });
        for (File f : children)
            if (f.isDirectory())
                collect(f, folder + "\\" + f.getName(), files);
    }

    void folderFile(Socket s) throws Exception {
        Queue<Object[]> queue = pending.get(s.getInetAddress());
        Object[] item = queue == null ? null : queue.poll();
        if (item == null)
            return;
        File f = (File) item[0];
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        out.write((item[1] + ";\n" + f.getName() + ";" + f.length() + ";" + item[2] + ";\n").getBytes(StandardCharsets.UTF_8));
        copy(f, 0, f.length(), out);
    }

    void upload(Socket s, long size, String path) throws IOException {
        File f = resolve(path);
        if (f == null || f.equals(root) || f.isDirectory()) {
            send(s, "-Access denied: " + path + "\n");
            return;
        }
        f.getParentFile().mkdirs();
        send(s, "ok\n");
        InputStream in = s.getInputStream();
        long left = size;
        try (OutputStream out = new FileOutputStream(f)) {
            byte[] b = new byte[65536];
            int n;
            while (left > 0 && (n = in.read(b, 0, (int) Math.min(b.length, left))) > 0) {
                out.write(b, 0, n);
                left -= n;
            }
        }
        if (left > 0) {
            f.delete();
            return;
        }
        send(s, "done\n");
    }

    void stream(Socket s, String path) throws IOException {
        final File f = resolve(path);
        if (f == null || !f.isFile()) {
            send(s, "File not found: " + path + "\n");
            return;
        }
        ServerSocket ss = streams.get(f);
        if (ss == null || ss.isClosed()) {
            ss = null;
            for (int port = 8010; port < 8100 && ss == null; port++) {
                try {
                    ss = bind(port);
                } catch (IOException e) {
                }
            }
            if (ss == null) {
                send(s, "No free port for the stream\n");
                return;
            }
            ss.setSoTimeout(600000);
            streams.put(f, ss);
            listen(ss, c -> http(c, f));
        }
        send(s, ss.getLocalPort() + "\n");
    }

    void http(Socket s, File f) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        int c;
        while (head.length() < 16384 && !head.toString().endsWith("\n\n") && !head.toString().endsWith("\r\n\r\n")
                && (c = in.read()) >= 0)
            head.append((char) c);
        String[] lines = head.toString().split("\r?\n");
        long length = f.length(), start = 0, end = length - 1;
        String status = "200 OK";
        for (String line : lines) {
            if (!line.toLowerCase().startsWith("range:") || line.indexOf("bytes=") < 0)
                continue;
            String range = line.substring(line.indexOf("bytes=") + 6).split(",")[0].trim();
            String from = range.substring(0, range.indexOf('-')).trim(), to = range.substring(range.indexOf('-') + 1).trim();
            if (from.isEmpty()) {
                start = Math.max(0, length - Long.parseLong(to));
            } else {
                start = Long.parseLong(from);
                if (!to.isEmpty())
                    end = Math.min(end, Long.parseLong(to));
            }
            status = "206 Partial Content";
        }
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        if (status.startsWith("206") && start > end) {
            out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        StringBuilder reply = new StringBuilder("HTTP/1.1 " + status + "\r\n");
        reply.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n");
        reply.append("Content-Length: ").append(Math.max(0, end - start + 1)).append("\r\n");
        if (status.startsWith("206"))
            reply.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
        reply.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
        out.write(reply.toString().getBytes(StandardCharsets.US_ASCII));
        if (!lines[0].startsWith("HEAD"))
            copy(f, start, end - start + 1, out);
        out.flush();
    }

    static void copy(File f, long start, long count, OutputStream out) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(f, "r")) {
            file.seek(start);
            byte[] b = new byte[65536];
            int n;
            while (count > 0 && (n = file.read(b, 0, (int) Math.min(b.length, count))) > 0) {
                out.write(b, 0, n);
                count -= n;
            }
        }
        out.flush();
    }
}
